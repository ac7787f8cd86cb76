/*
 * Lists the grant types an auth request can name, as lowercase snake_case constants.
 */
package com.veldeza.common.sro_api.enums;

public enum SroApiGrantTypeEnum {
  password,
  token,
  client_credentials,
  authorization_code
}
