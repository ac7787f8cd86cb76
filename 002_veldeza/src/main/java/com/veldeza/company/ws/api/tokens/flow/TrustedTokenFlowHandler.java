/*
 * Base flow for audiences that get a single trusted token. It has no refresh token and no grant
 * bookkeeping. Subclasses supply the audience, which selects the trusted_token handler.
 */
package com.veldeza.company.ws.api.tokens.flow;

import com.veldeza.common.enums.SroApiTokenTypeEnum;
import com.veldeza.common.jwt.JwtDataDto;
import com.veldeza.common.sro_api.dto.SroApiTokenDto;
import com.veldeza.company.ws.api.tokens.TokenBuildParams;
import com.veldeza.company.ws.api.tokens.handler.IJwtTokenHandler;
import com.veldeza.company.ws.api.tokens.handler.JwtTokenHandlerFactory;
import com.veldeza.company.ws.api.utils.JwtService;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class TrustedTokenFlowHandler implements ITokenFlowHandler {

    @Autowired
    private JwtTokenHandlerFactory tokenHandlerFactory;

    @Override
    public SroApiTokenDto buildRefreshToken(TokenBuildParams params) {
        // Trusted flows issue no refresh token, so this always throws.
        throw new UnsupportedOperationException("Unimplemented method 'buildRefreshToken'");
    }

    @Override
    public SroApiTokenDto buildAccessToken(TokenBuildParams params) {
        // getAudience comes from the subclass, so each subclass gets the trusted_token handler
        // registered for its own audience.
        IJwtTokenHandler handler = tokenHandlerFactory.getHandler(SroApiTokenTypeEnum.trusted_token, getAudience());

        JwtDataDto dto = handler.buildDto(params);
        // The dto must be on the params before build, which reads it from there.
        params.setDataDto(dto);

        String token = handler.build(params);
        // Unlike the standard flow, nothing is stored about the token issued.
        return SroApiTokenDto.build(token, dto.getExpireAt(), SroApiTokenTypeEnum.trusted_token);       
    }

    @Override
    public JwtService.TokenPairDto buildTokenPair(TokenBuildParams params) {
        SroApiTokenDto accessTokenDto = buildAccessToken(params);
       // The refresh slot of the pair is always null here, so callers must cope with a pair that
       // has no refresh token.
       return new JwtService.TokenPairDto(null, accessTokenDto);
    }
}
