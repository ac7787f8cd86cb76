/*
 * Catalogues known Scaboo REST error replies, each as an HTTP status, a server message and a
 * readable description. fromParams walks the constants in declaration order and returns the first
 * one whose match accepts the status and message, or null if none does. getMap groups the messages
 * by status. Two constants override match with looser prefix rules, so declaration order decides
 * which constant wins.
 */
package com.veldeza.marketplace.scaboo.enums;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;

public enum RestErrorEnum {
    SERVER_ERROR(HttpStatus.SERVICE_UNAVAILABLE, "Action failed", "Server did not send response. Try again"),
    AUTHORIZATION_NOT_VALID(HttpStatus.FORBIDDEN, "Authorization key is incorrect", "Token/Domain not valid or account already disabled"),
    ALREADY_SUSPENDED(HttpStatus.FORBIDDEN, "Account is already suspended", "Account is already suspended"),
    NOT_SUSPENDED(HttpStatus.FORBIDDEN, "Account is not suspended", "Account already active"),
    SAME_TRACKING(HttpStatus.FORBIDDEN, "Old and New tracking codes are the same", "Old and New tracking codes are the same"),
    SAME_STATUS(HttpStatus.FORBIDDEN, "Old and New order status codes are the same", "Old and New order status codes are the same"),
    SAME_STATUS_AND_TRACKING(HttpStatus.FORBIDDEN, "Old and New order status codes are the same, Old and New tracking codes are the same", "Tracking and status are the same"),
    SERVICE_ALREADY_ACTIVE(HttpStatus.FORBIDDEN, "Service already active for domain", "Service is already active") {
        @Override
        boolean match(HttpStatus c, String v) {
            // Matches by prefix, so a message followed by a domain name is still found; the status
            // must match and the prefix comparison is case-sensitive.
            return getCode().equals(c) && v.startsWith(getMessage());
        }
    },
    REMOTE_ERROR(HttpStatus.FORBIDDEN, "remote error", "An error occured on Scaboo server") {
        @Override
        boolean match(HttpStatus c, String v) {
            // Ignores the status and lowercases the message, so "Remote Error: timeout" matches
            // under any HTTP status. Because it is declared last, every other constant is tried
            // first.
            return v.toLowerCase().startsWith(getMessage());
        }
    },;
    private HttpStatus code;
    private String message;
    private String description;

    RestErrorEnum(HttpStatus code, String message, String description) {
        this.message = message;
        this.code = code;
        this.description = description;
    }

    public String getMessage() {
        return message;
    }

    HttpStatus getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Builds a new map on each call. With the current constants, SERVICE_UNAVAILABLE holds one
     * message and FORBIDDEN holds the other eight in declaration order.
     */
    public static Map<HttpStatus, List<String>> getMap() {
        //groups the error messages by HTTP status
        Map<HttpStatus, List<String>> local = new HashMap<>();
        for (RestErrorEnum e : RestErrorEnum.values()) {
            List<String> list = local.get(e.code);
            if (list == null) {
                list = new ArrayList<>();
                local.put(e.code, list);
            }
            list.add(e.message);
        }

        return local;
    }

    /**
     * For example, FORBIDDEN with "account is already suspended" skips SERVER_ERROR on status and
     * AUTHORIZATION_NOT_VALID on message, then yields ALREADY_SUSPENDED.
     */
    public static RestErrorEnum fromParams(HttpStatus c, String v) {
        for (RestErrorEnum e : RestErrorEnum.values()) {
            if (e.match(c, v)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Default rule: the status must be equal and the whole message must be equal ignoring case; a
     * null status or message gives false.
     */
    boolean match(HttpStatus c, String v) {
        return code.equals(c) && message.equalsIgnoreCase(v);
    }
}
