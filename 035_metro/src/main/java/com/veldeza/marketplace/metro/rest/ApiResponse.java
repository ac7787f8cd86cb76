/*
 * Wraps one value of any type, fixed at construction and read back through getObj.
 */
package com.veldeza.marketplace.metro.rest;

public class ApiResponse<T> {

      private final T  obj;

      public ApiResponse(T obj) {
          this.obj = obj;
      }

      public T getObj() {
          return obj;
      }

}
