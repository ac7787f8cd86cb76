/*
 * Holds the per-company service settings: Lombok generates an accessor for each field, and Jackson
 * maps camel-case names to snake_case keys (srPerc to "sr_perc", numInstallments to
 * "num_installments"), ignores unknown keys and leaves out null fields when writing.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class CompanyServiceSetting {
  private PlanInstallmentsSettings installmentsSettings;

  private List<Long> catalogId;

  private Double srPerc;

  private Double variablePriceFee;

  private List<PricingTierSetting> variablePrice;

  private Integer numInstallments;

  private CompanyServiceNotifications notifications;
  
  /**
   * Already in snake_case, so its JSON key stays "pricing_tier" under the naming strategy.
   */
  private String pricing_tier;
}
