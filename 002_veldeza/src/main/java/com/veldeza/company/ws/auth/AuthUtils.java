package com.veldeza.company.ws.auth;

import com.veldeza.company.ws.auth.enums.OtpManagerEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers shared by the OTP classes.
 */
public class AuthUtils {

    /**
     * An account that never chose a method (blank value) has no OTP; any other value must name a
     * manager.
     */
    public static OtpManagerEnum getOtpManagerType(String otpManager) throws AuthenticationException {
        if (StringUtils.isBlank(otpManager)) {
            return OtpManagerEnum.NONE;
        }
        // Any non-blank value goes to fromString, so an unrecognised one is not turned into NONE
        // here.
        return OtpManagerEnum.fromString(otpManager);
    }
}
