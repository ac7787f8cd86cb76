package com.veldeza.company.ws.auth;

import com.veldeza.company.ws.dto.AccountAuthDto;

import java.security.SecureRandom;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.lang3.StringUtils;

/**
 * Authenticator-app codes: build makes the account's Base32 secret (the token the user enters in
 * the app); validate checks a code against the secret in the DTO's gaToken, one step either side.
 */
public class OtpGeneratorGA implements IOtpGenerator {

    public OtpGeneratorGA(OtpParams params) {

    }

    @Override
    public String build(AccountAuthDto account) throws AuthenticationException {
        // 20 random bytes encode to 32 Base32 characters with no padding.
        byte[] secret = new byte[20];
        new SecureRandom().nextBytes(secret);
        return new Base32().encodeToString(secret);
    }

    @Override
    public boolean validate(AccountAuthDto account, String otpCodeToVerify) throws AuthenticationException {
        if (!StringUtils.isBlank(account.getGaToken()) && otpCodeToVerify != null) {
            byte[] key = new Base32().decode(account.getGaToken());
            // Steps of 30 s; accepting step-1 to step+1 allows one step of clock drift either way,
            // about a 90 s window.
            long step = System.currentTimeMillis() / 1000 / OtpGeneratorTimeBased.TIME_STEP_SECONDS;
            for (long s = step - 1; s <= step + 1; s++) {
                // Spaces around the entered code are ignored.
                if (otpCodeToVerify.trim().equals(OtpGeneratorTimeBased.totp(key, s))) {
                    return true;
                }
            }
        }
        // A blank secret, a null code or no matching step all end here; this never returns false.
        throw new AuthenticationException("OTP_CODE_NOT_VALID", AuthenticationException.Context.OTP_GENERATOR, "OTP token is not valid");
    }
}
