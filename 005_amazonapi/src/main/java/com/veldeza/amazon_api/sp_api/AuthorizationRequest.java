/*
 * Jackson-bound set of string parameters about selling-partner authorization. Unknown incoming
 * keys are ignored, and null fields are omitted on output. Most properties use their camelCase
 * Java names as JSON keys, but three are mapped to snake_case keys through JsonProperty.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AuthorizationRequest 
{
    private String sellingPartnerId;
    private String developerId;
    private String mwsAuthToken;
    /**
     * The wire key is application_id. Removing the annotation would switch the key to
     * applicationId and break binding.
     */
    @JsonProperty("application_id")
    private String applicationId;
    /**
     * The wire key is redirect_uri, set by the annotation rather than by the field name.
     */
    @JsonProperty("redirect_uri")
    private String redirectUri;
    private String state;
    /**
     * Bound to the amazon_state key, which is separate from state, so both can arrive and be kept
     * together.
     */
    @JsonProperty("amazon_state")
    private String amazonState;
    private String version;

    public String getSellingPartnerId() {
        return sellingPartnerId;
    }
    public void setSellingPartnerId(String sellingPartnerId) {
        this.sellingPartnerId = sellingPartnerId;
    }
    public String getDeveloperId() {
        return developerId;
    }
    public void setDeveloperId(String developerId) {
        this.developerId = developerId;
    }
    public String getMwsAuthToken() {
        return mwsAuthToken;
    }
    public void setMwsAuthToken(String mwsAuthToken) {
        this.mwsAuthToken = mwsAuthToken;
    }
    public String getApplicationId() {
        return applicationId;
    }
    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }
    public String getRedirectUri() {
        return redirectUri;
    }
    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }
    public String getState() {
        return state;
    }
    public void setState(String state) {
        this.state = state;
    }

    public String getVersion()
    {
        return version;
    }
    public void setVersion(String version)
    {
        this.version = version;
    }
    public String getAmazonState() {
        return amazonState;
    }
    public void setAmazonState(String amazonState) {
        this.amazonState = amazonState;
    } 
}
