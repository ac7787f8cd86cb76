/*
 * Mutable parameter holder that the token flow handlers read from and write back into. Callers
 * chain the with* setters on a create() instance, then call build(). The handlers then fill in
 * dataDto, scopes and refresh_jti on the same object while they run, so a refresh-token step
 * leaves state that a later access-token step on that instance picks up.
 */
package com.veldeza.company.ws.api.tokens;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.veldeza.common.jwt.JwtDataDto;
import com.veldeza.common.jwt.JwtTokenUtil;
import com.veldeza.common.jwt.SroApiScopeListDeserializer;
import com.veldeza.common.jwt.SroApiScopeListSerializer;
import com.veldeza.common.jwt.enums.JwtAudienceTypeEnum;
import com.veldeza.common.sro_api.SroApiScope;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TokenBuildParams {
    
    private JwtTokenUtil jwtUtil;
    private JwtAudienceTypeEnum audience;
    private JwtDataDto dataDto;
    private Instant expiration;
    /**
     * Set by the flow handlers to the id claim of each newly built refresh token. The partner flow
     * also uses it with applicationId to find the active grant.
     */
    private String refresh_jti;
    /**
     * Jackson handles the scope list with its own serializer and deserializer pair, rather than
     * the default list mapping.
     */
    @JsonSerialize(using = SroApiScopeListSerializer.class)
    @JsonDeserialize(using = SroApiScopeListDeserializer.class)
    private List<SroApiScope> scopes;
    private String applicationId;
    private Long subjectId;


    /**
     * Returns an empty instance with every field null.
     */
    public static TokenBuildParams create() {
        return new TokenBuildParams();
    }

    public TokenBuildParams withJwtUtil(JwtTokenUtil jwtUtil) {
        this.jwtUtil = jwtUtil;
        return this;
    }

    public TokenBuildParams withAudience(JwtAudienceTypeEnum audience) {
        this.audience = audience;
        return this;
    }

    public TokenBuildParams withDataDto(JwtDataDto dataDto) {
        this.dataDto = dataDto;
        return this;
    }

    public TokenBuildParams withExpiration(Instant expiration) {
        this.expiration = expiration;
        return this;
    }

    public TokenBuildParams withRefreshJti(String refresh_jti) {
        this.refresh_jti = refresh_jti;
        return this;
    }

    public TokenBuildParams withScopes(List<SroApiScope> scopes) {
        this.scopes = scopes;
        return this;
    }

    public TokenBuildParams withApplicationId(String applicationId) {
        this.applicationId = applicationId;
        return this;
    }

    public TokenBuildParams withSubjectId(Long subjectId) {
        this.subjectId = subjectId;
        return this;
    }

    /**
     * Checks only jwtUtil, so every other field may still be null. Returns this same instance, not
     * a copy.
     */
    public TokenBuildParams build() {
        Objects.requireNonNull(jwtUtil, "jwtUtil is required");
        return this;
    }
}
