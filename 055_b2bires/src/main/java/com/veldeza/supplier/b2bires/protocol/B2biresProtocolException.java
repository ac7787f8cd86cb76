/*
 * Supplier exception whose code and context are either names from the two nested enums or free
 * strings passed to the second constructor.
 */
package com.veldeza.supplier.b2bires.protocol;

import com.veldeza.supplier.SupplierException;

import org.apache.commons.lang.StringUtils;

public class B2biresProtocolException extends SupplierException {
	
	private static final long serialVersionUID = 4141182631086222855L;
	
	public enum Code {
		UNABLE_TO_CONNECT,
		UNABLE_TO_LOGIN,
		INIT_FAILED,
		SEND_ORDER,
		READ_ORDER_CONFIRM,
		READ_ORDER_EVASION
	}
	
	public enum Context {		
		B2BiresFtp,
		B2BiresApi
	}

	public B2biresProtocolException(Code code, Context context, String originalMessage) {
		super(code.toString() , context.toString() ,originalMessage);
	}

	public B2biresProtocolException(String code, String context, String originalMessage) {
		super(code, context, originalMessage);
	}
	
	public B2biresProtocolException(Code code, Context context, String originalMessage, Throwable ex) {
		super(code.toString(), context.toString() , originalMessage, ex);
	}

	public B2biresProtocolException(Code code, Context context, Throwable e) {
		// Prefers the cause's message when a cause exists and its message is not blank; otherwise
		// it uses e's own message. For example, a wrapped cause with the message timeout reports
		// timeout, while a cause with a blank message falls back to the outer message.
		super(code.toString(), context.toString() , e.getCause() != null && !StringUtils.isBlank(e.getCause().getMessage()) ? e.getCause().getMessage() : e.getMessage(), e );
	}
	
}
