/*
 * Courier-specific exception built on BaseException, with constructors that pass code, context,
 * message, cause and arguments straight through, plus helpers that render an exception as its
 * message followed by an optional stack trace.
 */
package com.veldeza.courier;

import com.veldeza.common.exception.BaseException;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CourierException extends BaseException {
	public CourierException(String code, String context) {
		super(code,context) ;
	}

	public CourierException(String code, String context, String message) {
		super(code, context, message);
	}

	public CourierException(String code, String context, String message, Throwable ex) {
		super(code, context, message, ex);
	}

	public CourierException(String code, String context, String message, Object[] args) {
		super(code, context, message, args);
	}

	public CourierException(String code, String context, String message, Throwable ex, Object[] args) {
		super(code, context, message, ex, args);
	}


	/**
	 * Since this class extends BaseException, the original message is always used; with
	 * includeStack false the second part is empty. includeStack must not be null, as it is
	 * unboxed.
	 */
	public String exceptionMessage(Boolean includeStack) {
		StringWriter sw = new StringWriter();

		if (includeStack)
			printStackTrace(new PrintWriter(sw));

		return String.format("%s %n %s", (this instanceof BaseException) ? this.getOriginalMessage() : this.getMessage(),sw.toString());
	}

	static public String exceptionMessage(Exception ex, Boolean includeStack) {
		StringWriter sw = new StringWriter();

		if (includeStack)
			ex.printStackTrace(new PrintWriter(sw));

		return String.format("%s %n %s", (ex instanceof BaseException) ? ((BaseException)ex).getOriginalMessage() : ex.getMessage(),sw.toString());
	}

}
