/*
 * Picks the token flow handler for a JWT audience. Spring injects every ITokenFlowHandler bean,
 * and each is indexed under the audience it reports. Lookups work either from parsed claims or
 * from an audience value.
 */
package com.veldeza.company.ws.api.tokens.flow;

import com.veldeza.common.jwt.enums.JwtAudienceTypeEnum;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TokenFlowHandlerFactory {

    private final Map<JwtAudienceTypeEnum, ITokenFlowHandler> handlers = new HashMap<>();

    @Autowired
    public TokenFlowHandlerFactory(List<ITokenFlowHandler> handlerList) {
        // If two handlers report the same audience, the one later in the list replaces the earlier
        // one.
        handlerList.forEach(h -> handlers.put(h.getAudience(), h));
    }

    public ITokenFlowHandler getHandler(Claims claims) {
        // Only the first audience in the claim is used. An empty audience set raises "Missing
        // audience".
        JwtAudienceTypeEnum audience = claims.getAudience().stream().map(JwtAudienceTypeEnum::fromString).findFirst().orElseThrow(() -> new JwtException("Missing audience"));

        return getHandler(audience);
    }

    public ITokenFlowHandler getHandler(JwtAudienceTypeEnum audience) {
        // An audience with no registered handler raises JwtException instead of returning null.
        if (!handlers.containsKey(audience)) {
            throw new JwtException("token flow not supported: "+ audience.name());
        }

        return handlers.get(audience);
    }
}
