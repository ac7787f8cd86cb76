/*
 * Abstract wrapper over one listing item of type T; subclasses report its SKU and its issues as
 * ApiIssue values.
 */
package com.veldeza.marketplace.amazon;

import java.util.List;

public abstract class ApiListingItem<T> {

  private T object;

  public ApiListingItem(T object) {
    this.object = object;
  }

  public T getObject() {
    return object;
  }
  
  public abstract String getSku();

  public abstract boolean hasIssues();

  public abstract List<ApiIssue> getIssues();
}
