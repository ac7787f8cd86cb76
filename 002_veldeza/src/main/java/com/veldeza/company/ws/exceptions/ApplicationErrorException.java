/*
 * An application error that carries a code, a context and the underlying message, all passed
 * unchanged to BaseException. The second constructor also keeps the causing throwable.
 */
package com.veldeza.company.ws.exceptions;

import com.veldeza.common.exception.BaseException;

public class ApplicationErrorException extends BaseException {

    public ApplicationErrorException(final String code, final String context, final String originalMessage) {
        super(code, context, originalMessage);
    }

    public ApplicationErrorException(final String code, final String context, final String originalMessage, final Throwable t) {
        super(code, context, originalMessage, t);
    }
}
