/*
 * Catalogues the supported payment methods, binding each one to a display label, the method string
 * its gateway uses, the transaction type stored for it, its gateway and its validation policies.
 * The static lookups scan values() in declaration order and return the first constant whose chosen
 * attribute matches. When none matches, they throw NoSuchElementException with the searched value
 * as the message. Each constant then validates an ISrPaymentMethod by running its own policies and
 * turning the first failure into a PaymentException.
 */
package com.veldeza.payments.enums;

import com.veldeza.common.model.db.master.Payment_transaction;
import com.veldeza.payments.ISrPaymentMethod;
import com.veldeza.payments.ISrPaymentMethodValidationPolicy;
import com.veldeza.payments.exceptions.PaymentException;
import com.veldeza.payments.validation.GenericCardValidationPolicy;
import com.veldeza.payments.validation.GenericSepaValidationPolicy;
import com.stripe.param.checkout.SessionCreateParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

public enum SrPaymentMethodEnum {
    /**
     * Both Stripe constants take their method string from the Stripe SDK's checkout
     * PaymentMethodType values, so fromMethod can match the strings Stripe reports; PAYPAL reuses
     * its transaction type's text and passes no policies.
     */
    STRIPE_CREDIT_CARD("Credit Card", SessionCreateParams.PaymentMethodType.CARD.getValue(), Payment_transaction.PAYMENT_METHOD.credit_card, PaymentGatewayEnum.STRIPE, List.of(new GenericCardValidationPolicy())),
    STRIPE_SEPA_DEBIT("SEPA direct debit", SessionCreateParams.PaymentMethodType.SEPA_DEBIT.getValue(), Payment_transaction.PAYMENT_METHOD.sepa_direct_debit, PaymentGatewayEnum.STRIPE, List.of(new GenericSepaValidationPolicy())),
    PAYPAL("PayPal", Payment_transaction.PAYMENT_METHOD.paypal.toString(), Payment_transaction.PAYMENT_METHOD.paypal,  PaymentGatewayEnum.PAYPAL, null);

    private final String name;
    private final String paymentMethod;
    private final Payment_transaction.PAYMENT_METHOD srPaymentType;
    private final PaymentGatewayEnum gateway;

    private final List<ISrPaymentMethodValidationPolicy> validationPolicies;

    SrPaymentMethodEnum(String name, String paymentMethod, Payment_transaction.PAYMENT_METHOD srPaymentType, PaymentGatewayEnum gateway, List<ISrPaymentMethodValidationPolicy> validationPolicies) {
        this.paymentMethod = paymentMethod;
        this.name = name;
        this.srPaymentType = srPaymentType;
        this.gateway = gateway;
        // A null policy list, as PAYPAL passes, becomes an empty list, so isValidPaymentMethod
        // loops without a null check and accepts any payment method for PAYPAL.
        this.validationPolicies = validationPolicies != null ? validationPolicies : Collections.emptyList();
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public String getName() {
        return name;
    }

    public Payment_transaction.PAYMENT_METHOD getSrPaymentType() {
        return srPaymentType;
    }

    public PaymentGatewayEnum getGateway() {
        return gateway;
    }

    /**
     * Access a payment method from its stringify.
     *
     * @param val The stringify representation if the payment method.
     * @return The details of the payment method
     */
    public static SrPaymentMethodEnum fromString(String val) {
        for (SrPaymentMethodEnum e : values()) {
            // Matches the constant name, since the enum does not override toString, ignoring case,
            // so "paypal" and "PAYPAL" both give PAYPAL; a null val matches nothing and ends in
            // the exception.
            if (e.toString().equalsIgnoreCase(val)) {
                return e;
            }
        }
        throw new NoSuchElementException(val);
    }

    public static SrPaymentMethodEnum fromName(String val) {
        for (SrPaymentMethodEnum e : values()) {
            // Matches the display label, not the constant name: "credit card" gives
            // STRIPE_CREDIT_CARD, while "STRIPE_CREDIT_CARD" throws.
            if (e.getName().equalsIgnoreCase(val)) {
                return e;
            }
        }
        throw new NoSuchElementException(val);
    }

    /**
     * Access a payment method from its enum, given a payment method string from the payment gateway response.
     *
     * @param val     A stringified valid payment method.
     * @param gateway The service name an instance of PaymentGatewayEnum
     * @return The payment method
     */
    public static SrPaymentMethodEnum fromMethod(String val, PaymentGatewayEnum gateway) {
        for (SrPaymentMethodEnum e : values()) {
            // The method string and the gateway must both match, so the same string under another
            // gateway is not found; if two constants shared both, the one declared first would
            // win.
            if (e.getPaymentMethod().equalsIgnoreCase(val) && e.getGateway().equals(gateway)) {
                return e;
            }
        }
        throw new NoSuchElementException(val);
    }

    /**
     * Fetch the available payments methods of the given gateway.
     *
     * @return List<String> The list of available payments methods.
     * @param gateway The payment gateway
     */
    public static List<String> getPaymentsMethod(PaymentGatewayEnum gateway) {
        // Builds a new list of method strings in declaration order, which is empty when no
        // constant uses the gateway; for STRIPE it holds the card string, then the SEPA debit
        // string.
        List<String> res = new ArrayList<>();
        for (SrPaymentMethodEnum e : values()) {
            if (e.getGateway().equals(gateway)) {
                res.add(e.getPaymentMethod());
            }
        }
        return res;
    }

    public static SrPaymentMethodEnum fromSrPaymentType(String val) {
        for (SrPaymentMethodEnum e : values()) {
            if (e.getSrPaymentType().toString().equalsIgnoreCase(val)) {
                return e;
            }
        }
        throw new NoSuchElementException(val);
    }

    public static SrPaymentMethodEnum fromSrPaymentType(Payment_transaction.PAYMENT_METHOD val) {
        for (SrPaymentMethodEnum e : values()) {
            if (e.getSrPaymentType().equals(val)) {
                return e;
            }
        }
        throw new NoSuchElementException(val.toString());
    }


    public boolean isValidPaymentMethod(ISrPaymentMethod pm) {
        return isValidPaymentMethod(pm, false);
    }

    public boolean isValidPaymentMethod(ISrPaymentMethod pm, boolean ignoreEffectiveDate) {
        // Policies run in list order, and the first failing one stops the loop and supplies the
        // exception message, so the method returns true or throws but never returns false.
        for (ISrPaymentMethodValidationPolicy policy : validationPolicies) {
            if (!policy.isValid(pm, ignoreEffectiveDate)) {
                String errorMessage = policy.getErrorMessage(pm);
                // The code is invalidPaymentMethod and the context is this constant's gateway
                // name; the three-argument constructor also marks the exception for customer
                // notification.
                throw new PaymentException(PaymentException.CODE.invalidPaymentMethod.toString(),
                        gateway.toString(),
                        errorMessage);
            }
        }
        return true;
    }


}
