/*
 * Collects offer detail wrappers for one product with its identifier, two nullable flags, an error
 * text and a request id, all filled by setters.
 */
package com.veldeza.marketplace.amazon;

import java.util.ArrayList;
import java.util.List;

public class ApiLowestOfferListingsResult {
  
  private List<? extends ApiOfferDetail<?>> items = new ArrayList<>();
  /**
   * Boxed Boolean, so it reads null until setIsSetProduct runs; callers that unbox it must check
   * first.
   */
  private Boolean isSetProduct;
  private Boolean product_isSetLowestOfferListings;
  private String productIdentifier;
  private String error;
  private String requestId;
  
  /**
   * citem needs a public constructor taking exactly each element's runtime class; unmatched or
   * failing elements are dropped, and items is replaced, never left null.
   */
  public <T extends ApiOfferDetail<?>> void setItems(List<?> list, Class<T> citem) {
    final List<T> res = new ArrayList<>();
    list.forEach(o -> {
      try {
        res.add(citem.getConstructor(o.getClass()).newInstance(o));
      }
      catch (Exception ignored) {}
    });
    this.items = res;
  }
  
  public List<? extends ApiOfferDetail<?>> getItems() {
    return items;
  }
  
  public Boolean isSetProduct() {
    return isSetProduct;
  }
  
  public void setIsSetProduct(Boolean isSetProduct) {
    this.isSetProduct = isSetProduct;
  }
  
  public Boolean getProduct_isSetLowestOfferListings() {
    return product_isSetLowestOfferListings;
  }
  
  public void setProduct_isSetLowestOfferListings(Boolean product_isSetLowestOfferListings) {
    this.product_isSetLowestOfferListings = product_isSetLowestOfferListings;
  }
  
  public String getProductIdentifier() {
    return productIdentifier;
  }
  
  public void setProductIdentifier(String id) {
    this.productIdentifier = id;
  }
  
  public String getError() {
    return error;
  }
  
  public void setError(String error) {
    this.error = error;
  }

  public void setRequestId(String requestId) {
    this.requestId = requestId;
  }
  
  public String getRequestId() {
    return requestId;
  }

}
