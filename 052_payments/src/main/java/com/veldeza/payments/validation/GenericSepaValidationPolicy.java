/*
 * Validation policy that accepts a payment method only when its type resolves to the SEPA direct
 * debit payment kind. The error message shows the kind that the method actually has.
 */
package com.veldeza.payments.validation;

import com.veldeza.common.model.db.master.Payment_transaction;
import com.veldeza.payments.ISrPaymentMethod;
import com.veldeza.payments.ISrPaymentMethodValidationPolicy;

public class GenericSepaValidationPolicy implements ISrPaymentMethodValidationPolicy {
    @Override
    public boolean isValid(ISrPaymentMethod paymentMethod) {
        return paymentMethod.getType().getSrPaymentType() == Payment_transaction.PAYMENT_METHOD.sepa_direct_debit;
    }

    @Override
    public String getErrorMessage(ISrPaymentMethod paymentMethod) {
        return "Payment method %s is not a valid sepa".formatted(paymentMethod.getType().getSrPaymentType().toString());
    }
}
