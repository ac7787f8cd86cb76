/*
 * Single or multiple delivery mode, written to and read from JSON as Y for SINGLE and N for MULTI.
 */
package com.veldeza.supplier.xpres.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import org.apache.commons.lang3.StringUtils;

public enum OrderDeliveryModeEnum {

  SINGLE("Y"),
  MULTI("N");

  private final String code;

  OrderDeliveryModeEnum(String code) {
    this.code = code;
  }

  @JsonValue
  public String getCode() {
    return this.code;
  }

  @JsonCreator
  private static OrderDeliveryModeEnum fromCode(String value) {
    for (OrderDeliveryModeEnum e : OrderDeliveryModeEnum.values()) {
      if (e.code.equals(value)) {
        return e;
      }
    }
    return null;
  }

  /**
   * Compares against the constant name rather than the code, so fromName("multi", SINGLE) returns
   * MULTI, while fromName("N", SINGLE) returns SINGLE, as does a null or blank name.
   */
  public static OrderDeliveryModeEnum fromName(String name, OrderDeliveryModeEnum defaultValue) {
    if(StringUtils.isNotBlank(name)) {
      for (OrderDeliveryModeEnum e : OrderDeliveryModeEnum.values()) {
        if(e.toString().compareToIgnoreCase(name) == 0) {
          return e;
        }
      }
    }
    return defaultValue;
  }
}
