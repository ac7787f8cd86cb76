/*
 * Produces a six-digit numeric one-time code with SecureRandom and checks a submitted code against
 * the code and expiry kept in the account's SettingAuth. build only returns the code, and the
 * caller stores it, so validate compares against whatever was last stored there.
 */
package com.veldeza.company.ws.auth;

import com.veldeza.common.model.json.SettingAuth;
import com.veldeza.company.ws.dto.AccountAuthDto;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;

public class OtpGeneratorRandom implements IOtpGenerator {

    /**
     * Each digit is drawn separately from 0–9, so leading zeros are kept, e.g. "042917".
     */
    private final int OTP_DIGITS_NUMBER = 6;

    public OtpGeneratorRandom(OtpParams params) {

    }

    @Override
    public String build(AccountAuthDto account) throws AuthenticationException {
        StringBuilder generatedOTP = new StringBuilder();
        SecureRandom secureRandom = new SecureRandom();
        try {
            // getInstance can throw NoSuchAlgorithmException, which the catch below wraps as an
            // AuthenticationException.
            secureRandom = SecureRandom.getInstance(secureRandom.getAlgorithm());
            for (int i = 0; i < OTP_DIGITS_NUMBER; i++) {
                generatedOTP.append(secureRandom.nextInt(10));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new AuthenticationException("Mock_otp_generator", AuthenticationException.Context.OTP_GENERATOR, e);
        }
        return generatedOTP.toString();
    }

    @Override
    public boolean validate(AccountAuthDto account, String otpCodeToVerify) throws AuthenticationException {
        SettingAuth auth = account.getSettingAuth();
        Date now = new Date();
        // Expiry is checked before the code, so an expired code fails with OTP_CODE_EXPIRED even
        // when it matches.
        if (now.after(auth.getOtpExpirationDate())) {
            throw new AuthenticationException("OTP_CODE_EXPIRED", AuthenticationException.Context.OTP_GENERATOR, "OTP token is expired");
        }
        // compareTo is an exact, case-sensitive string match; a mismatch throws instead of
        // returning false, so the method either returns true or throws.
        if (otpCodeToVerify.compareTo(auth.getOtpToConfirm()) != 0) {
            throw new AuthenticationException("OTP_CODE_NOT_VALID", AuthenticationException.Context.OTP_GENERATOR, "OTP token is not valid");
        }
        return true;
    }

}
