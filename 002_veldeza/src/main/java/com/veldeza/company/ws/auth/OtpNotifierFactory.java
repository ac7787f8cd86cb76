/*
 * Maps an OtpNotifierEnum to a new notifier built with the given OtpParams. VOID, EMAIL and GA
 * each have a case; any other constant raises OTP_NOTIFIER_CREATION_ERROR.
 */
package com.veldeza.company.ws.auth;

import com.veldeza.company.ws.auth.enums.OtpNotifierEnum;

public class OtpNotifierFactory {

    public static IOtpNotifier getInstance(OtpNotifierEnum type, OtpParams params) throws AuthenticationException {
        IOtpNotifier res;

        switch (type) {
            case VOID:
                res = new OtpNotifierVoid(params);
                break;
            case EMAIL:
                res = new OtpNotifierEmail(params);
                break;
            case GA:
                res = new OtpNotifierGA(params);
                break;
            default:
                throw new AuthenticationException("OTP_NOTIFIER_CREATION_ERROR", AuthenticationException.Context.OTP_NOTIFIER, type.toString() + " not found!");
        }

        return res;
    }
}
