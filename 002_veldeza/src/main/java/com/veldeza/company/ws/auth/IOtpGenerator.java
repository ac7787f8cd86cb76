package com.veldeza.company.ws.auth;

import com.veldeza.company.ws.dto.AccountAuthDto;

/**
 * Makes one-time codes for an account and checks a code given back.
 */
public interface IOtpGenerator {

    String build(AccountAuthDto account) throws AuthenticationException;

    /**
     * Both generators shown return true or throw; neither answers false.
     */
    boolean validate(AccountAuthDto account, String otpCodeToVerify) throws AuthenticationException;
}
