/*
 * Signals a user who is not allowed to act. The code and message key are fixed, and the status is
 * HttpStatus.OK, so the code, not the HTTP status, identifies the error.
 */
package com.veldeza.company.ws.exceptions;

import com.veldeza.common.exception.WebBaseException;

import org.springframework.http.HttpStatus;

public class UserNotAllowedException extends WebBaseException {

    private static final long serialVersionUID = -8856541170716790878L;

    public UserNotAllowedException() {
        super(HttpStatus.OK, "USER_NOT_ALLOWED", "sr_company_ws.error.account");
    }

}
