/*
 * Holds order item wrappers and a next token stored as given.
 */
package com.veldeza.marketplace.amazon;

import java.util.ArrayList;
import java.util.List;

public class ApiOrderItemsResponse {
  
  private List<? extends ApiOrderItem<?>> orderItems = new ArrayList<>();
  private String nextToken;
  
  /**
   * Wraps each raw item via citem's constructor taking exactly its runtime class; failing or
   * unmatched items are dropped, so the result can be shorter than list.
   */
  public <T extends ApiOrderItem<?>> void setOrderItems(List<?> list, Class<T> citem) {
    final List<T> res = new ArrayList<>();
    list.forEach(o -> {
      try {
        res.add(citem.getConstructor(o.getClass()).newInstance(o));
      }
      catch (Exception ignored) {}
    });
    this.orderItems = res;
  }
  
  public String getNextToken() {
    return nextToken;
  }
  
  public void setNextToken(String nextToken) {
    this.nextToken = nextToken;
  }
  
  public List<? extends ApiOrderItem<?>> getOrderItems() {
    return orderItems;
  }
}
