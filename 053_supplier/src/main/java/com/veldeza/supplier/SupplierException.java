/*
 * Supplier-side exception that carries a code, context and message through BaseException, with
 * constructors that pass straight through.
 */
package com.veldeza.supplier;

import com.veldeza.common.exception.BaseException;

public class SupplierException extends BaseException{

  private static final long serialVersionUID = -4476123384485346884L;

  public SupplierException(String code, String context, String originalMessage, Object[] args) {
    super(code, context, originalMessage, args);
  }

  public SupplierException(String code, String context, String originalMessage, Throwable ex,
    Object[] args) {
    super(code, context, originalMessage, ex, args);
  }

  public SupplierException(String code, String context, String originalMessage, Throwable ex) {
    super(code, context, originalMessage, ex);
  }

  public SupplierException(String code, String context, String originalMessage) {
    super(code, context, originalMessage);
  }

  public SupplierException(String code, String context) {
    super(code, context);
  }

  /**
   * Keeps the wrapped exception's code and args and uses its message as the context. Puts
   * newMessage on its own line ahead of the original message and chains the old exception as the
   * cause.
   */
  public SupplierException(String newMessage, SupplierException e) {
    super(e.getCode(), e.getMessage(), newMessage + "\n" + e.getOriginalMessage(), e, e.getArgs());
  }
}
