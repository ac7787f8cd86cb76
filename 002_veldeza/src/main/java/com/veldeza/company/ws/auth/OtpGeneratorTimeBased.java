/*
 * build and validate share no key. validate never recomputes a code: it compares the given code
 * with otpToConfirm and checks otpExpirationDate, both from the auth settings. The static totp is
 * also used by OtpGeneratorGA with the account's own secret.
 */
package com.veldeza.company.ws.auth;

import com.veldeza.common.model.json.SettingAuth;
import com.veldeza.company.ws.dto.AccountAuthDto;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time codes (RFC 6238, HMAC-SHA1, 6 digits, 30 s steps). build draws a fresh key
 * for each code; validate checks the code and expiry stored in the account's auth settings.
 */
public class OtpGeneratorTimeBased implements IOtpGenerator {

    static final int OTP_DIGITS_NUMBER = 6;
    /**
     * OtpGeneratorGA reads this too when deriving its step number, so both generators count steps
     * alike.
     */
    static final long TIME_STEP_SECONDS = 30;

    public OtpGeneratorTimeBased(OtpParams params) {

    }

    @Override
    public String build(AccountAuthDto account) throws AuthenticationException {
        byte[] key = new byte[20];
        new SecureRandom().nextBytes(key);
        // The step is Unix seconds divided by 30; for example, 1,700,000,015 s gives step
        // 56,666,667. The key is dropped, so this code can only be compared later, never
        // recomputed.
        return totp(key, System.currentTimeMillis() / 1000 / TIME_STEP_SECONDS);
    }

    @Override
    public boolean validate(AccountAuthDto account, String otpCodeToVerify) throws AuthenticationException {
        SettingAuth auth = account.getSettingAuth();
        // A missing expiry counts as expired. Expiry is checked before the code, so a correct but
        // late code fails with OTP_CODE_EXPIRED.
        if (auth.getOtpExpirationDate() == null || new Date().after(auth.getOtpExpirationDate())) {
            throw new AuthenticationException("OTP_CODE_EXPIRED", AuthenticationException.Context.OTP_GENERATOR, "OTP token is expired");
        }
        // This is an exact match with no trimming, unlike OtpGeneratorGA's validate.
        if (otpCodeToVerify == null || !otpCodeToVerify.equals(auth.getOtpToConfirm())) {
            throw new AuthenticationException("OTP_CODE_NOT_VALID", AuthenticationException.Context.OTP_GENERATOR, "OTP token is not valid");
        }
        return true;
    }

    /**
     * The code for one time step, zero-padded to six digits.
     */
    static String totp(byte[] key, long timeStep) throws AuthenticationException {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            // The HMAC message is the step written as an 8-byte big-endian counter.
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(timeStep).array());
            // The low 4 bits of the last byte pick an offset from 0 to 15, so offset+3 stays
            // inside the 20-byte SHA-1 hash.
            int offset = hash[hash.length - 1] & 0xf;
            // Masking the top bit keeps the 31-bit value non-negative before the remainder is
            // taken.
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            // For example, 1,234,567,890 % 1,000,000 gives 567890, and a remainder of 42 becomes
            // 000042.
            return String.format("%06d", binary % 1_000_000);
        } catch (GeneralSecurityException e) {
            throw new AuthenticationException("OTP_GENERATION_ERROR", AuthenticationException.Context.OTP_GENERATOR, e);
        }
    }
}
