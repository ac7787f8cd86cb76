/*
 * Unchecked exception that carries only a message, with no cause and no extra state.
 */
package com.veldeza.supplier.dimo.client;

public class BigBuyTooManyRequest extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public BigBuyTooManyRequest(String msg) {
    super(msg);
  }
}
