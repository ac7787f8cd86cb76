/*
 * Builds inventory supply wrappers from a Java list or a JSONArray by the same reflective
 * wrapping; items starts empty and is never null.
 */
package com.veldeza.marketplace.amazon;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiInventorySupplyResult {
  
  private List<? extends ApiInventorySupply<?>> items = new ArrayList<>();
  
  public <T extends ApiInventorySupply<?>> void setItems(List<?> list, Class<T> citem) {
    final List<T> res = new ArrayList<>();
    list.forEach(o -> {
      try {
        res.add(citem.getConstructor(o.getClass()).newInstance(o));
      }
      catch (Exception ignored) {}
    });
    this.items = res;
  }
  
  /**
   * The getJSONObject lookup sits outside the try, so a non-object element throws out of the
   * method; citem needs a constructor taking JSONObject.
   */
  public <T extends ApiInventorySupply<?>> void setItems(JSONArray list, Class<T> citem) {
    final List<T> res = new ArrayList<>();
    for (int i = 0; i < list.length(); i++) {
      JSONObject o = list.getJSONObject(i);
      try {
        res.add(citem.getConstructor(o.getClass()).newInstance(o));
      }
      catch (Exception ignored) {}      
    }
    this.items = res;
  }
  
  public List<? extends ApiInventorySupply<?>> getItems() {
    return items;
  }
  
}
