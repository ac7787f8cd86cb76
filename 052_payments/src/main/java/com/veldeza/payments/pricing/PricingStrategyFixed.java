package com.veldeza.payments.pricing;

import com.veldeza.common.CommonCore;
import com.veldeza.common.CommonUtils;
import com.veldeza.payments.exceptions.PaymentException;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Class that implement fixed pricing strategy.
 *
 * Fixed prices are computed as a daily price over the billing days.
 */
class PricingStrategyFixed extends PricingStrategy
{
    /* constructors/initializers */

    /**
     *
     * @param pricingContext
     */
    public PricingStrategyFixed(PricingContext pricingContext)
    {
        super(pricingContext);
    }

    /* public methods */

    /**
     * Compute amount for fixed pricing case.
     *
     * @return
     * @throws PaymentException
     */
    @Override
    public Double computeAmount()
    throws PaymentException
    {
        // Unboxed in the multiplication below, so a null value throws NullPointerException.
        final Double billingDays = pricingContext.getBillingDays();

        addTraceMessage(CommonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT,
                "tr_payment calculate fixed price"));

        // compute fixed pricing
        Double priceDay = pricingContext.getPrice() / pricingContext.getPeriod();
        // Example: price 30, period 30, billing days 15 gives 1 per day and 15.00 in total. The
        // product is computed in double before wrapping, so any double rounding error is already
        // included.
        BigDecimal totalFixed = BigDecimal.valueOf(priceDay * billingDays);

        addTraceMessage(CommonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT,
                "tr_payment billing_days=_billing_days_, price_per_day=_price_day_",
                "_billing_days_", billingDays.toString(),
                "_price_day_", decimalFormat.format(priceDay)));

        addTraceMessage(CommonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT,
                "tr_payment total_fixed_amount=_total_fixed_",
                "_total_fixed_", fixedFormat.format(totalFixed)));

        // Rounded half-up to cents, e.g. 10.005 becomes 10.01.
        return totalFixed.setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

}
