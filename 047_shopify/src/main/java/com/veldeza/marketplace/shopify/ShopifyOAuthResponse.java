/*
 * Holds an OAuth token reply, both as read from the HTTP response and as stored in a credential's
 * extra_info. Jackson fills the private fields directly and maps snake_case JSON keys to the
 * camelCase fields. The absolute expiry is computed only by withExpireDate, which returns a
 * stamped copy.
 */
package com.veldeza.marketplace.shopify;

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
 * Unknown keys are ignored and fields are bound without setters. For example,
 * {"access_token":"x","expire_in":3600,"foo":1} sets accessToken and expireIn and drops foo.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class ShopifyOAuthResponse {

    private String scope;
    private String tokenType;        // The OAuth 2.0 token type.
    private String accessToken;
    private String refreshToken;     // A refresh token is a token returned by the authorization server that you can then use as credentials to make a grant_type=refresh_token request call to refresh the access token.
    private long expireIn;           // The period of time (in seconds) that the corresponding accessToken is valid. Here "0" means "don't expire".
    private long shopId;
    private String shopName;
    private String marketplaceId;
    private String resourceOwner;
    private String marketplaceUrl;
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonSerialize(using= LocalDateTimeSerializer.class)
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    private LocalDateTime _expireDateTime;

    /**
     * Lets Jackson create an instance before it fills the fields.
     */
    public ShopifyOAuthResponse() {
    }

    /**
     * The parameter order differs from the field order (scope comes second to last), so callers
     * must match it by position.
     */
    public ShopifyOAuthResponse(String tokenType, String accessToken, String refreshToken, long expireIn, long shopId, String shopName, String marketplaceId, String resourceOwner, String marketplaceUrl, String scope, LocalDateTime _expireDateTime) {
        this();
        this.tokenType = tokenType;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expireIn = expireIn;
        this.shopId = shopId;
        this.shopName = shopName;
        this.marketplaceId = marketplaceId;
        this.resourceOwner = resourceOwner;
        this.marketplaceUrl = marketplaceUrl;
        this._expireDateTime = _expireDateTime;
        this.scope = scope;
    }

    public String getScope() {
        return scope;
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

    public String getMarketplaceUrl() {
        return marketplaceUrl;
    }

    public String getResourceOwner() {
        return resourceOwner;
    }

    public String getMarketplaceId() {
        return marketplaceId;
    }

    public long getShopId() {
        return shopId;
    }

    public String getShopName() {
        return shopName;
    }

    public LocalDateTime get_expireDateTime() {
        return _expireDateTime;
    }

    /**
     * Leaves this object unchanged, copies every other field, and computes the expiry from the
     * system clock in the default zone. Example: expireIn 3600 at 10:00 gives 11:00 the same day,
     * and expireIn 0 gives now plus 999 years. A negative expireIn gives a time in the past.
     */
    public ShopifyOAuthResponse withExpireDate() {
        LocalDateTime expireDateTime = null;
        // an expireIn of 0 means the token never expires
        if (expireIn == 0) {
            expireDateTime = LocalDateTime.now().plusYears(999);
        }
        else {
            expireDateTime = LocalDateTime.now().plusSeconds(expireIn);
        }
        return new ShopifyOAuthResponse(this.tokenType, this.accessToken, this.refreshToken, this.expireIn, this.shopId, this.shopName, this.marketplaceId, this.resourceOwner, this.marketplaceUrl, this.scope, expireDateTime);
    }
}
