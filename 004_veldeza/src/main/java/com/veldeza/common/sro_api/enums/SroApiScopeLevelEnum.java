/*
 * Lists the access levels appended to leveled resource scopes, as in products.read.
 */
package com.veldeza.common.sro_api.enums;

public enum SroApiScopeLevelEnum {
  read,
  write
}
