/*
 * Holds the access and refresh tokens returned by authentication. JSON keys are snake_case
 * (access_token, refresh_token), unknown keys are ignored when reading, and a null token is
 * omitted when writing.
 */
package com.veldeza.common.sro_api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class SroApiAuthResponse {

  private SroApiTokenDto accessToken;
  private SroApiTokenDto refreshToken;
}
