/*
 * OAuth-specific BaseException. Each constructor passes its code, context, message, cause and
 * arguments straight to the matching superclass constructor.
 */
package com.veldeza.common.oauth.exceptions;

import com.veldeza.common.exception.BaseException;

public class OAuthException extends BaseException {

	private static final long serialVersionUID = -4611993842561465698L;

	public OAuthException(String code, String context, String originalMessage, Object[] args) {
		super(code, context, originalMessage, args);
	}

	public OAuthException(String code, String context, String originalMessage, Throwable ex, Object[] args) {
		super(code, context, originalMessage, ex, args);
	}

	public OAuthException(String code, String context, String originalMessage, Throwable ex) {
		super(code, context, originalMessage, ex);
	}

	public OAuthException(String code, String context, String originalMessage) {
		super(code, context, originalMessage);
	}

	public OAuthException(String code, String context) {
		super(code, context);
	}

	/**
	 * Wraps an existing OAuthException and keeps its code and args. It passes e.getMessage() as
	 * the context, puts newMessage on its own line before e's original message (for example
	 * "refresh failed\ntimeout"), and chains e as the cause.
	 */
	public OAuthException(String newMessage, OAuthException e) {
		super(e.getCode(), e.getMessage(), newMessage + "\n" + e.getOriginalMessage(), e, e.getArgs());
	}

}
