/*
 * Authenticates a username and password request. It looks up the account by email, checks the
 * password through AuthenticationManager on a mapped auth DTO, and then refuses accounts whose
 * password has expired. Any failure throws an UNAUTHORIZED SrApiException.
 */
package com.veldeza.company.ws.api.auth;

import com.veldeza.common.jwt.SroApiClientIdTokenProfile;
import com.veldeza.common.jwt.enums.JwtAudienceTypeEnum;
import com.veldeza.common.model.db.master.Account;
import com.veldeza.common.model.json.SettingAuth;
import com.veldeza.common.sro_api.dto.SroApiAuthRequest;
import com.veldeza.common.sro_api.enums.SroApiGrantTypeEnum;
import com.veldeza.company.ws.auth.AuthenticationManager;
import com.veldeza.company.ws.dto.AccountAuthDto;
import com.veldeza.master.ws.account.dao.AccountDAO;
import com.veldeza.master.ws.dto.mapper.AccountMapper;
import com.veldeza.webcommon.SrApiException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Component
public class SroApiAuthHandlerPassword implements ISroApiAuthHandler {

    @Autowired
    private AuthenticationManager authenticationManager;
    @Autowired
    private AccountDAO accountDAO;

    @Override
    public boolean supports(SroApiClientIdTokenProfile.TokenProfile profile) {
        // Because && binds tighter than ||, this reads profile == null || (password grant &&
        // api_client audience). A missing profile therefore always matches this handler.
        return profile == null ||
                profile.grants().contains(SroApiGrantTypeEnum.password)
                && profile.audience() == JwtAudienceTypeEnum.api_client;
    }

    @Override
    public void handleAuthentication(SroApiAuthRequest req) throws SrApiException {

        String email = req.getUsername();
        Account account = accountDAO.getAccountByEmail(email);
        if (account == null) {
            throw new SrApiException(HttpStatus.UNAUTHORIZED, "invalid credentials for " + email);
        }
        // Both later checks read from this DTO rather than from the account entity.
        AccountAuthDto accountDto = AccountMapper.INSTANCE.toAccountAuthDto(account);
        if (!authenticationManager.verifyCredentials(accountDto, req.getPassword(), null)) {
            throw new SrApiException(HttpStatus.UNAUTHORIZED, "invalid credentials for " + account.getEmail());
        }

        SettingAuth auth = accountDto.getSettingAuth();
        // Expiry is tested only after the password matched, so the expired message reaches only a
        // caller who supplied the right password.
        if (authenticationManager.isPasswordExpired(auth)) {
            throw new SrApiException(HttpStatus.UNAUTHORIZED, "password expired for " + account.getEmail());
        }
    }
}
