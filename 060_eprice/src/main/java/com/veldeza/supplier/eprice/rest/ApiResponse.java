/*
 * Holds the typed body that APIServer's public calls return.
 */
package com.veldeza.supplier.eprice.rest;

public class ApiResponse<T> {

  private final T obj;

  public ApiResponse(T obj) {
    this.obj = obj;
  }

  public T getObj() {
    return this.obj;
  }

}
