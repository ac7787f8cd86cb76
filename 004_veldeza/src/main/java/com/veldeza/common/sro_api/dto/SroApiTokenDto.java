/*
 * Represents one token with its expiry and a type string; the auth response uses it for both the
 * access and the refresh token, and build assembles one from an enum type.
 */
package com.veldeza.common.sro_api.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.veldeza.common.enums.SroApiTokenTypeEnum;

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Getter
@Setter
public class SroApiTokenDto  {

  private String token;

  /**
   * Written and read as a UTC string to whole seconds; the X pattern letter prints Z for a zero
   * offset.
   */
  @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ssX", timezone = "UTC")
  private Instant expiresAt;
  private String type;

  /**
   * Stores the string from type.getType() rather than the enum itself, so a null type throws
   * NullPointerException.
   */
  public static SroApiTokenDto build(String token, Instant expiresAt, SroApiTokenTypeEnum type) {
    SroApiTokenDto dto = new SroApiTokenDto();
    dto.setToken(token);
    dto.setExpiresAt(expiresAt);
    dto.setType(type.getType());
    return dto;
  }
}
