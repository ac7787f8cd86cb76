/*
 * Maps the supplier's status text to an order-head status, a supplier status and a finality flag.
 * Only Evaso is known, and it maps to sent, shipped and final.
 */
package com.veldeza.supplier.xpres.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum OrderStatusEnum {

  SENT("Evaso", "sent", "shipped", true);

  private final String code;
  private final String order_head_status;
  private final String order_head_supplier_status;
  private final boolean is_final;

  private OrderStatusEnum(String code, String oh_status, String ohs_status, boolean is_final) {
    this.code = code;
    this.order_head_status = oh_status;
    this.order_head_supplier_status = ohs_status;
    this.is_final = is_final;
  }

  @JsonValue
  public String getCode() {
    return this.code;
  }

  /**
   * Matches the code ignoring case, so "EVASO" gives SENT and any other text gives null; a null
   * argument throws NullPointerException from compareToIgnoreCase.
   */
  @JsonCreator
  public static OrderStatusEnum fromCode(String c) {
    for (OrderStatusEnum e : OrderStatusEnum.values()) {
      if(e.code.toString().compareToIgnoreCase(c) == 0) {
        return e;
      }
    }
    return null;
  }

  public String getOrder_head_status() {
    return order_head_status;
  }

  public String getOrder_head_supplier_status() {
    return order_head_supplier_status;
  }

  public boolean is_final() {
    return is_final;
  }
}
