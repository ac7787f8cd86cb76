/*
 * Maps each OTP generator type name to the fully qualified class name of its implementation, taken
 * from Class.getName so it follows any rename or move of those classes. fromString turns a
 * configured name into a constant.
 */
package com.veldeza.company.ws.auth.enums;

import com.veldeza.company.ws.auth.AuthenticationException;
import com.veldeza.company.ws.auth.OtpGeneratorGA;
import com.veldeza.company.ws.auth.OtpGeneratorRandom;
import com.veldeza.company.ws.auth.OtpGeneratorTimeBased;
import com.veldeza.company.ws.auth.OtpGeneratorVoid;

public enum OtpGeneratorEnum {
	
	VOID (OtpGeneratorVoid.class.getName()),
	RANDOM (OtpGeneratorRandom.class.getName()),
	TOTP (OtpGeneratorTimeBased.class.getName()),
    GA (OtpGeneratorGA.class.getName());

	private final String concreteClassName;

    OtpGeneratorEnum(String className) {
    	concreteClassName = className;

    }

	public String getConcreteClassName() {
		return concreteClassName;
	}
	
	/**
	 * Matches constant names ignoring case, so "totp" gives TOTP. A null or unknown name matches
	 * nothing and raises OTP_GENERATOR_TYPE_NOT_FOUND.
	 */
	public static OtpGeneratorEnum fromString(String val) throws AuthenticationException {
	    for (OtpGeneratorEnum e : OtpGeneratorEnum.values()) {
	        if (e.toString().equalsIgnoreCase(val)) return e;
	    }
        throw new AuthenticationException("OTP_GENERATOR_TYPE_NOT_FOUND", AuthenticationException.Context.OTP_GENERATOR, val + " not found!");	    
	}

	
}
