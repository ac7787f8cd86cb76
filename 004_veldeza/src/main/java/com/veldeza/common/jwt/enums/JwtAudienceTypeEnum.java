/*
 * Maps each JWT audience string to one enum constant, and looks a constant up from its audience
 * string.
 */
package com.veldeza.common.jwt.enums;

import java.util.stream.Stream;

public enum JwtAudienceTypeEnum {
    api_client("sro_api"),
    system("sro_system_api_rest"),
    rcs("rcs_api_rest"),
    partner("partner_api_rest"),
    sandbox("sandbox");

    private final String audience;
    JwtAudienceTypeEnum(String audience) {
        this.audience = audience;
    }

    public String getAudience() {
        return audience;
    }

    /**
     * Scans the constants in declaration order and returns the first whose audience equals the
     * input exactly (case-sensitive), or null when none matches, including for a null input.
     */
    public static JwtAudienceTypeEnum fromString(String audience) {
        return Stream.of(JwtAudienceTypeEnum.values())
                .filter(a -> a.audience.equals(audience))
                .findFirst()
                .orElse(null);
    }
}
