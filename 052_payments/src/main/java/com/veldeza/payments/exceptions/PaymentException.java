/*
 * Defines the exception that payment code throws. It passes a code and a context string to
 * BaseException and records whether the customer should be notified. It can also hold a separate
 * error message and the payment intent JSON. The nested CODE and CONTEXT enums give typed values,
 * which the enum-taking constructors turn into their constant names.
 */
package com.veldeza.payments.exceptions;

import com.veldeza.common.exception.BaseException;

public class PaymentException extends BaseException {
    private static final long serialVersionUID = 1L;

    public static enum CONTEXT {paypal, stripe, payment, pricing, renewing}

    public static enum CODE {
        getPaymentMethod,
        validatePaymentMethod,
        removePaymentMethod,
        savePaymentMethod,
        findPaymentMethod,
        getCustomer,
        updateCustomer,
        findCustomer,
        buildPaymentContext,
        pay,
        checkPaymentStatus,
        paymentValidation,
        build,
        missedPayments,
        invalidPaymentMethod
    }

    /**
     * The FALSE default never survives construction: every constructor chain ends in one that
     * assigns this flag, and each constructor that takes no flag passes TRUE.
     */
    private Boolean notifyCustomer = Boolean.FALSE;

    private String errorMessage = null;

    private String paymentIntentJson = null;


    /**
     * Only this constructor fills errorMessage and paymentIntentJson; every other constructor
     * leaves them null.
     */
    public PaymentException(String code, String context, String originalMessage, String errorMessage, String paymentIntentJson) {
        this(code, context, originalMessage, Boolean.TRUE);
        this.errorMessage = errorMessage;
        this.paymentIntentJson = paymentIntentJson;

    }

    public PaymentException(String code, String context, String originalMessage) {
        this(code, context, originalMessage, Boolean.TRUE);
    }

    public PaymentException(String code, String context, String originalMessage, Boolean notifyCustomer) {
        super(code, context, originalMessage);
        this.notifyCustomer = notifyCustomer;
    }

    public PaymentException(String code, String context, String originalMessage, Throwable t) {
        this(code, context, originalMessage, t, Boolean.TRUE);
    }

    public PaymentException(String code, String context, String originalMessage, Throwable t, Boolean notifyCustomer) {
        super(code, context, originalMessage, t);
        this.notifyCustomer = notifyCustomer;
    }

    public PaymentException(CODE code, CONTEXT context, String originalMessage) {
        // The null resolves to the Throwable overload, because CODE and CONTEXT cannot match the
        // String parameters, so the exception has no cause and notifies the customer.
        this(code, context, originalMessage, null);
    }

    public PaymentException(CODE code, CONTEXT context, String originalMessage, Throwable t) {
        this(code.toString(), context.toString(), originalMessage, t, Boolean.TRUE);
    }

    public Boolean getNotifyCustomer() {
        return notifyCustomer;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getPaymentIntentJson() {
        return paymentIntentJson;
    }

}
