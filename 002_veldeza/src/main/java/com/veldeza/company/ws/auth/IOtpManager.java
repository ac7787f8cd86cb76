package com.veldeza.company.ws.auth;

import com.veldeza.company.ws.dto.AccountAuthDto;

import java.util.Date;

/**
 * One OTP method: sets it up, builds, sends, stores and validates its codes.
 */
public interface IOtpManager {

    String build(AccountAuthDto account) throws AuthenticationException;

    boolean send(AccountAuthDto account) throws AuthenticationException;

    boolean validate(AccountAuthDto accountDto, String otpCodeToVerify) throws AuthenticationException;

    /**
     * The expiration bounds how long the stored code is accepted.
     */
    boolean store(AccountAuthDto accountDto, String code, Date expiration) throws AuthenticationException;

    boolean init(AccountAuthDto accountDto) throws AuthenticationException;
}
