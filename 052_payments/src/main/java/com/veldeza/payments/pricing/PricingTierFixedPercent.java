/*
 * Computes a flat percentage fee on an amount. It reads variable_price_fee from the pricing
 * context's setting and treats a missing key as 0, then returns amount × fee / 100 after adding a
 * trace message. With fee 2.5 and amount 200 the result is 5.0.
 */
package com.veldeza.payments.pricing;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.common.CommonCore;
import com.veldeza.common.CommonUtils;

class PricingTierFixedPercent extends PricingTier {
    
    public PricingTierFixedPercent(PricingContext pricingContext) {
        super(pricingContext);
    }

    @Override
    public Double apply(Double amount) {
        JsonNode setting = pricingContext.getSetting();
        Double variablePriceFee = 0.0;
        if (setting.has("variable_price_fee")) {
            variablePriceFee = Double.parseDouble(setting.get("variable_price_fee").toString());
        }
        Double totalVariable = amount * variablePriceFee / 100;
        addTraceMessage(CommonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT, "applied fee (_fees_%) to amount _amount_", 
                        new String[] {"_fees_", decimalFormat.format(variablePriceFee), "_amount_", decimalFormat.format(amount)}));
        return totalVariable;
    }
    
}
