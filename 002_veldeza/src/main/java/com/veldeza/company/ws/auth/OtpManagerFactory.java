/*
 * Maps an OtpManagerEnum to a new IOtpManager, each built with the same OtpParams. The account
 * overload reads the manager name from the account's SettingAuth, turns it into the enum through
 * AuthUtils and delegates to the enum overload.
 */
package com.veldeza.company.ws.auth;

import com.veldeza.company.ws.auth.enums.OtpManagerEnum;
import com.veldeza.company.ws.dto.AccountAuthDto;

public class OtpManagerFactory {

    public static IOtpManager getInstance(OtpManagerEnum type, OtpParams params) throws AuthenticationException {
        IOtpManager res;

        switch (type) {
            case NONE:
                res = new OtpManagerVoid(params);
                break;
            case MOCK:
                res = new OtpManagerMock(params);
                break;
            case GOOGLE_AUTHENTICATOR:
                res = new OtpManagerGA(params);
                break;
            case STANDARD_EMAIL:
                res = new OtpManagerEmail(params);
                break;
            default:
                // Reached only for an enum constant with no case above; the message names that
                // constant.
                throw new AuthenticationException("OTP_MANAGER_CREATION_ERROR", AuthenticationException.Context.OTP_MANAGER, type.toString() + " not found!");
        }

        return res;
    }

    /**
     * A new manager is built on every call; nothing is cached.
     */
    public static IOtpManager getInstance(AccountAuthDto account, OtpParams params) throws AuthenticationException {
        OtpManagerEnum type = AuthUtils.getOtpManagerType(account.getSettingAuth().getOtpManager());
        return getInstance(type, params);
    }

}
