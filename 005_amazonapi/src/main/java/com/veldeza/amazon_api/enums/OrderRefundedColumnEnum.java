/*
 * Maps each column of the refunded-orders report to its header text. A header can be turned back
 * into a constant through fromValue.
 */
package com.veldeza.amazon_api.enums;

import java.util.NoSuchElementException;

public enum OrderRefundedColumnEnum {
  orderId           ("Order ID"),
  requestDate       ("Return request date"),
  requestStatus     ("Return request status"),
  sku               ("Merchant SKU"),
  quantity          ("Return quantity"),
  reason            ("Return Reason"),
  amount            ("Refunded Amount")
  ;
  private final String colName;

  OrderRefundedColumnEnum(String colName) {
    this.colName = colName;
  }

  public String getColName() {
    return colName;
  }

  /**
   * Matches a header ignoring case, so "order id" gives orderId. Unlike the other lookups, which
   * return null, this one throws NoSuchElementException, with the unmatched text as its message. A
   * null value also throws, because equalsIgnoreCase(null) is false.
   */
  public static OrderRefundedColumnEnum fromValue(String value){
    for (OrderRefundedColumnEnum e : OrderRefundedColumnEnum.values()) {
      if (e.getColName().equalsIgnoreCase(value)){
        return e;
      }
    }
    throw new NoSuchElementException(value);
  }
}
