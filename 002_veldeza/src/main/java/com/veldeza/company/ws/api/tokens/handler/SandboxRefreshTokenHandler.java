/*
 * Reuses StandardRefreshTokenHandler for the sandbox audience. Its validate is overridden to be
 * empty, so sandbox refresh tokens pass this step without any grant lookup.
 */
package com.veldeza.company.ws.api.tokens.handler;

import com.veldeza.common.jwt.enums.JwtAudienceTypeEnum;

import io.jsonwebtoken.Claims;

import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class SandboxRefreshTokenHandler extends StandardRefreshTokenHandler {

    @Override
    public Set<JwtAudienceTypeEnum> getAudiences() {
        return Set.of(JwtAudienceTypeEnum.sandbox);
    }

    @Override
    public void validate(Claims claims) {
    }
}
