/*
 * Validation policy that accepts a payment method only when its type resolves to the credit card
 * payment kind. The error message shows the kind that the method actually has.
 */
package com.veldeza.payments.validation;

import com.veldeza.common.model.db.master.Payment_transaction;
import com.veldeza.payments.ISrPaymentMethod;
import com.veldeza.payments.ISrPaymentMethodValidationPolicy;

public class GenericCardValidationPolicy implements ISrPaymentMethodValidationPolicy {

    @Override
    public boolean isValid(ISrPaymentMethod paymentMethod) {
        return paymentMethod.getType().getSrPaymentType() == Payment_transaction.PAYMENT_METHOD.credit_card;
    }

    @Override
    public String getErrorMessage(ISrPaymentMethod paymentMethod) {
        return "Payment method %s is not a valid credit card".formatted(paymentMethod.getType().getSrPaymentType().toString());
    }
}
