package com.veldeza.common.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Unknown JSON keys are ignored and null fields are left out when writing; Java camelCase names
 * map to snake_case keys.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class CompanyBillingExtraInfo {

  private SettingAccessToken accessToken;

  private List<BillingCompany> billingCompanies;

  private List<BillingPaymentAccount> billingPaymentAccounts;

  private BillingOptions billingOptions;
  
  private List<BillingVatType> billingVatTypes;

  private Set<String> historyNumeration;

  /**
   * @return the accessToken
   */
  public SettingAccessToken getAccessToken() {
    // check it initialized the object
    if (this.accessToken == null) {
      this.accessToken = new SettingAccessToken();
    }

    return accessToken;
  }

  /**
   * @param accessToken the accessToken to set
   */
  public void setAccessToken(SettingAccessToken accessToken) {
    this.accessToken = accessToken;
  }

  /**
   * @return the billingCompanies
   */
  public List<BillingCompany> getBillingCompanies() {
    return billingCompanies;
  }

  /**
   * @param billingCompanies the billingCompanies to set
   */
  public void setBillingCompanies(List<BillingCompany> billingCompanies) {
    this.billingCompanies = billingCompanies;
  }

  /**
   * @return the billingPaymentAccounts
   */
  public List<BillingPaymentAccount> getBillingPaymentAccounts() {
    return billingPaymentAccounts;
  }

  /**
   * @param billingPaymentAccounts the billingPaymentAccounts to set
   */
  public void setBillingPaymentAccounts(List<BillingPaymentAccount> billingPaymentAccounts) {
    this.billingPaymentAccounts = billingPaymentAccounts;
  }

  /**
   * @return the billingOptions
   */
  public BillingOptions getBillingOptions() {
    // check it initialized the object
    if (this.billingOptions == null) {
      this.billingOptions = new BillingOptions();
    }

    return billingOptions;
  }

  /**
   * @param billingOptions the billingOptions to set
   */
  public void setBillingOptions(BillingOptions billingOptions) {
    this.billingOptions = billingOptions;
  }

  /**
   * @return the billingVatTypes
   */
  public List<BillingVatType> getBillingVatTypes() {
    // check it initialized the object
    if (this.billingVatTypes == null) {
      this.billingVatTypes = new ArrayList<>();
    }
    return billingVatTypes;
  }

  /**
   * @param billingVatTypes the billingVatTypes to set
   */
  public void setBillingVatTypes(List<BillingVatType> billingVatTypes) {
    this.billingVatTypes = billingVatTypes;
  }

  /**
   * @return the historyNumeration
   */
  public Set<String> getHistoryNumeration() {
    // Unlike the other collections, this one is not created lazily and may be null.
    return historyNumeration;
  }

  /**
   * @param historyNumeration the historyNumeration to set
   */
  public void setHistoryNumeration(Set<String> historyNumeration) {
    this.historyNumeration = historyNumeration;
  }

}
