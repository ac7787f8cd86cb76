/*
 * Picks the authentication handler for a token profile from every ISroApiAuthHandler bean Spring
 * injects. When no handler claims the profile, it falls back to the password handler.
 */
package com.veldeza.company.ws.api.auth;

import com.veldeza.common.jwt.SroApiClientIdTokenProfile;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SroApiAuthHandlerRegistry {

    private final List<ISroApiAuthHandler> handlers;
    private final ISroApiAuthHandler defaultHandler;

    @Autowired
    public SroApiAuthHandlerRegistry(List<ISroApiAuthHandler> handlers,
                                     SroApiAuthHandlerPassword defaultHandler) {
        this.handlers = handlers;
        this.defaultHandler = defaultHandler;
    }

    /**
     * The first handler in list order whose supports returns true wins. ClientCredentials,
     * Password, RCS, Sandbox and System each require a different audience, so at most one of them
     * matches a non-null profile. A null profile matches only Password.
     */
    public ISroApiAuthHandler resolve(SroApiClientIdTokenProfile.TokenProfile profile) {
        return handlers.stream()
                .filter(h -> h.supports(profile))
                .findFirst()
                .orElse(defaultHandler);
    }

    public static void main(String[] args) {
        String uuid = UUID.randomUUID().toString();
        System.out.println("Generated UUID: " + uuid);
    }
}
