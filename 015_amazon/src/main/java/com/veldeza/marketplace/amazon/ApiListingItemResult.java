package com.veldeza.marketplace.amazon;

import java.util.List;

public class ApiListingItemResult {
  
  private ApiListingItem<?> listingItem;
  
  public ApiListingItem<?> getItem() {
    return listingItem;
  }

  public void setItem(ApiListingItem<?> item) {
    this.listingItem = item;
  }
  
  /**
   * setItem must be called first; with no item this throws NullPointerException.
   */
  public List<ApiIssue> getListingIssues() {
    return getItem().getIssues();
  }
}
