/*
 * Shared base for the strategies: it keeps the context reference, a per-instance trace list and
 * two number formats that subclasses use when writing trace messages, and it reports its name from
 * the runtime class.
 */
package com.veldeza.payments.pricing;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class that defines the general-purpose functionalities for all pricing strategies.
 *
 */
abstract class PricingStrategy implements IPricingStrategy
{
    protected final PricingContext pricingContext;
    protected List<String> traceMessages = new ArrayList<>();
    /**
     * "#.####" prints at most four fraction digits, while fixedFormat always prints two and drops
     * the leading zero, so 0.5 becomes ".50".
     */
    protected DecimalFormat decimalFormat = new DecimalFormat("#.####");
    protected DecimalFormat fixedFormat = new DecimalFormat("#.00");

    /* constructors/initializers */
    public PricingStrategy(PricingContext pricingContext)
    {
        this.pricingContext = pricingContext;
    }

    /**
     * Inserts at pos and shifts later messages; a pos beyond the current size throws
     * IndexOutOfBoundsException.
     */
    protected void addTraceMessage(Integer pos, String msg)
    {
        traceMessages.add(pos, msg);
    }

    protected void addTraceMessage(String msg)
    {
        traceMessages.add(msg);
    }

    protected void addTraceMessages(List<String> msgs)
    {
        traceMessages.addAll(msgs);
    }

    @Override
    public String getName()
    {
        return getClass().getSimpleName();
    }

    @Override
    public List<String> getTraceMessages()
    {
        return traceMessages;
    }

}
