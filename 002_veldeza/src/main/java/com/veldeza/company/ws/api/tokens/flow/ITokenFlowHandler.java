/*
 * Audience-specific token issuance: each implementation reports its audience and builds a refresh
 * token, an access token, or both, from one shared TokenBuildParams.
 */
package com.veldeza.company.ws.api.tokens.flow;

import com.veldeza.common.jwt.enums.JwtAudienceTypeEnum;
import com.veldeza.common.sro_api.dto.SroApiTokenDto;
import com.veldeza.company.ws.api.tokens.TokenBuildParams;
import com.veldeza.company.ws.api.utils.JwtService;

public interface ITokenFlowHandler {

    JwtAudienceTypeEnum getAudience();

    SroApiTokenDto buildRefreshToken(TokenBuildParams tokenBuildParams);

    SroApiTokenDto buildAccessToken(TokenBuildParams tokenBuildParams);

    JwtService.TokenPairDto buildTokenPair(TokenBuildParams tokenBuildParams);

}
