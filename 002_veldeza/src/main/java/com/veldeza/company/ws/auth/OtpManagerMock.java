/*
 * Pairs the TOTP generator with the email notifier. Unlike the GA and void managers here, store
 * writes the code and expiry into the account's SettingAuth. OtpNotifierEmail then reads them from
 * there to build the message.
 */
package com.veldeza.company.ws.auth;

import com.veldeza.common.model.json.SettingAuth;
import com.veldeza.company.ws.auth.enums.OtpGeneratorEnum;
import com.veldeza.company.ws.auth.enums.OtpNotifierEnum;
import com.veldeza.company.ws.dto.AccountAuthDto;

import java.util.Date;

public class OtpManagerMock implements IOtpManager {

    private IOtpGenerator generator;
    private IOtpNotifier notifier;

    public OtpManagerMock(OtpParams params) {
        generator = OtpGeneratorFactory.getInstance(OtpGeneratorEnum.TOTP, params);
        notifier = OtpNotifierFactory.getInstance(OtpNotifierEnum.EMAIL, params);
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
        // Only the in-memory DTO changes; OtpValidator decides whether to persist it. The fresh
        // modified date feeds the "modified" field in that update.
        accountDto.setModified(new Date());
        SettingAuth auth = accountDto.getSettingAuth();
        // A null code and expiry clear both fields, which is how OtpValidator.reset works with
        // this manager.
        auth.setOtpToConfirm(code);
        auth.setOtpExpirationDate(expiration);
        return true;
    }

    @Override
    public boolean init(AccountAuthDto accountDto) throws AuthenticationException {
        return true;
    }

}
