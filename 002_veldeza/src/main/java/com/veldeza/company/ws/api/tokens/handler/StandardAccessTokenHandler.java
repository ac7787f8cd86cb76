package com.veldeza.company.ws.api.tokens.handler;

import com.veldeza.common.enums.SroApiTokenTypeEnum;
import com.veldeza.common.jwt.JwtDataDto;
import com.veldeza.common.jwt.enums.JwtAudienceTypeEnum;
import com.veldeza.common.model.db.master.Account;
import com.veldeza.common.model.db.master.Api_access_grant;
import com.veldeza.company.ws.api.tokens.TokenBuildParams;
import com.veldeza.master.ws.account.dao.AccountDAO;
import com.veldeza.master.ws.dao.Api_access_grantDAO;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Access tokens of API clients (an account): valid while the grant of the refresh token they came
 * from is active and they are the last access token issued for it.
 */
@Service
public class StandardAccessTokenHandler implements IJwtTokenHandler {

    @Autowired
    private Api_access_grantDAO apiAccessGrantDAO;
    @Autowired
    private AccountDAO accountDAO;

    @Override
    public SroApiTokenTypeEnum getType() {
        return SroApiTokenTypeEnum.access_token;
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
        // Only an active grant holding the refresh jti carried in the claims is found; a revoked
        // or rotated grant gives null.
        Api_access_grant grant = apiAccessGrantDAO.findActiveByRefreshJti(claims.get("refresh_jti", String.class), null);
        if (grant == null) {
            throw new JwtException("Token generated from an invalidated refresh token.");
        }
        // The token's own jti must equal the grant's last_access_jti, so every earlier access
        // token of the same grant is refused.
        if (!claims.getId().equals(grant.getLast_access_jti())) {
            throw new JwtException("Access token issued before valid-after threshold.");
        }
    }

    /**
     * The account is the subject; the refresh jti ties the token to its grant.
     */
    @Override
    public JwtDataDto buildDto(TokenBuildParams params) {
        Account account = accountDAO.getAccount(params.getSubjectId());
        JwtDataDto dto = params.getJwtUtil().buildJwtDataDto(account);
        // validate finds the grant through this claim, so it must be the jti of the refresh token
        // this access token comes from.
        dto.setRefreshJti(params.getRefresh_jti());
        dto.setApplicationId(params.getApplicationId());
        return dto;
    }
}
