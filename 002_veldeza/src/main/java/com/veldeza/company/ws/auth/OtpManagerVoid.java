/*
 * Disables OTP. It uses the VOID generator and notifier, so build, send and validate go to no-op
 * implementations, while store and init return true without touching the account.
 */
package com.veldeza.company.ws.auth;

import com.veldeza.company.ws.auth.enums.OtpGeneratorEnum;
import com.veldeza.company.ws.auth.enums.OtpNotifierEnum;
import com.veldeza.company.ws.dto.AccountAuthDto;

import java.util.Date;

public class OtpManagerVoid implements IOtpManager {

    private IOtpGenerator generator;
    private IOtpNotifier notifier;

    public OtpManagerVoid(OtpParams params) {
        generator = OtpGeneratorFactory.getInstance(OtpGeneratorEnum.VOID, params);
        notifier = OtpNotifierFactory.getInstance(OtpNotifierEnum.VOID, params);
    }

    @Override
    public String build(AccountAuthDto account) throws AuthenticationException {
        return generator.build(account);
    }

    @Override
    public boolean send(AccountAuthDto account) throws AuthenticationException {
        return notifier.notify(account);
    }

    @Override
    public boolean validate(AccountAuthDto accountDto, String otpCodeToVerify) throws AuthenticationException {
        return generator.validate(accountDto, otpCodeToVerify);
    }

    @Override
    public boolean store(AccountAuthDto accountDto, String code, Date expiration) throws AuthenticationException {
        // SettingAuth is left unchanged, so build and reset alter no OTP fields here, though
        // OtpValidator may still write the account record.
        return true;
    }

    @Override
    public boolean init(AccountAuthDto accountDto) throws AuthenticationException {
        return true;
    }

}
