/*
 * Carries a token's claim data as a mutable bean that Jackson maps to a claims map and back.
 * Property names are snake_case, null or empty values are left out, and unknown keys such as the
 * standard iss or sub are ignored when reading. Scopes travel as one comma-joined string through
 * the custom serializer and deserializer.
 */
package com.veldeza.common.jwt;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.veldeza.common.jwt.enums.JwtAudienceTypeEnum;
import com.veldeza.common.sro_api.SroApiScope;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class JwtDataDto {
    @Getter
    @Setter
    Long accountId;
    @Getter
    @Setter
    Long companyId;
    @Getter
    @Setter
    String applicationId;
    @Getter
    @Setter
    String ipAddress;
    @Getter
    @Setter
    String tokenName;
    @Getter
    @Setter
    JwtAudienceTypeEnum audience;
    @Getter
    @Setter
    Instant expireAt;
    @Getter
    @Setter
    Instant issuedAt;
    @Getter
    @Setter
    String refreshJti;

    /**
     * Starts as an empty list so a new instance never holds null here; the serializer writes an
     * empty list as JSON null.
     */
    @Getter
    @Setter
    @JsonSerialize(using = SroApiScopeListSerializer.class)
    @JsonDeserialize(using = SroApiScopeListDeserializer.class)
    List<SroApiScope> scopes = new ArrayList<>();

    @Getter
    @Setter
    Map<String, Object> additionalData;
}
