/*
 * Holds a new-account registration as a Lombok bean that Jackson reads and writes in the same
 * shape wherever the JSON comes from. Unknown JSON properties are ignored, so JSON that carries
 * extra keys still loads. Boolean wrappers let an unset flag stay null instead of false.
 */
package com.veldeza.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.veldeza.common.model.json.PlanInstallmentsSettings;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Registration request of a new account; also stored as setting.sr_company_ws.registration of the
 * account and the company and read back from there.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountRegistrationDto {

    public enum RegistrationTypeEnum {
        basic
    }

    /**
     * By default Jackson matches these constants by exact name, so JSON must hold none, site or
     * site_server.
     */
    public enum EcommerceTypeEnum {
        none,
        site,
        site_server
    }

    private Long id;

    private RegistrationTypeEnum type;

    private String email;

    private String firstName;

    private String lastName;

    private String mobile;

    private String lang;

    private String country;

    private Boolean hasVAT;

    private Boolean reuseAccount;

    private Boolean demo;

    private Boolean skipPaymentMethod;

    private Date activationDate;

    private Date expirationDate;

    private String subscriptionProfile;

    private Long partner;

    private String partnerCustomerCode;

    private String quotationCode;

    private Double totalAmount;

    /**
     * Starts as an empty settings object, so JSON that omits the property leaves a non-null value
     * here.
     */
    private PlanInstallmentsSettings installmentsSettings = new PlanInstallmentsSettings();

    private Boolean addSrCanoneAnnuale;

    private EcommerceTypeEnum addSrEcommerce;

    private Boolean addB2bhubCatalogs;

    private Boolean isSupplier;

    private Boolean isSupplierAndReseller;

    private List<String> activeMarketplaces;

    private Boolean appago;
}
