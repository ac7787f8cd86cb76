/*
 * Issues refresh and access tokens for the api_client audience and records each issuance on an
 * Api_access_grant row. Each build method takes a token handler from JwtTokenHandlerFactory by
 * token type and audience, has it build a JwtDataDto, puts that dto on the params and then has it
 * produce the signed token string. The params object is shared state between steps: the new
 * refresh token's jti is written back to it, so any later step using the same params sees the new
 * jti. Refresh issuance finds or creates a grant and saves it with upsertAndRevokePrevious. Access
 * issuance needs an existing active grant for its refresh jti and updates only two columns.
 */
package com.veldeza.company.ws.api.tokens.flow;

import com.veldeza.common.enums.SroApiTokenTypeEnum;
import com.veldeza.common.jwt.JwtDataDto;
import com.veldeza.common.jwt.JwtTokenUtil;
import com.veldeza.common.jwt.enums.JwtAudienceTypeEnum;
import com.veldeza.common.model.db.master.Api_access_grant;
import com.veldeza.common.model.json.ApiAccessGrantExtraInfo;
import com.veldeza.common.sro_api.dto.SroApiTokenDto;
import com.veldeza.common.sro_api.enums.SroApiCredentialStatusEnum;
import com.veldeza.common.sro_api.enums.SroApiGrantTypeEnum;
import com.veldeza.company.ws.api.tokens.TokenBuildParams;
import com.veldeza.company.ws.api.tokens.handler.IJwtTokenHandler;
import com.veldeza.company.ws.api.tokens.handler.JwtTokenHandlerFactory;
import com.veldeza.company.ws.api.utils.JwtService;
import com.veldeza.master.ws.dao.Api_access_grantDAO;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StandardTokenFlowHandler implements ITokenFlowHandler {

    @Autowired
    private Api_access_grantDAO apiAccessGrantDAO;
    @Autowired
    private JwtTokenHandlerFactory tokenHandlerFactory;

    @Override
    public JwtAudienceTypeEnum getAudience() {
        return JwtAudienceTypeEnum.api_client;
    }

    @Override
    public SroApiTokenDto buildRefreshToken(TokenBuildParams params) {
        // Read before it is overwritten further down, so it still holds the jti of the refresh
        // token being replaced, which is used to find the grant to update.
        String currentJti = params.getRefresh_jti();
        JwtTokenUtil jwtUtil = params.getJwtUtil();

        IJwtTokenHandler handler = tokenHandlerFactory.getHandler(SroApiTokenTypeEnum.refresh_token, getAudience());

        // Generate Refresh Token
        JwtDataDto refreshDto = handler.buildDto(params);
        // The dto travels to handler.build through params, so it must be set before build is
        // called.
        params.setDataDto(refreshDto);
        String refreshToken = handler.build(params);

        // Set refresh ID
        Claims refreshClaims = jwtUtil.validateToken(refreshToken);
        params.setRefresh_jti(refreshClaims.getId());

        // Store Refresh token
        storeRefreshToken(currentJti, refreshDto);

        // Output
        return SroApiTokenDto.build(refreshToken, refreshDto.getExpireAt(), SroApiTokenTypeEnum.refresh_token);
    }

    @Override
    public SroApiTokenDto buildAccessToken(TokenBuildParams params) {
        JwtTokenUtil jwtUtil = params.getJwtUtil();

        IJwtTokenHandler handler = tokenHandlerFactory.getHandler(SroApiTokenTypeEnum.access_token, getAudience());

        // Generate Access Token
        JwtDataDto accessDto = handler.buildDto(params);
        params.setDataDto(accessDto);
        String newAccessToken = handler.build(params);
        // Parsed only to read the jti of the new access token, which becomes the grant's last
        // access jti.
        Claims claims = jwtUtil.parseClaims(newAccessToken);

        // Store Access-Claims
        storeAccessToken(claims.getId(), accessDto);

        // Output
        return SroApiTokenDto.build(newAccessToken, accessDto.getExpireAt(), SroApiTokenTypeEnum.access_token);
    }

    @Override
    public JwtService.TokenPairDto buildTokenPair(TokenBuildParams params) {
        String currentJti = params.getRefresh_jti();

        JwtTokenUtil jwtUtil = params.getJwtUtil();

        IJwtTokenHandler handler = tokenHandlerFactory.getHandler(SroApiTokenTypeEnum.refresh_token, getAudience());

        // Generate Refresh Token
        JwtDataDto refreshDto = handler.buildDto(params);
        params.setDataDto(refreshDto);

        String refreshToken = handler.build(params);
        Claims refreshClaims = jwtUtil.validateToken(refreshToken);
        // Must happen before the access dto is built, so the access step working from the same
        // params sees the new refresh jti rather than the old one.
        params.setRefresh_jti(refreshClaims.getId());

        SroApiTokenDto refreshTokenDto = SroApiTokenDto.build(refreshToken, refreshDto.getExpireAt(), SroApiTokenTypeEnum.refresh_token);

        //Generating access token
        handler = tokenHandlerFactory.getHandler(SroApiTokenTypeEnum.access_token, getAudience());

        JwtDataDto accessDto = handler.buildDto(params);
        params.setDataDto(accessDto);

        String newAccessToken = handler.build(params);
        Claims accessClaims = jwtUtil.parseClaims(newAccessToken);
        SroApiTokenDto accessTokenDto = SroApiTokenDto.build(newAccessToken, accessDto.getExpireAt(), SroApiTokenTypeEnum.access_token);

        // SAVE!
        Api_access_grant grant = getLastestActiveRefresh(currentJti, refreshDto);

        grant.setLast_access_jti(accessClaims.getId());
        ApiAccessGrantExtraInfo extra_info = grant._extraInfoAsPOJO();
        extra_info.setLastAccessIssuedAt(Date.from(accessDto.getIssuedAt()));
        // Set only once per grant. Later rotations update the last refresh time but keep this
        // first value.
        if (extra_info.getFirstRefreshIssuedAt() == null) {
            extra_info.setFirstRefreshIssuedAt(Date.from(refreshDto.getIssuedAt()));
        }
        extra_info.setLastRefreshIssuedAt(Date.from(refreshDto.getIssuedAt()));
        grant._extraInfoAsPOJO(extra_info);

        apiAccessGrantDAO.upsertAndRevokePrevious(grant);

        return new JwtService.TokenPairDto(refreshTokenDto, accessTokenDto);
    }

    /**
     * Lookup order: the active grant whose refresh jti is currentJti; failing that, the account's
     * active token grant with the latest issued_at; failing that, a new active token grant for the
     * account. Because reversed() flips the whole comparator, grants with a null issued_at sort
     * first. For example, with times t1 < t2 and one null, the order is null, t2, t1, and the
     * null-dated grant is chosen.
     */
    private Api_access_grant getLastestActiveRefresh(String currentJti, JwtDataDto refreshDto) {
        Api_access_grant grant = null;
        if (StringUtils.isNotBlank(currentJti)) {
            grant = this.apiAccessGrantDAO.findActiveByRefreshJti(currentJti, null);
        }

        if (grant == null) {
            List<Api_access_grant> grants = this.apiAccessGrantDAO.findByParams(refreshDto.getAccountId(), null, SroApiGrantTypeEnum.token, SroApiCredentialStatusEnum.active);
            if (CollectionUtils.isNotEmpty(grants)) {
                grants.sort(Comparator.comparing(Api_access_grant::getIssued_at, Comparator.nullsLast(Date::compareTo)).reversed());
                grant = grants.get(0);
            }
            if (grant == null) {
                grant = new Api_access_grant();
                grant.setAccount(refreshDto.getAccountId());
                grant.setType(SroApiGrantTypeEnum.token);
                grant.setStatus(SroApiCredentialStatusEnum.active);
            }
        }
        // In every branch the grant gets the new refresh jti, issue time and expiry, replacing
        // those of the previous refresh token.
        grant.setRefresh_jti(refreshDto.getRefreshJti());
        grant.setIssued_at(Date.from(refreshDto.getIssuedAt()));
        grant.setExpire_at(Date.from(refreshDto.getExpireAt()));
        return grant;
    }

    /**
     * Only the last refresh time in extra info is updated here. The first refresh time and the
     * access fields are left as they are, unlike in buildTokenPair.
     */
    private void storeRefreshToken(String currentJti, JwtDataDto refreshDto) {
        Api_access_grant grant = getLastestActiveRefresh(currentJti, refreshDto);

        ApiAccessGrantExtraInfo extra_info = grant._extraInfoAsPOJO();
        extra_info.setLastRefreshIssuedAt(Date.from(refreshDto.getIssuedAt()));
        grant._extraInfoAsPOJO(extra_info);

        this.apiAccessGrantDAO.upsertAndRevokePrevious(grant);
    }

    private void storeAccessToken(String jti, JwtDataDto accessDto) {
        // Looks up the grant by the refresh jti carried in the access dto, not by the jti on the
        // params, and passes no application filter.
        Api_access_grant grant = this.apiAccessGrantDAO.findActiveByRefreshJti(accessDto.getRefreshJti(), null);
        if (grant == null) {
            throw new JwtException("Cannot find the refresh token used to generate the access token.");
        }

        grant.setLast_access_jti(jti);
        ApiAccessGrantExtraInfo extra_info = grant._extraInfoAsPOJO();
        extra_info.setLastAccessIssuedAt(Date.from(accessDto.getIssuedAt()));
        grant._extraInfoAsPOJO(extra_info);

        // A partial update of just these two columns, so the grant's refresh jti, issue time and
        // expiry stay unchanged.
        this.apiAccessGrantDAO.update(grant.getId(), grant, Arrays.asList("last_access_jti", "extra_info"));
    }
}
