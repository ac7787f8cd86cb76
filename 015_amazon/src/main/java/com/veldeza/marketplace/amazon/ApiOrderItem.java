/*
 * Abstract wrapper over one order item of type T. Each Boolean accessor such as getItemPrice sits
 * beside an _Amount accessor of the same prefix; item price and tax amounts are BigDecimal, the
 * rest Double.
 */
package com.veldeza.marketplace.amazon;

import java.math.BigDecimal;
import java.util.Optional;

public abstract class ApiOrderItem<T> {
  
  private T object;
  
  public ApiOrderItem(T object) {
    this.object = object;
  }
  
  public T getObject() {
    return object;
  }
  
  public abstract Boolean getItemPrice();
  public abstract BigDecimal getItemPrice_Amount();
  /**
   * Primitive int, so every implementation must return a number, never null.
   */
  public abstract int getQuantityOrdered();
  public abstract Optional<String>getASIN();
  public abstract Optional<String>getOrderItemId();
  public abstract Optional<String>getSellerSKU();
  public abstract Optional<String>getTitle();
  public abstract BigDecimal getItemTax_Amount();
  public abstract Boolean getShippingPrice();
  public abstract Double getShippingPrice_Amount();
  public abstract Boolean getPromotionDiscount();
  public abstract Double getPromotionDiscount_Amount();
  public abstract Boolean getShippingDiscount();
  public abstract Double getShippingDiscount_Amount();
  public abstract Boolean getGiftWrapPrice();
  public abstract Double getGiftWrapPrice_Amount();
  

}
