/*
 * Abstract wrapper over one financial events object of type T; refund hooks default to no refunds
 * and no action.
 */
package com.veldeza.marketplace.amazon;

import com.veldeza.common.model.db.company.Order_row;

import java.util.Date;

public abstract class ApiFinancialEvents<T> {
  
  private T object;
  
  public ApiFinancialEvents(T object) {
    this.object = object;
  }
  
  public T getObject() {
    return object;
  }
    
  public abstract Date getShipmentEvent_PostedDate(int pos);
  
  public boolean hasRefunds(String orderId) { 
    return false; 
  }

  public void getRefund(Order_row or) {}  
    
}
