package com.veldeza.company.ws.auth;

import com.veldeza.common.exception.BaseException;

/**
 * Login and OTP failure; the code names the failure, the context the step that raised it.
 */
public class AuthenticationException extends BaseException {

	private static final long serialVersionUID = 1L;

	public enum Context {
		AUTHENTICATION,
		OTP_GENERATOR,
		OTP_MANAGER,
		OTP_NOTIFIER,
		OTP_VALIDATOR
	}

	public AuthenticationException(String code, Context context, String originalMessage) {
		// The context reaches BaseException as its name, so renaming a constant changes the value
		// passed on.
		super(code, context.toString(), originalMessage);
	}

	public AuthenticationException(String code, Context context, Throwable ex) {
		super(code, context.toString(), ex);
	}

	public AuthenticationException(String code, Context context, String originalMessage, Throwable ex) {
		super(code, context.toString(), originalMessage, ex);
	}
}
