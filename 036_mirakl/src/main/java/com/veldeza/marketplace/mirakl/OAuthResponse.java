/*
 * Holds a Mirakl OAuth token answer for Jackson: ANY field visibility lets it fill the private
 * fields without setters, and the snake_case strategy reads expireIn from "expire_in".
 * withExpireDate turns the relative lifetime into an absolute LocalDateTime and returns a new
 * instance that carries it, leaving the original unchanged.
 */
package com.veldeza.marketplace.mirakl;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import java.time.LocalDateTime;

/**
 * Token answer of the Mirakl OAuth server (snake_case JSON), also kept in the credential's extra_info.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class OAuthResponse {

    private String tokenType;
    private String accessToken;
    private String refreshToken;
    private long expireIn;           // seconds the access token is valid; 0 means "don't expire"
    private String shopName;
    private String resourceOwner;
    private String marketplaceUrl;
    /**
     * Written and read as a LocalDateTime string through the JSR-310 serializer and deserializer;
     * it stays null in an object built by the no-argument constructor unless the JSON carries it.
     */
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonSerialize(using= LocalDateTimeSerializer.class)
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    private LocalDateTime _expireDateTime;

    /**
     * Jackson uses this constructor to create the object before it fills the fields.
     */
    public OAuthResponse() {
    }

    public OAuthResponse(String tokenType, String accessToken, String refreshToken, long expireIn, String shopName, String resourceOwner, String marketplaceUrl, LocalDateTime _expireDateTime) {
        this();
        this.tokenType = tokenType;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expireIn = expireIn;
        this.shopName = shopName;
        this.resourceOwner = resourceOwner;
        this.marketplaceUrl = marketplaceUrl;
        this._expireDateTime = _expireDateTime;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpireIn() {
        return expireIn;
    }

    public String getShopName() {
        return shopName;
    }

    public String getResourceOwner() {
        return resourceOwner;
    }

    public String getMarketplaceUrl() {
        return marketplaceUrl;
    }

    public LocalDateTime get_expireDateTime() {
        return _expireDateTime;
    }

    /**
     * Returns a copy with the absolute expiry computed from expireIn; 0 gives a date 999 years ahead.
     */
    public OAuthResponse withExpireDate() {
        // The expiry is counted from the moment this method runs, on the system clock in its
        // default zone, not from when the token was issued: expireIn 3600 at 12:00 gives 13:00.
        LocalDateTime expireDateTime;
        if (expireIn == 0) {
            expireDateTime = LocalDateTime.now().plusYears(999);
        } else {
            expireDateTime = LocalDateTime.now().plusSeconds(expireIn);
        }
        // Every other field is copied into the new object; this instance's _expireDateTime is left
        // as it was.
        return new OAuthResponse(this.tokenType, this.accessToken, this.refreshToken, this.expireIn, this.shopName, this.resourceOwner, this.marketplaceUrl, expireDateTime);
    }
}
