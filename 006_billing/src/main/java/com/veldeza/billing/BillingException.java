/*
 * BaseException subclass used for billing driver errors: its constructors pass code, context,
 * message, cause and message arguments straight to BaseException, and one wraps an existing
 * BillingException with an extra leading message. The two exceptionMessage helpers format a
 * message and an optional stack trace as one string.
 */
package com.veldeza.billing;

import com.veldeza.common.exception.BaseException;

import java.io.PrintWriter;
import java.io.StringWriter;

public class BillingException extends BaseException {

	public BillingException(String code, String context) {
		super(code, context);
	}

	public BillingException(String code, String context, String message) {
		super(code, context, message);
	}

	public BillingException(String code, String context, String message, Object[] args) {
		super(code, context, message, args);
	}
	
	public BillingException(String code, String context, String originalMessage, Throwable ex, Object[] args) {
		super(code, context, originalMessage, ex, args);
	}

	public BillingException(String code, String context, String originalMessage, Throwable ex) {
		super(code, context, originalMessage, ex);
	}
	
	public BillingException(String newMessage, BillingException e) {
		// Keeps code and args, uses the wrapped exception's message as context and chains it as
		// cause; e.g. newMessage "Sync failed" over original "timeout" gives "Sync failed" and
		// "timeout" on separate lines.
		super(e.getCode(), e.getMessage(), newMessage + "\n" + e.getOriginalMessage(), e,   e.getArgs());
	}
	
	public String exceptionMessage(Boolean includeStack) {
		StringWriter sw = new StringWriter();
		if (includeStack) {
			this.printStackTrace(new PrintWriter(sw));
		}
		// This class is a BaseException, so the original message is always chosen; includeStack
		// must be non-null, and without a stack the part after the line separator is empty.
		return String.format("%s %n %s", (this instanceof BaseException) ?this.getOriginalMessage(): this.getMessage(), sw.toString());
	}
	
	public static String exceptionMessage(Exception ex, Boolean includeStack) {
		StringWriter sw = new StringWriter();
		if (includeStack) {
			ex.printStackTrace(new PrintWriter(sw));
		}
		return String.format("%s %n %s", (ex instanceof BaseException) ?((BaseException)ex).getOriginalMessage(): ex.getMessage(), sw.toString());
	}

}
