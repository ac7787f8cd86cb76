/*
 * Pairs each order-request failure with an HTTP status and a message, and offers lookups both
 * ways: getMap groups the messages by status, and fromParams recovers a constant from a status and
 * message pair.
 */
package com.veldeza.supplier.scaboo.enums;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;

public enum OrderRequestErrorEnum {
    SERVICE_NOT_ACTIVE(HttpStatus.FORBIDDEN,"Service inactive"),
    WRONG_AUTH_KEY(HttpStatus.FORBIDDEN,"Authorization key is incorrect"),
    PAYLOAD_NOT_FOUND(HttpStatus.INTERNAL_SERVER_ERROR,"Payload not found"),
    PAYLOAD_NOT_MANAGEABLE(HttpStatus.INTERNAL_SERVER_ERROR,"Can't delete zipped file"),
    PAYLOAD_ILLEGAL(HttpStatus.SERVICE_UNAVAILABLE,"Payload not readable"),
    PAYLOAD_NOT_VALID(HttpStatus.SERVICE_UNAVAILABLE,"Can't unzip package"),
    PAYLOAD_EMPTY(HttpStatus.BAD_REQUEST,"Payload readed but is empty"),
    NUM_REQUEST_PER_HOUR_EXCEDEED(HttpStatus.BAD_REQUEST,"Hourly request quota exceeded"),
    NUM_ITEMS_PER_REQUEST_EXCEEDED(HttpStatus.BAD_REQUEST,"Items per request quota exceeded");

    private HttpStatus code;
    private String message;

    private OrderRequestErrorEnum(HttpStatus code, String message) {
        this.message = message;
        this.code = code;
    }

    public String getMessage() {
        return this.message;
    }

    /**
     * Builds a new map on each call. For example, FORBIDDEN maps to ["Service inactive",
     * "Authorization key is incorrect"] and BAD_REQUEST to three messages, each list in
     * declaration order, while the order of the keys follows HashMap.
     */
    public static Map<HttpStatus,List<String>> getMap() {
        Map<HttpStatus,List<String>> retval = new HashMap<>();
        for (OrderRequestErrorEnum e : OrderRequestErrorEnum.values()) {
            List<String> list = retval.get(e.code);
            if (list == null) {
                list = new ArrayList<>();
                retval.put(e.code, list);
            }
            list.add(e.message);
        }
        return retval;
    }

    /**
     * Status and message must both match, the message ignoring case; a null or unknown pair
     * returns null.
     */
    public static OrderRequestErrorEnum fromParams(HttpStatus c, String v) {
        for (OrderRequestErrorEnum e : OrderRequestErrorEnum.values())
            if (e.code.equals(c) && e.message.equalsIgnoreCase(v))
                return e;

        return null;
    }

    /**
     * HttpStatus.valueOf throws IllegalArgumentException for an int with no HttpStatus constant,
     * before any matching takes place.
     */
    public static OrderRequestErrorEnum fromParams(int responseCode, String v) {
        return fromParams(HttpStatus.valueOf(responseCode), v);
    }
}
