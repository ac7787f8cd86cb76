/*
 * Holds order wrappers built by reflection plus a next token stored as given.
 */
package com.veldeza.marketplace.amazon;

import java.util.ArrayList;
import java.util.List;

public class ApiOrdersResponse {

  private List<? extends ApiOrder<?>> orders = new ArrayList<>();
  private String nextToken;

  /**
   * An element is kept only if citem has a public constructor for exactly its class that does not
   * throw; orders is replaced, never left null.
   */
  public <T extends ApiOrder<?>> void setOrders(List<?> list, Class<T> citem) {
    final List<T> res = new ArrayList<>();
    list.forEach(o -> {
      try {
        res.add(citem.getConstructor(o.getClass()).newInstance(o));
      }
      catch (Exception ignored) {}
    });
    this.orders = res;
  }

  public String getNextToken() {
    return nextToken;
  }

  public void setNextToken(String nextToken) {
    this.nextToken = nextToken;
  }

  public List<? extends ApiOrder<?>> getOrders() {
    return orders;
  }
}
