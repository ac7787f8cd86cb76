/*
 * Returns a new generator on each call and passes the same params to every implementation.
 */
package com.veldeza.company.ws.auth;

import com.veldeza.company.ws.auth.enums.OtpGeneratorEnum;

/**
 * Maps a generator type to its implementation.
 */
public class OtpGeneratorFactory {

    public static IOtpGenerator getInstance(OtpGeneratorEnum type, OtpParams params) throws AuthenticationException {
        switch (type) {
            case VOID:
                return new OtpGeneratorVoid(params);
            case RANDOM:
                return new OtpGeneratorRandom(params);
            case TOTP:
                return new OtpGeneratorTimeBased(params);
            case GA:
                return new OtpGeneratorGA(params);
            default:
                // This is reached only for an enum constant with no case above. A null type fails
                // earlier, in the switch itself, with a NullPointerException.
                throw new AuthenticationException("OTP_GENERATOR_CREATION_ERROR", AuthenticationException.Context.OTP_GENERATOR, type.toString() + " not found!");
        }
    }
}
