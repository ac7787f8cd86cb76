/*
 * Rejects a payment method whose brand contains "american" or "amex" in any letter case, while a
 * null brand passes.
 */
package com.veldeza.payments.validation;

import com.veldeza.payments.ISrPaymentMethod;
import com.veldeza.payments.ISrPaymentMethodValidationPolicy;

public class NoAmericanExpressValidationPolicy implements ISrPaymentMethodValidationPolicy {
    @Override
    public boolean isValid(ISrPaymentMethod paymentMethod) {
        var pm = paymentMethod.getBrand();
        // This is a substring match after lowercasing, so "AMEX" and "American Express" both fail.
        return pm == null || (!(pm.toLowerCase().contains("american")) && !(pm.toLowerCase().contains("amex")));
    }

    @Override
    public String getErrorMessage(ISrPaymentMethod paymentMethod) {
        return "%s is no longer accepted".formatted(paymentMethod.getBrand());
    }
}
