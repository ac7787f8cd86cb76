/*
 * Adds an HTTP status to BaseException so an error can be answered with a chosen response code.
 * Most constructors chain down to two that call the superclass, one for map arguments and one for
 * positional ones. WebBaseExceptionCode bundles fixed pairs of code and context, and buildOk turns
 * one of them into an instance with status OK.
 */
package com.veldeza.common.exception;

import java.util.Map;

import org.springframework.http.HttpStatus;

public class WebBaseException extends BaseException{

    private HttpStatus status;

    public enum WebBaseExceptionCode {

        operationNotPermitted("OPERATION_NOT_PERMITTED","sr_company_ws.error.account"),
        paymentNotVerified("PAYMENT_NOT_VERIFIED","sr_company_ws.error.payment"),
        transactionDuplicated("TRANSACTION_DUPLICATED","sr_company_ws.error.payment"),
        existPendingDebit("OPERATION_FORBIDDEN_EXISTING_DEBIT","sr_company_ws.error.account");

        private final String code;
        private final String context;

        public String getCode() {
            return code;
        }

        public String getContext() {
            return context;
        }

        WebBaseExceptionCode(String code,String context) {
            this.code = code;
            this.context = context;
        }


    }

    /**
     * Rewraps an existing BaseException: its code, context text and original message are copied,
     * and it becomes the cause. The conditional's static type is Object, so the superclass's
     * Object-typed constructor runs and tells a map from an array at run time; map arguments are
     * used when present.
     */
    public WebBaseException(HttpStatus status,BaseException e) {
        super(e.getCode(),e.getMessage(),e.getOriginalMessage(),e,e.getMapArgs()==null?e.getArgs():e.getMapArgs());
        this.status = status;
    }


	public WebBaseException(HttpStatus status, WebBaseExceptionCode code) {
		this(status, code.getCode(), code.getContext(), "");
	}



    /**
     * The null resolves to the Throwable overload, so this instance has no cause.
     */
    public WebBaseException(HttpStatus status, WebBaseExceptionCode code, String originalMessage) {
        this(status, code.getCode(), code.getContext(), originalMessage, null);
    }

    /**
     * @param code
     * @param context
     */
    public WebBaseException(HttpStatus status, String code, String context) {
        this(status, code, context, "");
    }


    /**
     * @param code
     * @param context
     * @param t
     */
    public WebBaseException(HttpStatus status, String code, String context, Throwable t) {
        this(status, code, context, "", t);
    }


    /**
     * @param code
     * @param context
     * @param originalMessage
     */
    public WebBaseException(HttpStatus status, String code, String context, String originalMessage) {
        this(status, code, context, originalMessage, null);
    }

    /**
     * @param code
     * @param context
     * @param originalMessage
     * @param ex
     */
    public WebBaseException(HttpStatus status, String code, String context, String originalMessage, Throwable ex) {
        // Passing an empty array leaves getArgs returning a zero-length array rather than null.
        this(status, code, context, originalMessage, ex, new Object[]{});
    }

    /**
     *
     * @param status
     * @param code
     * @param context
     * @param originalMessage
     * @param ex
     * @param args
     */
    public WebBaseException(HttpStatus status, String code, String context, String originalMessage, Throwable ex, Map<String,Object> args) {
        super(code,context,originalMessage,ex,args);
        this.status = status;
    }

    public WebBaseException(HttpStatus status, String code, String context, String originalMessage, Throwable ex, Object... args) {
        super(code,context,originalMessage,ex,args);
        this.status = status;
    }

    public HttpStatus getStatus() {
        return status;
    }

	/**
	 * Returns the exception without throwing it, so the caller must throw it; the code's context
	 * becomes the exception message.
	 */
	public static WebBaseException buildOk(WebBaseExceptionCode exceptionCode) throws WebBaseException {
		return new WebBaseException(HttpStatus.OK, exceptionCode.getCode(), exceptionCode.getContext());
	}
}
