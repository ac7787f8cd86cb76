package com.veldeza.common.jwt;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.veldeza.common.enums.SroApiTokenTypeEnum;
import com.veldeza.common.jwt.enums.JwtAudienceTypeEnum;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.IAccount;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.crypto.SecretKey;

/**
 * A utility class for handling JSON Web Tokens (JWTs).
 * This class uses the jjwt library for parsing, signing, and validating tokens.
 * It is not a Spring component and can be instantiated with a secret key.
 */
public class JwtTokenUtil {

    private final SecretKey secretKey;
    private final String issuer;

    /**
     * Java time types are written as ISO-8601 strings rather than numbers. The issued_at and
     * expire_at claims therefore differ in format from the numeric iat and exp claims.
     */
    private final ObjectMapper om = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    // SecureRandom for generating cryptographically strong random bytes
    private static final SecureRandom secureRandom = new SecureRandom();
    // Base64 Encoder for compact, URL-safe encoding of the random bytes
    private static final Base64.Encoder base64UrlEncoder = Base64.getUrlEncoder().withoutPadding();

    /**
     * Constructs a JwtTokenUtil with a provided Secret Key and Issuer.
     *
     * @param secretKey The SecretKey used for signing and parsing JWTs.
     * @param issuer    The expected issuer (iss claim) of the tokens.
     */
    public JwtTokenUtil(SecretKey secretKey, String issuer) {
        this.secretKey = secretKey;
        this.issuer = issuer;
    }

    /**
     * Builds a JwtDataDto object from an IAccount.
     *
     * @param account The account from which to extract the data.
     * @return A JwtDataDto containing the account and company IDs.
     */
    public JwtDataDto buildJwtDataDto(IAccount account) {
        var dataDto = new JwtDataDto();
        dataDto.setAccountId(account.getId());
        dataDto.setCompanyId(account.getCompany());
        return dataDto;
    }

    /**
     * Builds a JwtDataDto object from a Company.
     *
     * @param company The company from which to extract the data.
     * @return A JwtDataDto containing the company ID.
     */
    public JwtDataDto buildJwtDataDto(Company company) {
        var dataDto = new JwtDataDto();
        dataDto.setCompanyId(company.getId());
        return dataDto;
    }

    /**
     * Generates a new JWT token with the specified parameters.
     *
     * @param tokenType        The type of token to generate.
     * @param audience         The intended audience for the token.
     * @param data             The data to be embedded in the token's claims.
     * @param customExpiration An optional custom expiration time. If null, the token type's default is used.
     * @return The compact, signed JWT string.
     */
    public String buildToken(SroApiTokenTypeEnum tokenType, JwtAudienceTypeEnum audience, JwtDataDto data, Instant customExpiration) {
        // The token is backed by two copies of each timestamp. iat and exp go through Date and
        // lose sub-millisecond precision, while issued_at and expire_at keep the full Instant.
        Instant now = Instant.now().truncatedTo(ChronoUnit.NANOS);
        Instant expiry = customExpiration != null ? customExpiration : now.plusSeconds(tokenType.getExpiresIn());

        // Generate a unique JWT ID (jti) for this token.
        String jti = UUID.randomUUID().toString();
        // Only refresh tokens record their own jti in the data. The same DTO is mutated in place,
        // so a caller reusing it for another token type carries the old refresh_jti along.
        if (Objects.equals(SroApiTokenTypeEnum.refresh_token, tokenType)) {
            data.setRefreshJti(jti);
        }

        // Set standard and custom claims
        data.setIssuedAt(now);
        data.setExpireAt(expiry);
        data.setTokenName(tokenType.getName());
        data.setAudience(audience);


        // Partner tokens use the company ID as subject when one is set. Every other case uses the
        // account ID, which becomes the string "null" if absent. audience must be non-null or this
        // throws.
        String subject = data.getCompanyId() != null && audience.equals(JwtAudienceTypeEnum.partner) ?
                String.valueOf(data.getCompanyId()) :
                String.valueOf(data.getAccountId());

        // The DTO claims are added last, so a DTO key equal to a registered claim name would
        // override the value set above.
        JwtBuilder builder = Jwts.builder()
                .issuer(issuer) // iss
                .subject(subject)
                .audience().add(audience.getAudience()).and()
                .issuedAt(Date.from(now)) // iat
                .expiration(Date.from(expiry)) // exp
                .id(jti) // jti
                .claims(convertDtoToClaims(data));

        // Sign the token with our secret key and return the compact representation
        return builder.signWith(secretKey, Jwts.SIG.HS256)
                .compact();
    }

    /**
     * Converts the JwtDataDto object to a Map format suitable for JWT claims.
     * Ensures all complex objects and types within the DTO are correctly serialized.
     *
     * @param dto The DTO to convert.
     * @return A Map representing the JWT claims.
     */
    private Map<String, Object> convertDtoToClaims(JwtDataDto dto) {
        // Convert the DTO to a Map for the JWT claims structure, ensuring all types are encoded.
        return om.convertValue(dto, new TypeReference<>() {
        });
    }

    public JwtDataDto convertClaimsToDto(Claims claims) {
        return om.convertValue(claims, JwtDataDto.class);
    }

    /**
     * Parses a JWT token and returns its claims.
     *
     * @param token The JWT string to parse.
     * @return The claims of the token.
     * @throws JwtException if the token is invalid, expired, or signature is incorrect.
     */
    public Claims parseClaims(String token) throws JwtException {
        // Signature, expiry and issuer are checked here, but audience is not. validateToken adds
        // that check.
        Jws<Claims> jws = Jwts.parser()
                .requireIssuer(issuer) // Ensures the 'iss' claim matches the expected issuer.
                .verifyWith(secretKey) // Verifies the signature with the provided key.
                .build()
                .parseSignedClaims(token); // Parses the token after validation.
        return jws.getPayload(); // Returns the claims from the parsed token.
    }

    /**
     * Parses the token and returns the data from the claims.
     *
     * @param token The JWT string to parse.
     * @return The JWT data object.
     * @throws JwtException if the token is invalid, expired, or signature is incorrect.
     */
    public JwtDataDto parseData(String token) {
        // This goes through validateToken rather than parseClaims, so audience and token-name
        // checks apply.
        Claims claims = this.validateToken(token);

        return om.convertValue(claims, JwtDataDto.class);
    }

    /**
     * Validates a JWT token. If the token is valid, it returns the claims.
     *
     * @param token The JWT string to validate.
     * @return The claims of the validated token.
     * @throws JwtException if the token is invalid, expired, or signature is incorrect.
     */
    public Claims validateToken(String token) throws JwtException {
        try {
            Claims claims = parseClaims(token);
            // Relies on the snake-case claim name produced by JwtDataDto's naming strategy.
            String tokenNameClaim = claims.get("token_name", String.class);
            if (tokenNameClaim == null) {
                throw new JwtException("Missing token name");
            }

            SroApiTokenTypeEnum tokenTypeEnum = SroApiTokenTypeEnum.fromName(tokenNameClaim);

            List<String> allowedAudiences = tokenTypeEnum.getAllowedAudiences().stream()
                    .map(JwtAudienceTypeEnum::getAudience)
                    .toList();
            // If the token carries no aud claim, this may be empty or null depending on the
            // library. An empty set passes allMatch trivially.
            Set<String> audienceList = claims.getAudience();

            // check if all tokens' audience is allowed
            if (!audienceList
                    .stream().allMatch(allowedAudiences::contains)) {
                throw new JwtException("Audience not allowed for token type " + tokenTypeEnum.getName());
            }
            return claims;
        } catch (ExpiredJwtException e) {
            // Expiry is rewrapped as a plain JwtException, so callers cannot catch
            // ExpiredJwtException separately.
            throw new JwtException("Token expired: " + e.getMessage(), e);
        }
    }

    /**
     * Generates a cryptographically secure, URL-safe authorization code (Base64Url-encoded random bytes).
     *
     * @param byteLength The number of random bytes to generate.
     * @return A secure, random string suitable for use as an OAuth authorization code.
     */
    public String buildAuthorizationCode(int byteLength) {
        // 1. Create a byte array to hold the random data
        byte[] randomBytes = new byte[byteLength];

        // 2. Fill the array with cryptographically strong random bytes
        // This is the core step providing the security (unpredictability).
        secureRandom.nextBytes(randomBytes);

        // 3. Base64Url encode the random bytes. This converts binary data into a
        // compact, URL-friendly string format without padding characters ('=').
        return base64UrlEncoder.encodeToString(randomBytes);
    }

    public static void main(String[] args) {
        // Example usage
        JwtKeyUtil jwtKeyUtil = new JwtKeyUtil("my_secret_key_which_is_at_least_256_bits_long");
        JwtTokenUtil jwtUtil = new JwtTokenUtil(jwtKeyUtil.getSecretKey(), "my_issuer");
        // 32 random bytes encode to 43 URL-safe characters without padding.
        String authCode = jwtUtil.buildAuthorizationCode(32);
        System.out.println("Generated Authorization Code: " + authCode);
    }


}
