/*
 * Abstract wrapper over one order of type T: subclasses map it onto fixed header, shipping address
 * and total accessors, so callers read orders without depending on the wrapped type.
 */
package com.veldeza.marketplace.amazon;

import com.veldeza.amazon_api.enums.ApiOrderStatusEnum;

import java.util.Date;
import java.util.Optional;

public abstract class ApiOrder<T> {

  private T object;

  public ApiOrder(T object) {
    this.object = object;
  }

  public T getObject() {
    return object;
  }
  
  /**
   * Optional accessors mark values that may be absent; nothing here rules out null from the plain
   * String, Date, Integer and Boolean accessors.
   */
  public abstract Optional<String> getAmazonOrderId();
  public abstract String getSellerOrderId();
  public abstract Date getPurchaseDate();
  public abstract Date getLastUpdateDate();
  public abstract ApiOrderStatusEnum getOrderStatus();
  public abstract Optional<String> getFulfillmentChannel();
  public abstract String getSalesChannel();
  public abstract String getOrderChannel();
  public abstract Optional<String> getShipServiceLevel();
  public abstract Integer getNumberOfItemsShipped();
  public abstract Integer getNumberOfItemsUnshipped();
  public abstract Optional<String> getPaymentMethod();
  public abstract String getMarketplaceId();
  public abstract String getBuyerEmail();
  public abstract Optional<String> getBuyerName();
  public abstract String getBuyerCounty();
  public abstract Optional<String> getShipmentServiceLevelCategory();
  public abstract String getOrderType();
  public abstract Date getLatestShipDate();
  public abstract Date getLatestDeliveryDate();
  public abstract Boolean getIsBusinessOrder();
  public abstract Optional<String> getPurchaseOrderNumber();
  public abstract Boolean getIsPrime();
  public abstract Boolean getIsPremiumOrder();
  public abstract String getReplacedOrderId();
  public abstract Boolean getIsReplacementOrder();
  public abstract Boolean getIsEstimatedShipDateSet();
  public abstract Boolean getHasShippingAddress();
  /**
   * The addr_ accessors read the shipping address, whose presence getHasShippingAddress is
   * declared to report.
   */
  public abstract Optional<String> getAddr_name();
  public abstract Optional<String> getAddr_addressLine1();
  public abstract Optional<String> getAddr_addressLine2();
  public abstract Optional<String> getAddr_addressLine3();
  public abstract Optional<String> getAddr_city();
  public abstract Optional<String> getAddr_county();
  public abstract Optional<String> getAddr_stateOrRegion();
  public abstract Optional<String> getAddr_postalCode();
  public abstract Optional<String> getAddr_countryCode();
  public abstract Optional<String> getAddr_phone();
  public abstract Boolean getHasOrderTotal();
  /**
   * Currency and amount both come back as text, so callers parse the amount themselves.
   */
  public abstract String getTotal_currencyCode();
  public abstract String getTotal_amount();
  /**
   * A separate abstract method from getIsBusinessOrder, so every subclass implements both.
   */
  public abstract Boolean isIsBusinessOrder();
}
