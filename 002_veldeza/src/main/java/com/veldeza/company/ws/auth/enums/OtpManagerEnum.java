/*
 * Lists the OTP manager types, each tied to the fully qualified class name of its implementation.
 * fromString resolves a name case-insensitively, while SecurityConfig separately limits which
 * names are allowed.
 */
package com.veldeza.company.ws.auth.enums;

import com.veldeza.company.ws.auth.AuthenticationException;
import com.veldeza.company.ws.auth.OtpManagerEmail;
import com.veldeza.company.ws.auth.OtpManagerGA;
import com.veldeza.company.ws.auth.OtpManagerMock;
import com.veldeza.company.ws.auth.OtpManagerVoid;

/**
 * 
 * This is the enumerator for the parameter otpManager
 *
 */
public enum OtpManagerEnum {

    NONE (OtpManagerVoid.class.getName()),
    /**
     * MOCK is a valid constant here but is not among the names SecurityConfig puts in its allowed
     * list.
     */
    MOCK (OtpManagerMock.class.getName()),
    GOOGLE_AUTHENTICATOR (OtpManagerGA.class.getName()),
    STANDARD_EMAIL (OtpManagerEmail.class.getName());

    private final String concreteClassName;

    OtpManagerEnum(String className) {
    	concreteClassName = className;

    }

	public String getConcreteClassName() {
		return concreteClassName;
	}
	
	/**
	 * "google_authenticator" resolves to GOOGLE_AUTHENTICATOR. Null or unknown names raise
	 * OTP_MANAGER_TYPE_NOT_FOUND with the value in the message.
	 */
	public static OtpManagerEnum fromString(String val) throws AuthenticationException {
	    for (OtpManagerEnum e : OtpManagerEnum.values()) {
	        if (e.toString().equalsIgnoreCase(val)) return e;
	    }
        throw new AuthenticationException("OTP_MANAGER_TYPE_NOT_FOUND", AuthenticationException.Context.OTP_MANAGER, val + " not found!");	    
	}
	
}
