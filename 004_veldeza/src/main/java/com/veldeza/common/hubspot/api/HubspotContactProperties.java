/*
 * Holds contact fields that are exchanged with HubSpot as JSON. Plain fields map to snake_case
 * names, and several fields carry explicit names. hasVat and hasAccountMarketplace are written and
 * read as Italian yes/no words through paired custom serializers and deserializers. Null fields
 * are left out of the output, so a partly filled object sends only the properties that were set.
 */
package com.veldeza.common.hubspot.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class HubspotContactProperties {

    /**
     * Under snake case naming, one-word names such as firstname stay as they are.
     */
    private String company;
    private String email;
    private String firstname;
    private String lastname;
    private String phone;
    private String website;
    /**
     * Read from lowercase "si" or "no"; any other text becomes null, which NON_NULL then leaves
     * out when the object is written back.
     */
    @JsonProperty("hai_partita_iva")
    @JsonSerialize(using = BooleanStringITSerializer.class)
    @JsonDeserialize(using = BooleanStringITDeserializer.class)
    private Boolean hasVat;

    @JsonProperty("n01__bundle___authorization_key")
    private String authorizationKey;

    /**
     * Has no explicit name, so snake case maps it to status_app.
     */
    private String statusApp;

    /**
     * Uses the capitalized variant, so "Sì" and "No" are read, and any other text becomes null.
     */
    @JsonProperty("account_marketplace_si_no")
    @JsonSerialize(using = BooleanStringCapitalizeITSerializer.class)
    @JsonDeserialize(using = BooleanStringCapitalizeITDeserializer.class)
    private Boolean hasAccountMarketplace;

    /**
     * Unlike the two Boolean fields above, this one uses Jackson's default Boolean handling rather
     * than a word mapping.
     */
    @JsonProperty("sr__form_demo_utenti_esteri")
    private Boolean isUserDemo;

    @JsonProperty("utenti_sito_estero___provenienza")
    private String countryOrigin;

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public Boolean getHasVat() {
        return hasVat;
    }

    public void setHasVat(Boolean hasVat) {
        this.hasVat = hasVat;
    }

    public String getAuthorizationKey() {
        return authorizationKey;
    }

    public void setAuthorizationKey(String authorizationKey) {
        this.authorizationKey = authorizationKey;
    }

    public String getStatusApp() {
        return statusApp;
    }

    public void setStatusApp(String statusApp) {
        this.statusApp = statusApp;
    }

    public Boolean getHasAccountMarketplace() {
        return hasAccountMarketplace;
    }

    public void setHasAccountMarketplace(Boolean hasAccountMarketplace) {
        this.hasAccountMarketplace = hasAccountMarketplace;
    }

    public Boolean getIsUserDemo() {
        return isUserDemo;
    }

    public void setIsUserDemo(Boolean userDemo) {
        isUserDemo = userDemo;
    }

    public String getCountryOrigin() {
        return countryOrigin;
    }

    public void setCountryOrigin(String countryOrigin) {
        this.countryOrigin = countryOrigin;
    }
}
