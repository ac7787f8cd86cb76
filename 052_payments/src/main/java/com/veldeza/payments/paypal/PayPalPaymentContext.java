/*
 * Exposes payer and payment method details from a PayPal agreement wrapped in PayPalPaymentMethod,
 * for code that works through the ISrPaymentContext interface.
 */
package com.veldeza.payments.paypal;

import com.veldeza.payments.ISrPaymentContext;
import com.veldeza.payments.enums.SrPaymentMethodEnum;

class PayPalPaymentContext implements ISrPaymentContext {
    private PayPalPaymentMethod paymentMethod;

    @Override
    public String getPayerIdentifier() {
        // Any exception along the call chain, such as a missing payer or payer info, is caught and
        // reported as "not available"; the getters below follow the same rule, except that
        // getPaymentMethodType returns null.
        try {
            return paymentMethod.getObject().getPayer().getPayerInfo().getPayerId();
        } catch (Exception ex) {
            return "not available";
        }
    }

    @Override
    public String getPayerEmail() {
        try {
            return paymentMethod.getObject().getPayer().getPayerInfo().getEmail();
        } catch (Exception ex) {
            return "not available";
        }
    }

    @Override
    public String getPayerName() {
        try {
            // Builds "last first" with one space between the parts; a null name part appears as
            // the text "null", since concatenation does not throw.
            return paymentMethod.getObject().getPayer().getPayerInfo().getLastName() + " " +
                    paymentMethod.getObject().getPayer().getPayerInfo().getFirstName();
        } catch (Exception ex) {
            return "not available";
        }
    }

    @Override
    public String getPaymentMethodIdentifier() {
        try {
            return paymentMethod.getIdentifier();
        } catch (Exception ex) {
            return "not available";
        }
    }

    @Override
    public SrPaymentMethodEnum getPaymentMethodType() {
        try {
            return paymentMethod.getType();
        } catch (Exception ex) {
            return null;
        }
    }

}
