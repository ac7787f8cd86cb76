/*
 * Holds a page of financial event wrappers and a next token, and answers refund questions by
 * delegating to those wrappers.
 */
package com.veldeza.marketplace.amazon;

import com.veldeza.common.model.db.company.Order_row;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class ApiFinancialEventsResponse {
  
  private List<? extends ApiFinancialEvents<?>> financialEvents;
  private String nextToken;
  
  public List<? extends ApiFinancialEvents<?>> getFinancialEvents() {
    return financialEvents;
  }
  
  /**
   * Wraps each raw element by reflection, using citem's public constructor whose single parameter
   * is exactly the element's runtime class; elements with no such constructor, or whose
   * constructor throws, are silently dropped, and the old list is replaced.
   */
  public <T extends ApiFinancialEvents<?>> void setFinancialEvents(List<?> list, Class<T> citem) {
    final List<T> res = new ArrayList<>();
    list.forEach(o -> {
      try {
        res.add(citem.getConstructor(o.getClass()).newInstance(o));
      }
      catch (Exception ignored) {}
    });
    this.financialEvents = res;
  }
  
  public String getNextToken() {
    return nextToken;
  }
  
  public void setNextToken(String nextToken) {
    this.nextToken = nextToken;
  }
  
  public boolean hasRefunds(String orderId) {
    if (CollectionUtils.isNotEmpty(financialEvents)) {
      return financialEvents.stream().anyMatch(fe -> fe.hasRefunds(orderId));
    } else {
      return false;
    }
  }
  
  /**
   * Only the first wrapper fills the row; a null or empty list does nothing.
   */
  public void getRefund(Order_row or) {
    if (CollectionUtils.isNotEmpty(financialEvents)) {
      financialEvents.get(0).getRefund(or);
    }
  }
  
  
}
