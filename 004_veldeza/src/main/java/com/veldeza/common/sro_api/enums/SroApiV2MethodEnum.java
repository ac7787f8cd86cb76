/*
 * Lists the v2 API calls, each pairing an HTTP method, an endpoint path and whether authorization
 * is required. Both library calls share library/product and differ only in method.
 */
package com.veldeza.common.sro_api.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.springframework.http.HttpMethod;

@Getter
@AllArgsConstructor
public enum SroApiV2MethodEnum {
  authorize(HttpMethod.POST, "auth/authorize", Boolean.FALSE),

  getLibraryProducts(HttpMethod.GET,"library/product", Boolean.TRUE),
  postLibraryProducts(HttpMethod.POST,"library/product", Boolean.TRUE);


  private final HttpMethod httpMethod;
  private final String endpoint;
  private final Boolean needAuthorization;
}
