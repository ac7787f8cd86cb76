/*
 * Legacy profit variant that reuses the parent's VAT choice, cash-on-delivery deduction and
 * currency conversion. It counts no product revenue for an empty SKU or for one hard-coded SKU,
 * and it ignores refunds and discount markup.
 */
package com.veldeza.profit.calculation;

import com.veldeza.marketplace.ProfitLossData;

import java.util.Map;

public class ProfitCalculatorCdiscountLegacyImpl  extends  ProfitCalculatorLegacyImpl{

    public ProfitCalculatorCdiscountLegacyImpl(Double default_vat,String default_currency, Map<String, Double> rates) {
    	super(default_vat,default_currency,rates);
    }

	
    @Override
    public Double calcProfitLoss(Map<String,Object> order) {
        ProfitLossData data = new ProfitLossData(order);
        Double vat = getVat(data);
        
        // equalsIgnoreCase throws NullPointerException when the order has no sku; for the excluded
        // SKU, only the shipping price remains as revenue.
        Double rowAmount = !((String)order.get("sku")).equalsIgnoreCase("INTERETBCA") && !((String)order.get("sku")).isEmpty() ? 
                data.rquantity * data.rprice : data.rquantity * 0.0;
        
        // Example: 2 × 10 plus shipping 5 at VAT 0.25 gives 25 / 1.25 = 20; subtracting fee 2,
        // cost 2 × 6 and shipping cost 3 leaves 3.
        Double amount =  Double.valueOf ( (  (rowAmount +   data.rshipping_price)/(1 + vat ) )   - data.rmarketplace_fee
				                                                        -
                                                                        data.rpaypal_fee
                                                                        -
                                                                        data.rquantity * data.rprice_cost
                                                                        -
                                                                        data.rshipping_cost
                                         
                                         			);
        amount = addCodPrice(data, amount); 
        amount = withRates(data, amount);
        return amount;
    }


}
