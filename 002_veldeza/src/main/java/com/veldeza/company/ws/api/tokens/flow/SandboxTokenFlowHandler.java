/*
 * Issues sandbox-audience tokens through the same handler sequence as the other flows: buildDto,
 * then store the dto in params, then build, then parse the signed token. Nothing is written to
 * storage and no scopes are looked up, so params.scopes stays as the caller set it. A refresh
 * build records the new token's jti in params, so an access build that follows on the same params
 * can refer to it.
 */
package com.veldeza.company.ws.api.tokens.flow;

import com.veldeza.common.enums.SroApiTokenTypeEnum;
import com.veldeza.common.jwt.JwtDataDto;
import com.veldeza.common.jwt.JwtTokenUtil;
import com.veldeza.common.jwt.enums.JwtAudienceTypeEnum;
import com.veldeza.common.sro_api.dto.SroApiTokenDto;
import com.veldeza.company.ws.api.tokens.TokenBuildParams;
import com.veldeza.company.ws.api.tokens.handler.IJwtTokenHandler;
import com.veldeza.company.ws.api.tokens.handler.JwtTokenHandlerFactory;
import com.veldeza.company.ws.api.utils.JwtService;

import io.jsonwebtoken.Claims;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SandboxTokenFlowHandler implements ITokenFlowHandler {

    @Autowired
    private JwtTokenHandlerFactory tokenHandlerFactory;

    @Override
    public JwtAudienceTypeEnum getAudience() {
        return JwtAudienceTypeEnum.sandbox;
    }

    @Override
    public SroApiTokenDto buildRefreshToken(TokenBuildParams params) {

        params.getRefresh_jti();

        JwtTokenUtil jwtUtil = params.getJwtUtil();

        IJwtTokenHandler handler = tokenHandlerFactory.getHandler(SroApiTokenTypeEnum.refresh_token, getAudience());
        JwtDataDto refreshDto = handler.buildDto(params);
        params.setDataDto(refreshDto);
        String refreshToken = handler.build(params);
        // Validation yields the refresh token's id claim, which becomes params.refresh_jti.
        Claims refreshClaims = jwtUtil.validateToken(refreshToken);
        params.setRefresh_jti(refreshClaims.getId());

        return SroApiTokenDto.build(refreshToken, refreshDto.getExpireAt(), SroApiTokenTypeEnum.refresh_token);
    }

    @Override
    public SroApiTokenDto buildAccessToken(TokenBuildParams params) {

        JwtTokenUtil jwtUtil = params.getJwtUtil();

        IJwtTokenHandler handler = tokenHandlerFactory.getHandler(SroApiTokenTypeEnum.access_token, getAudience());
        JwtDataDto accessDto = handler.buildDto(params);
        params.setDataDto(accessDto);
        String newAccessToken = handler.build(params);
        // The parsed claims are discarded. Any exception parseClaims throws still aborts the call
        // before a dto is returned.
        jwtUtil.parseClaims(newAccessToken);

        return SroApiTokenDto.build(newAccessToken, accessDto.getExpireAt(), SroApiTokenTypeEnum.access_token);
    }

    @Override
    public JwtService.TokenPairDto buildTokenPair(TokenBuildParams params) {

        JwtTokenUtil jwtUtil = params.getJwtUtil();

        IJwtTokenHandler handler = tokenHandlerFactory.getHandler(SroApiTokenTypeEnum.refresh_token, getAudience());
        JwtDataDto refreshDto = handler.buildDto(params);
        params.setDataDto(refreshDto);
        String refreshToken = handler.build(params);
        Claims refreshClaims = jwtUtil.validateToken(refreshToken);
        params.setRefresh_jti(refreshClaims.getId());
        SroApiTokenDto refreshTokenDto = SroApiTokenDto.build(refreshToken,refreshDto.getExpireAt(), SroApiTokenTypeEnum.refresh_token);

        // Built after refresh_jti is set to the new refresh token's id, so the access dto derives
        // from params naming that token.
        handler = tokenHandlerFactory.getHandler(SroApiTokenTypeEnum.access_token, getAudience());
        JwtDataDto accessDto = handler.buildDto(params);
        params.setDataDto(accessDto);
        String newAccessToken = handler.build(params);
        jwtUtil.parseClaims(newAccessToken);
        SroApiTokenDto accessTokenDto = SroApiTokenDto.build(newAccessToken, accessDto.getExpireAt(), SroApiTokenTypeEnum.access_token);

        // Returns the refresh token first, then the access token, matching the TokenPairDto
        // constructor order.
        return new JwtService.TokenPairDto(refreshTokenDto, accessTokenDto);
    }
}
