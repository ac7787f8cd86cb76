/*
 * Describes the request body for obtaining SRO API credentials. It is written as JSON with
 * snake_case keys (clientId becomes client_id), and any null field is left out, so only the fields
 * set for the chosen grant type appear.
 */
package com.veldeza.common.sro_api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.veldeza.common.databind.annotation.SensitiveField;
import com.veldeza.common.sro_api.enums.SroApiGrantTypeEnum;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SroApiAuthRequest {

  private String username;
  /**
   * This is the only field here tagged with SensitiveField, and it uses the ENCRYPT strategy.
   */
  @SensitiveField(SensitiveField.SensitiveStrategy.ENCRYPT)
  private String password;

  private String clientId;
  private String clientSecret;
  private String customerId;
  private SroApiGrantTypeEnum grantType;
  private String authorizationCode;
}
