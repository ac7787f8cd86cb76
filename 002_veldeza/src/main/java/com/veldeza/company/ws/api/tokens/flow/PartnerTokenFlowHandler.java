/*
 * Issues partner-audience tokens and records refresh tokens as active access grants through
 * Api_access_grantDAO. The factory picks an IJwtTokenHandler for each token type and this
 * audience. Each build runs buildDto, puts that dto into params, then calls build on the same
 * params and reads the jti from the signed token. A refresh build upserts a new grant, an access
 * build stamps its jti onto the grant found by the dto's refresh jti, and a pair writes both in a
 * single upsert. When params carry no scopes, they are taken from the grant active for the
 * incoming refresh_jti.
 */
package com.veldeza.company.ws.api.tokens.flow;

import com.veldeza.common.enums.SroApiTokenTypeEnum;
import com.veldeza.common.jwt.JwtDataDto;
import com.veldeza.common.jwt.JwtTokenUtil;
import com.veldeza.common.jwt.enums.JwtAudienceTypeEnum;
import com.veldeza.common.model.db.master.Api_access_grant;
import com.veldeza.common.model.json.ApiAccessGrantExtraInfo;
import com.veldeza.common.sro_api.SroApiScope;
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
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PartnerTokenFlowHandler implements ITokenFlowHandler {
    
    @Autowired
    private Api_access_grantDAO apiAccessGrantDAO;
    @Autowired
    private JwtTokenHandlerFactory tokenHandlerFactory;

    @Override
    public JwtAudienceTypeEnum getAudience() {
        return JwtAudienceTypeEnum.partner;
    }

    @Override
    public SroApiTokenDto buildRefreshToken(TokenBuildParams params) {
        
        JwtTokenUtil jwtUtil = params.getJwtUtil();
        // No scopes from the caller means they are copied from the active grant for the current
        // refresh_jti and application. applicationId must parse as a long, or Long.parseLong
        // throws NumberFormatException.
        if(params.getScopes() == null) {
            Api_access_grant old_grant = apiAccessGrantDAO.findActiveByRefreshJti(params.getRefresh_jti(), Long.parseLong(params.getApplicationId()));
            params.setScopes(old_grant._extraInfoAsPOJO().getScopes());
        }        
        IJwtTokenHandler handler = tokenHandlerFactory.getHandler(SroApiTokenTypeEnum.refresh_token, getAudience());
        JwtDataDto dto = handler.buildDto(params);
        // The dto goes into params before build is called, so build, which receives the same
        // params, sees the values buildDto produced.
        params.setDataDto(dto);
        String refreshToken = handler.build(params);
        // The token is validated to read its id claim. Storing that jti in params lets a later
        // access build on these params refer to this new refresh token.
        Claims refreshClaims = jwtUtil.validateToken(refreshToken);
        params.setRefresh_jti(refreshClaims.getId());

        storeRefreshToken(dto, params.getScopes());

        return SroApiTokenDto.build(refreshToken, dto.getExpireAt(), SroApiTokenTypeEnum.refresh_token);
    }

    @Override
    public SroApiTokenDto buildAccessToken(TokenBuildParams params) {
        
        JwtTokenUtil jwtUtil = params.getJwtUtil();

        IJwtTokenHandler handler = tokenHandlerFactory.getHandler(SroApiTokenTypeEnum.access_token, getAudience());
        JwtDataDto dto = handler.buildDto(params);
        params.setDataDto(dto);
        String token = handler.build(params);
        // Claims are parsed only to get the access token's jti, which is recorded on the grant.
        Claims claims = jwtUtil.parseClaims(token);

        storeAccessToken(claims.getId(), dto);

        return SroApiTokenDto.build(token, dto.getExpireAt(), SroApiTokenTypeEnum.access_token);
    }

    @Override
    public JwtService.TokenPairDto buildTokenPair(TokenBuildParams params) {

        JwtTokenUtil jwtUtil = params.getJwtUtil();

        // Same scope fallback as buildRefreshToken: scopes are loaded from the grant active for
        // the incoming refresh_jti.
        if(params.getScopes() == null) {
            Api_access_grant old_grant = apiAccessGrantDAO.findActiveByRefreshJti(params.getRefresh_jti(), Long.parseLong(params.getApplicationId()));
            params.setScopes(old_grant._extraInfoAsPOJO().getScopes());
        }

        IJwtTokenHandler handler = tokenHandlerFactory.getHandler(SroApiTokenTypeEnum.refresh_token, getAudience());
        JwtDataDto refreshDto = handler.buildDto(params);
        params.setDataDto(refreshDto);
        String refreshToken = handler.build(params);
        Claims refreshClaims = jwtUtil.validateToken(refreshToken);
        params.setRefresh_jti(refreshClaims.getId());
        SroApiTokenDto refreshTokenDto = SroApiTokenDto.build(refreshToken,refreshDto.getExpireAt(), SroApiTokenTypeEnum.refresh_token);

        // The access token is built only after refresh_jti has been updated, so its dto is derived
        // from params that already name the new refresh token.
        handler = tokenHandlerFactory.getHandler(SroApiTokenTypeEnum.access_token, getAudience());
        JwtDataDto accessDto = handler.buildDto(params);
        params.setDataDto(accessDto);
        String accessToken = handler.build(params);
        Claims accessClaims = jwtUtil.parseClaims(accessToken);
        SroApiTokenDto accessTokenDto = SroApiTokenDto.build(accessToken, accessDto.getExpireAt(), SroApiTokenTypeEnum.access_token);

        // One grant carries both the refresh data and the access jti and timestamp. The pair
        // therefore costs one DAO write, where separate refresh and access builds cost an upsert
        // plus an update.
        Api_access_grant grant = new Api_access_grant();
        grant.setCompany(refreshDto.getCompanyId());
        grant.setRefresh_jti(refreshDto.getRefreshJti());
        grant.setType(SroApiGrantTypeEnum.token);
        grant.setStatus(SroApiCredentialStatusEnum.active);
        grant.setApi_credential(Long.parseLong(refreshDto.getApplicationId()));
        grant.setIssued_at(Date.from(refreshDto.getIssuedAt()));
        grant.setExpire_at(Date.from(refreshDto.getExpireAt()));
        grant.setLast_access_jti(accessClaims.getId());
        ApiAccessGrantExtraInfo extra_info = new ApiAccessGrantExtraInfo();
        extra_info.setScopes(params.getScopes());
        extra_info.setLastAccessIssuedAt(Date.from(accessDto.getIssuedAt()));
        grant._extraInfoAsPOJO(extra_info);
        apiAccessGrantDAO.upsertAndRevokePrevious(grant);

        return new JwtService.TokenPairDto(refreshTokenDto, accessTokenDto);
    }

    /**
     * Builds a fresh active grant of type token from the refresh dto, with scopes in extra_info.
     * last_access_jti stays unset until storeAccessToken runs.
     */
    private void storeRefreshToken(JwtDataDto refreshDto, List<SroApiScope> scopes) {
        Api_access_grant grant = new Api_access_grant();
        grant.setCompany(refreshDto.getCompanyId());
        grant.setRefresh_jti(refreshDto.getRefreshJti());
        grant.setType(SroApiGrantTypeEnum.token);
        grant.setStatus(SroApiCredentialStatusEnum.active);
        grant.setApi_credential(Long.parseLong(refreshDto.getApplicationId()));
        grant.setIssued_at(Date.from(refreshDto.getIssuedAt()));
        grant.setExpire_at(Date.from(refreshDto.getExpireAt()));
        ApiAccessGrantExtraInfo extra_info = new ApiAccessGrantExtraInfo();
        extra_info.setScopes(scopes);
        grant._extraInfoAsPOJO(extra_info);
        apiAccessGrantDAO.upsertAndRevokePrevious(grant);
    }

    /**
     * Finds the grant through the dto's refresh jti and application id. If none is found it throws
     * JwtException after the access token has already been signed. Only last_access_jti and
     * extra_info are updated. extra_info is read from the existing grant and changed in place, so
     * the stored scopes are kept.
     */
    private void storeAccessToken(String jti, JwtDataDto accessDto) {
        Api_access_grant grant = apiAccessGrantDAO.findActiveByRefreshJti(accessDto.getRefreshJti(), Long.parseLong(accessDto.getApplicationId()));
        if(grant == null) {
            throw new JwtException("Cannot find the refresh token used to generate the access token.");
        }
        grant.setLast_access_jti(jti);
        ApiAccessGrantExtraInfo extra_info = grant._extraInfoAsPOJO();
        extra_info.setLastAccessIssuedAt(Date.from(accessDto.getIssuedAt()));
        grant._extraInfoAsPOJO(extra_info);
        apiAccessGrantDAO.update(grant.getId(), grant, Arrays.asList("last_access_jti", "extra_info"));
    }

}
