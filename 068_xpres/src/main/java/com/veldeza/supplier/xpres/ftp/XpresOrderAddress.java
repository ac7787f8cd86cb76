/*
 * Carries a delivery address as a Jackson-bound bean whose getters and setters come from Lombok.
 * Unmarked fields take UpperCamelCase names, so name becomes Name; unknown incoming properties are
 * ignored and null fields are left out when writing.
 */
package com.veldeza.supplier.xpres.ftp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class XpresOrderAddress {

    private String name;

    private String address;

    @JsonProperty("ZIP")
    private String zip;

    private String city;

    private String county;

    /**
     * The explicit name fixes the property as ISOCountryCode instead of leaving it to the naming
     * strategy.
     */
    @JsonProperty("ISOCountryCode")
    private String ISOCountryCode;

    private String telephone;

    private String contactPerson;

    private String mail;
}
