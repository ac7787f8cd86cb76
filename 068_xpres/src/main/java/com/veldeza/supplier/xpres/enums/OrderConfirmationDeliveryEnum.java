/*
 * Whether an order ships at once or waits for confirmation: JSON carries the one-letter code,
 * while fromName parses the readable name and falls back to a default.
 */
package com.veldeza.supplier.xpres.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import org.apache.commons.lang3.StringUtils;

public enum OrderConfirmationDeliveryEnum {

  SHIP_IMMEDIATELY("Y", "Ship immediately"),
  WAIT_CONFIRMATION("N", "Wait confirmation");


  private final String code;
  private final String name;

  OrderConfirmationDeliveryEnum(String code, String name) {
    this.code = code;
    this.name = name;
  }

  @JsonValue
  public String getCode() {
    return this.code;
  }

  /**
   * Matches the readable name ignoring case, so "ship immediately" gives SHIP_IMMEDIATELY; null,
   * blank text or a code such as "Y" yields defaultValue.
   */
  public static OrderConfirmationDeliveryEnum fromName(String name, OrderConfirmationDeliveryEnum defaultValue) {
    if(StringUtils.isNotBlank(name)) {
      for (OrderConfirmationDeliveryEnum e : OrderConfirmationDeliveryEnum.values()) {
        if(e.getName().toString().compareToIgnoreCase(name) == 0) {
          return e;
        }
      }
    }
    return defaultValue;
  }

  public String getName() {
    return name;
  }

  /**
   * Jackson may call this private creator; matching is case-sensitive, so "y" gives null.
   */
  @JsonCreator
  private static OrderConfirmationDeliveryEnum fromCode(String code) {
    for (OrderConfirmationDeliveryEnum e : OrderConfirmationDeliveryEnum.values()) {
      if (e.code.equals(code)) {
        return e;
      }
    }
    return null;
  }
}
