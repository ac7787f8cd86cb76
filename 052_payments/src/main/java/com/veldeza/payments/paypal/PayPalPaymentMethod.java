/*
 * Adapts a PayPal agreement to SrPaymentMethod: the agreement id serves as both id and identifier,
 * its state becomes the status, the type is set to PAYPAL, and objToString serializes the
 * agreement with the SDK's toJSON.
 */
package com.veldeza.payments.paypal;

import com.paypal.api.payments.Agreement;
import com.veldeza.payments.SrPaymentMethod;
import com.veldeza.payments.enums.SrPaymentMethodEnum;

class PayPalPaymentMethod extends SrPaymentMethod<com.paypal.api.payments.Agreement> {
    public PayPalPaymentMethod(Agreement object) {
        super(object);
        this.setId(object.getId());
        this.setStatus(object.getState());
        this.setType(SrPaymentMethodEnum.PAYPAL);
        this.setIdentifier(object.getId());
    }

    @Override
    protected String objToString(Agreement object) {
        return object.toJSON();
    }
}
