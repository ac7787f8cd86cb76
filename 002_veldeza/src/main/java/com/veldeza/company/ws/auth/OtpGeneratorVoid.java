/*
 * No-op generator: build yields no code (null) and validate accepts any input, so OTP checks pass
 * whenever it is selected.
 */
package com.veldeza.company.ws.auth;

import com.veldeza.company.ws.dto.AccountAuthDto;

public class OtpGeneratorVoid implements IOtpGenerator {

    public OtpGeneratorVoid(OtpParams params) {

    }

    @Override
    public String build(AccountAuthDto account) throws AuthenticationException {
        return null;
    }

    @Override
    public boolean validate(AccountAuthDto account, String otpCodeToVerify) throws AuthenticationException {
        return true;
    }
}
