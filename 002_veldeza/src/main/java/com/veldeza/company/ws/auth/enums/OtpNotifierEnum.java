/*
 * Maps OTP notifier type names to the fully qualified class names of their implementations,
 * resolved from a configured string through fromString.
 */
package com.veldeza.company.ws.auth.enums;

import com.veldeza.company.ws.auth.AuthenticationException;
import com.veldeza.company.ws.auth.OtpNotifierEmail;
import com.veldeza.company.ws.auth.OtpNotifierGA;
import com.veldeza.company.ws.auth.OtpNotifierVoid;

public enum OtpNotifierEnum {
	
	VOID (OtpNotifierVoid.class.getName()),
	EMAIL (OtpNotifierEmail.class.getName()),
	GA (OtpNotifierGA.class.getName());

	private final String concreteClassName;

    OtpNotifierEnum(String className) {
    	concreteClassName = className;

    }

	public String getConcreteClassName() {
		return concreteClassName;
	}
	
	/**
	 * Case-insensitive match on the constant name, so "email" gives EMAIL. Anything else, null
	 * included, raises OTP_NOTIFIER_TYPE_NOT_FOUND in the OTP_NOTIFIER context.
	 */
	public static OtpNotifierEnum fromString(String val) throws AuthenticationException {
	    for (OtpNotifierEnum e : OtpNotifierEnum.values()) {
	        if (e.toString().equalsIgnoreCase(val)) return e;
	    }
        throw new AuthenticationException("OTP_NOTIFIER_TYPE_NOT_FOUND", AuthenticationException.Context.OTP_NOTIFIER, val + " not found!");	    
	}
	
}
