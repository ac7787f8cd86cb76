/*
 * Describes an authorization grant: the code, its lifetime, the client credentials and an
 * authorization URL. JSON uses snake_case keys, ignores unknown keys and drops null fields, and
 * the only constructor takes all six values in declaration order.
 */
package com.veldeza.common.sro_api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Getter
@Setter
@AllArgsConstructor
public class SroApiGrantDto {

  private String authorizationCode;
  private Integer expiresIn;
  private String type;
  private String clientId;
  private String clientSecret;
  private String authorizationUrl;
}
