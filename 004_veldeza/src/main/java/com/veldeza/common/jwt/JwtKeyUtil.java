package com.veldeza.common.jwt;

import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKey;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class for handling JWT Secret Keys, specifically for reading them
 * from the environment or property files and enforcing length requirements.
 */
public class JwtKeyUtil {

    private static final String ENV_SECRET = "JWT_SECRET";

    private String jwtSecret;

    public JwtKeyUtil(String jwtSecret) {
        this.jwtSecret = jwtSecret;
    }

    /**
     * Retrieves the JWT secret key, prioritizing the environment variable over property.
     *
     * @return The SecretKey instance suitable for HS256.
     * @throws IllegalStateException if the key is missing or too short.
     */
    public SecretKey getSecretKey() {
        // The environment variable always wins over the constructor value whenever it is
        // non-blank, so a property-file secret is ignored if JWT_SECRET is set.
        String rawKey = System.getenv(ENV_SECRET);

        if (StringUtils.isBlank(rawKey)) {
            rawKey = jwtSecret;
        }

        // Blank means null, empty or whitespace-only, so a secret of spaces is rejected here
        // rather than producing a weak key.
        if (StringUtils.isBlank(rawKey)) {
            throw new IllegalStateException(
                    "JWT secret key must be configured in properties (jwt.secret) or environment variable " + ENV_SECRET);
        }

        // Convert the raw string key to a byte array
        byte[] keyBytes = rawKey.getBytes(StandardCharsets.UTF_8);

        // Ensure the key is at least 256 bits (32 bytes) for HS256
        if (keyBytes.length < 32) {
            // The length is counted in UTF-8 bytes, not characters, so 16 two-byte characters give
            // 32 bytes and pass.
            throw new IllegalStateException("JWT secret key must be at least 256 bits (32 bytes). Current length: " + keyBytes.length);
        }

        // Generate the secret key using the jjwt library's utility
        try {
            return Keys.hmacShaKeyFor(keyBytes);
        } catch (IllegalArgumentException e) {
            // Re-throw a more descriptive exception if the key is somehow still invalid (unlikely with the length check)
            throw new IllegalStateException("JWT secret key is not a valid Base64 encoded string", e);
        }
    }
}
