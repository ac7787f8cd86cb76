/*
 * Abstract wrapper over one offer of type T; subclasses report price and shipping as Double, each
 * beside a Boolean is-set flag, and whether it is the seller's own offer.
 */
package com.veldeza.marketplace.amazon;

public abstract class ApiOfferDetail<T> {

  private T object;

  public ApiOfferDetail(T object) {
    this.object = object;
  }

  public T getObject() {
    return object;
  }
  
  public abstract Boolean isSetPrice();
  
  public abstract Double getListingPrice();
  
  public abstract Boolean isSetShipping();
    
  public abstract Double getShippingAmount();
  
  public abstract Boolean isMyOffer();
  
}
