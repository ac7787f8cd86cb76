package com.veldeza.payments.pricing;

import com.veldeza.payments.exceptions.PaymentException;

import java.util.List;

/**
 * Interface that defines a generic service pricing strategy.
 *
 */
public interface IPricingStrategy
{
    /**
     * Get the name of the billing strategy algorithm.
     *
     * @return
     */
    String getName();

    /**
     * Apply the related strategy to compute the payable amount.
     *
     * @return
     * @throws PaymentException
     */
    Double computeAmount() throws PaymentException;

    /**
     * Get the log messages collection during amount computation.
     *
     * @return
     */
    List<String> getTraceMessages();
}
