/*
 * Signals an operation that is not permitted. It uses a fixed code and message key, and the status
 * is HttpStatus.OK, so the code, not the status, marks the failure.
 */
package com.veldeza.company.ws.exceptions;

import com.veldeza.common.exception.WebBaseException;

import org.springframework.http.HttpStatus;

public class OperationNotPermittedException extends WebBaseException {

    private static final long serialVersionUID = -3707340876523736420L;

    public OperationNotPermittedException() {
        super(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
    }
}
