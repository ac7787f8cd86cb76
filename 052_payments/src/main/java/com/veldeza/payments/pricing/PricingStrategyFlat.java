package com.veldeza.payments.pricing;

import com.veldeza.common.CommonCore;
import com.veldeza.common.CommonUtils;
import com.veldeza.payments.exceptions.PaymentException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * Class that implement flat pricing strategy.
 *
 * Flat pricing considers a Service Profile character overwritten price
 * that is used to define the total cost of the service.
 */
class PricingStrategyFlat extends PricingStrategy
{
    /* constructors/initializers */

    /**
     *
     * @param pricingContext
     */
    public PricingStrategyFlat(PricingContext pricingContext)
    {
        super(pricingContext);
    }

    /* public methods */

    /**
     *
     * @return
     * @throws PaymentException
     */
    @Override
    public Double computeAmount()
    throws PaymentException
    {
        // Local formatter shadows the inherited field with the same pattern.
        final DecimalFormat fixedFormat = new DecimalFormat("#.00");
        // The profile price is the whole amount; billing days and period are not used.
        BigDecimal total = BigDecimal.valueOf(pricingContext.getPrice());

        addTraceMessage(CommonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT,
                "tr_payment price_overwrite=_price_overwrite_",
                "_price_overwrite_", fixedFormat.format(total)));

        addTraceMessage(CommonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT,
                "tr_payment total_fixed_amount=_total_fixed_",
                "_total_fixed_", fixedFormat.format(total)));

        // Truncates to cents instead of rounding, e.g. 9.999 becomes 9.99, unlike the fixed
        // strategy's half-up rounding.
        return total.setScale(2, RoundingMode.DOWN).doubleValue();
    }
}
