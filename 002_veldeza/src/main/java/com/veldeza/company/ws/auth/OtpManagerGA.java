/*
 * Pairs the GA generator with the GA notifier. init generates a token, keeps it on the account and
 * emails it. build, send and store do nothing, and validate is handled by the generator.
 */
package com.veldeza.company.ws.auth;

import com.veldeza.company.ws.auth.enums.OtpGeneratorEnum;
import com.veldeza.company.ws.auth.enums.OtpNotifierEnum;
import com.veldeza.company.ws.dto.AccountAuthDto;

import java.util.Date;

public class OtpManagerGA implements IOtpManager {

    private IOtpGenerator generator;
    private IOtpNotifier notifier;

    public OtpManagerGA(OtpParams params) {
        generator = OtpGeneratorFactory.getInstance(OtpGeneratorEnum.GA, params);
        notifier = OtpNotifierFactory.getInstance(OtpNotifierEnum.GA, params);
    }

    @Override
    public String build(AccountAuthDto account) throws AuthenticationException {
        // Returns null, so OtpValidator.build hands a null code to store, which ignores it here.
        return null;
    }

    @Override
    public boolean send(AccountAuthDto account) throws AuthenticationException {
        return true;
    }

    @Override
    public boolean validate(AccountAuthDto accountDto, String otpCodeToVerify) throws AuthenticationException {
        return generator.validate(accountDto, otpCodeToVerify);
    }

    @Override
    public boolean store(AccountAuthDto accountDto, String code, Date expiration) throws AuthenticationException {
        return true;
    }

    @Override
    public boolean init(AccountAuthDto accountDto) throws AuthenticationException {
        String code = generator.build(accountDto);
        // The token must be set before notify, because OtpNotifierGA reads it from the account's
        // GA token field.
        accountDto.setGaToken(code);
        return notifier.notify(accountDto);
    }

}
