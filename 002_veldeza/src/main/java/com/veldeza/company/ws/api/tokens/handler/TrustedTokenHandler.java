/*
 * Builds and accepts trusted tokens for the system and rcs audiences. build hands the prepared
 * DTO, audience and expiry to the token utility from the params. buildDto only loads the account
 * by subject id. validate adds no check of its own and makes no database lookup.
 */
package com.veldeza.company.ws.api.tokens.handler;

import com.veldeza.common.enums.SroApiTokenTypeEnum;
import com.veldeza.common.jwt.JwtDataDto;
import com.veldeza.common.jwt.enums.JwtAudienceTypeEnum;
import com.veldeza.common.model.db.master.Account;
import com.veldeza.company.ws.api.tokens.TokenBuildParams;
import com.veldeza.master.ws.account.dao.AccountDAO;

import io.jsonwebtoken.Claims;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Trusted tokens of the internal flows (system, rcs): short-lived, for an account, with no grant
 * behind them, so signature and expiry are all there is to check.
 */
@Service
public class TrustedTokenHandler implements IJwtTokenHandler {

    @Autowired
    private AccountDAO accountDAO;

    @Override
    public SroApiTokenTypeEnum getType() {
        return SroApiTokenTypeEnum.trusted_token;
    }

    @Override
    public Set<JwtAudienceTypeEnum> getAudiences() {
        // This is the only handler here serving two audiences; api_client is not among them.
        return Set.of(JwtAudienceTypeEnum.system, JwtAudienceTypeEnum.rcs);
    }

    @Override
    public String build(TokenBuildParams params) {
        return params.getJwtUtil().buildToken(getType(), params.getAudience(), params.getDataDto(), params.getExpiration());
    }

    @Override
    public void validate(Claims claims) {
    }

    @Override
    public JwtDataDto buildDto(TokenBuildParams params) {
        Account account = accountDAO.getAccount(params.getSubjectId());
        // Unlike both api_client handlers, neither an application id nor a refresh jti is added to
        // the DTO.
        return params.getJwtUtil().buildJwtDataDto(account);
    }
}
