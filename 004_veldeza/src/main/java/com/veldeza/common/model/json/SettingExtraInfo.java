/*
 * Jackson-bound holder for one string, read and written under the snake_case key
 * partner_customer_code; unknown keys are ignored and a null code is omitted.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SettingExtraInfo {

  /**
   * Package-private field; Jackson reaches it through the public getter and setter.
   */
  String partnerCustomerCode;

  public String getPartnerCustomerCode() {
    return partnerCustomerCode;
  }

  public void setPartnerCustomerCode(String partnerCustomerCode) {
    this.partnerCustomerCode = partnerCustomerCode;
  }
  
  
}
