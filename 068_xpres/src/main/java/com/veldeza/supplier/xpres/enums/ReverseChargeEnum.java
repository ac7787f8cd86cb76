/*
 * Reverse-charge yes/no flag for JSON exchange, laid out like the other Y/N enums with a code, a
 * readable name and two lookups.
 */
package com.veldeza.supplier.xpres.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import org.apache.commons.lang3.StringUtils;

/**
 * Serialised and deserialised as Y or N; fromName parses the readable name.
 */
public enum ReverseChargeEnum {

  REVERSE("Y", "Reversed"),
  NOT_REVERSE("N", "Not reversed");

  private final String code;
  private final String name;

  ReverseChargeEnum(String code, String name) {
    this.code = code;
    this.name = name;
  }

  @JsonValue
  public String getCode() {
    return this.code;
  }

  /**
   * Jackson uses this exact, case-sensitive match on Y or N; anything else, including null,
   * returns null.
   */
  @JsonCreator
  private static ReverseChargeEnum fromCode(String code) {
    for (ReverseChargeEnum e : ReverseChargeEnum.values()) {
      if (e.code.equals(code)) {
        return e;
      }
    }
    return null;
  }

  /**
   * Matches the readable name ignoring case, so "not REVERSED" gives NOT_REVERSE; "N", null or
   * blank text returns defaultValue.
   */
  public static ReverseChargeEnum fromName(String name, ReverseChargeEnum defaultValue) {
    if(StringUtils.isNotBlank(name)) {
      for (ReverseChargeEnum e : ReverseChargeEnum.values()) {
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
}
