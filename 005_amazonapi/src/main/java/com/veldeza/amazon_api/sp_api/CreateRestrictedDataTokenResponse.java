/*
 * Jackson model of a restricted-data-token reply, holding the token string and its expiresIn
 * value.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CreateRestrictedDataTokenResponse 
{
    private String restrictedDataToken; 
    /**
     * Declared as Integer, so a missing expiresIn stays null instead of 0. Unboxing it to int
     * without a null check throws.
     */
    private Integer expiresIn;
    public String getRestrictedDataToken() {
        return restrictedDataToken;
    }
    public void setRestrictedDataToken(String restrictedDataToken) {
        this.restrictedDataToken = restrictedDataToken;
    }
    public Integer getExpiresIn() {
        return expiresIn;
    }
    public void setExpiresIn(Integer expiresIn) {
        this.expiresIn = expiresIn;
    }
}
