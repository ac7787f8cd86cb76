package com.veldeza.company.ws.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * Data sent when an account is activated: the activation key, the new password, the
 * subscriber's company details and the agreements accepted.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountActivationDto {

    private String activationKey;
    private String password;
    /**
     * This is kept apart from password so the two can be compared; this class does not check that
     * they match.
     */
    private String confirmPassword;
    private String companyName;
    private String vat;
    private String fiscalCode;
    private String invoiceEcode;
    private String pec;
    private String mobile;
    private String countryCallingCode;
    private String address;
    private String zipCode;
    private String city;
    private String province;
    private String country;
    private String partnerCustomerCode;
    /**
     * The agreements are boxed Booleans, so one not sent stays null, which is not the same as
     * false.
     */
    private Boolean privacy;
    private Boolean manageData;
    private Boolean privacyResponsible;
    private Boolean eula;
    private Boolean vexatiousTerms;
}
