/*
 * Issues and checks refresh tokens for the api_client audience. build passes the prepared DTO,
 * audience and expiry from the params to their token utility, and buildDto loads the account by
 * subject id and adds the application id. validate needs two things: the token's own jti must
 * equal its refresh_jti claim, and an active grant must be found by that jti. Otherwise it throws
 * a JwtException.
 */
package com.veldeza.company.ws.api.tokens.handler;

import com.veldeza.common.enums.SroApiTokenTypeEnum;
import com.veldeza.common.jwt.JwtDataDto;
import com.veldeza.common.jwt.enums.JwtAudienceTypeEnum;
import com.veldeza.common.model.db.master.Account;
import com.veldeza.company.ws.api.tokens.TokenBuildParams;
import com.veldeza.master.ws.account.dao.AccountDAO;
import com.veldeza.master.ws.dao.Api_access_grantDAO;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Refresh tokens of API clients (an account): valid while an active grant holds their jti, so a
 * rotated or revoked refresh token is refused.
 */
@Service
public class StandardRefreshTokenHandler implements IJwtTokenHandler {

    @Autowired
    private Api_access_grantDAO apiAccessGrantDAO;
    @Autowired
    private AccountDAO accountDAO;

    @Override
    public SroApiTokenTypeEnum getType() {
        return SroApiTokenTypeEnum.refresh_token;
    }

    @Override
    public Set<JwtAudienceTypeEnum> getAudiences() {
        return Set.of(JwtAudienceTypeEnum.api_client);
    }

    @Override
    public String build(TokenBuildParams params) {
        return params.getJwtUtil().buildToken(getType(), params.getAudience(), params.getDataDto(), params.getExpiration());
    }

    @Override
    public void validate(Claims claims) {
        String id = claims.getId();
        // A refresh token carries its jti again as refresh_jti, the claim access tokens use to
        // reach their grant. A mismatch means these claims do not describe a refresh token of this
        // scheme.
        if (!id.equals(claims.get("refresh_jti", String.class))) {
            throw new JwtException("Inconsistent refresh token.");
        }
        // This is the same grant lookup the access handler makes, but keyed by this token's own
        // jti.
        if (apiAccessGrantDAO.findActiveByRefreshJti(id, null) == null) {
            throw new JwtException("Token generated from an invalidated refresh token.");
        }
    }

    @Override
    public JwtDataDto buildDto(TokenBuildParams params) {
        Account account = accountDAO.getAccount(params.getSubjectId());
        JwtDataDto dto = params.getJwtUtil().buildJwtDataDto(account);
        // Unlike the access handler's buildDto, no refresh jti is set on the DTO here.
        dto.setApplicationId(params.getApplicationId());
        return dto;
    }
}
