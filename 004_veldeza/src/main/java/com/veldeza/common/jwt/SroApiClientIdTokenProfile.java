package com.veldeza.common.jwt;

import com.veldeza.common.enums.SroApiTokenTypeEnum;
import com.veldeza.common.jwt.enums.JwtAudienceTypeEnum;
import com.veldeza.common.sro_api.enums.SroApiGrantTypeEnum;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SroApiClientIdTokenProfile {

    // Token profiles keyed by client ID
    private final Map<String, TokenProfile> profiles = new HashMap<>();

    private final TokenProfile defaultProfile;

    /**
     * Bundles what a client may request: its grant types, the token type issued and that token's
     * audience.
     */
    public record TokenProfile(Set<SroApiGrantTypeEnum> grants,
                               SroApiTokenTypeEnum tokenType,
                               JwtAudienceTypeEnum audience) {
    }

    /**
     * Constructor to initialize known client profiles.
     */
    public SroApiClientIdTokenProfile(Map<String, TokenProfile> initialProfiles, TokenProfile defaultProfile) {
        // A null map yields only the default profile for every client ID.
        if (initialProfiles != null) {
            profiles.putAll(initialProfiles);
        }
        this.defaultProfile = defaultProfile;
    }

    /**
     * Retrieves the profile for a given client ID, returning the default profile if not found.
     */
    public TokenProfile getProfile(String clientId) {
        // Unknown client IDs get defaultProfile, which may be null if none was supplied.
        return profiles.getOrDefault(clientId, defaultProfile);
    }

    /**
     * Registers a new profile dynamically.
     */
    public void register(String clientId, TokenProfile profile) {
        // Plain HashMap: register is not synchronized with getProfile, and re-registering an ID
        // replaces its profile.
        profiles.put(clientId, profile);
    }


}
