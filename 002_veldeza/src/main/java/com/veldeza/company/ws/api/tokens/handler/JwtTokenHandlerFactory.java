/*
 * Maps each token type and audience pair to the IJwtTokenHandler that serves it. All handler beans
 * are injected and indexed once at construction. Lookups come either from claims or from explicit
 * values.
 */
package com.veldeza.company.ws.api.tokens.handler;

import com.veldeza.common.enums.SroApiTokenTypeEnum;
import com.veldeza.common.jwt.enums.JwtAudienceTypeEnum;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JwtTokenHandlerFactory {

    private final Map<String, IJwtTokenHandler> handlers = new HashMap<>();

    @Autowired
    public JwtTokenHandlerFactory(List<IJwtTokenHandler> handlerList) {
        // A handler is registered once for each audience it reports. A later handler reporting the
        // same type and audience replaces the earlier one.
        handlerList.forEach(h -> {
            h.getAudiences().forEach(aud -> {
                String key = buildKey(h.getType(), aud);
                handlers.put(key, h);
            });
        });
    }

    private String buildKey(SroApiTokenTypeEnum type, JwtAudienceTypeEnum audience) {
        // For example, a refresh_token handler for the partner audience is stored under
        // "refresh_token:partner".
        return type.name()+":"+ audience.name();
    }

    public IJwtTokenHandler getHandler(Claims claims) {
        // The token type comes from the custom "token_name" claim, not from the token's standard
        // fields.
        SroApiTokenTypeEnum tokenType = SroApiTokenTypeEnum.fromName(claims.get("token_name", String.class));
        JwtAudienceTypeEnum audience = claims.getAudience().stream().map(JwtAudienceTypeEnum::fromString).findFirst().orElseThrow(() -> new JwtException("Missing audience"));

        return getHandler(tokenType, audience);
    }

    public IJwtTokenHandler getHandler(SroApiTokenTypeEnum type, JwtAudienceTypeEnum audience) {
        // Returns null when no handler is registered for the pair, rather than throwing.
        return handlers.get(buildKey(type, audience));
    }
}
