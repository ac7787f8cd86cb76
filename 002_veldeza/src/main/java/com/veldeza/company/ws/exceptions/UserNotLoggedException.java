/*
 * Signals that no user is logged in, with a fixed code and a generic message key, sent under
 * HttpStatus.OK. The second constructor adds a caller-supplied detail message.
 */
package com.veldeza.company.ws.exceptions;

import com.veldeza.common.exception.WebBaseException;

import org.springframework.http.HttpStatus;

public class UserNotLoggedException extends WebBaseException {

    private static final long serialVersionUID = -8706696922579837009L;

    public UserNotLoggedException() {
        super(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
    }

    /**
     * Same code and key as the no-argument form, plus free-text detail for the specific case.
     */
    public UserNotLoggedException(String msg) {
        super(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic", msg);
    }

}
