/*
 * Contract for a builder and validator of one token type, registered for a set of audiences.
 * JwtTokenHandlerFactory registers each implementation under every type and audience pair. The
 * flows call buildDto, put the result on the params, and then call build.
 */
package com.veldeza.company.ws.api.tokens.handler;

import com.veldeza.common.enums.SroApiTokenTypeEnum;
import com.veldeza.common.jwt.JwtDataDto;
import com.veldeza.common.jwt.enums.JwtAudienceTypeEnum;
import com.veldeza.company.ws.api.tokens.TokenBuildParams;

import io.jsonwebtoken.Claims;

import java.util.Set;

public interface IJwtTokenHandler {

    SroApiTokenTypeEnum getType();
    Set<JwtAudienceTypeEnum> getAudiences();

    String build(TokenBuildParams params);

    void validate(Claims claims);

    JwtDataDto buildDto(TokenBuildParams params);
}
