/*
 * Wraps another validation policy and holds its enforcement back until the effectiveFrom instant.
 */
package com.veldeza.payments.validation;

import com.veldeza.payments.ISrPaymentMethod;
import com.veldeza.payments.ISrPaymentMethodValidationPolicy;

import java.time.Instant;

public class TimeBasedValidationPolicy implements ISrPaymentMethodValidationPolicy {

    private final ISrPaymentMethodValidationPolicy delegate;
    private final Instant effectiveFrom;

    public TimeBasedValidationPolicy(ISrPaymentMethodValidationPolicy delegate, Instant effectiveFrom) {
        this.delegate = delegate;
        this.effectiveFrom = effectiveFrom;
    }

    @Override
    public boolean isValid(ISrPaymentMethod pm, boolean ignoreEffectiveDate) {
        // Callers can pass true to apply the wrapped rule at once, whatever the clock says.
        if (ignoreEffectiveDate) {
            return isValid(pm);
        }
        // Policy is not enforced yet, so everything passes
        if (Instant.now().isBefore(effectiveFrom)) return true;
        // isBefore is strict, so the wrapped rule already decides at exactly effectiveFrom.
        return isValid(pm);
    }

    /**
     * This form ignores effectiveFrom, so callers using it get the wrapped rule even before the
     * start instant.
     */
    @Override
    public boolean isValid(ISrPaymentMethod pm) {
        return delegate.isValid(pm);
    }

    @Override
    public String getErrorMessage(ISrPaymentMethod pm) {
        return delegate.getErrorMessage(pm);
    }
}
