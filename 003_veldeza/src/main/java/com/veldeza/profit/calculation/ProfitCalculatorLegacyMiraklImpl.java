/*
 * Legacy profit variant that returns 0.0 for any nonzero refund, even a partial one, and that
 * divides the marketplace fee by the VAT factor together with revenue.
 */
package com.veldeza.profit.calculation;

import com.veldeza.marketplace.ProfitLossData;

import java.util.Map;

public class ProfitCalculatorLegacyMiraklImpl extends  ProfitCalculatorLegacyImpl{


    public ProfitCalculatorLegacyMiraklImpl(Double default_vat, String default_currency, Map<String, Double> rates) {
		super(default_vat, default_currency, rates);
	}

	@Override
    public Double calcProfitLoss(Map<String, Object> order) {
        ProfitLossData data = new ProfitLossData(order);
        if(!data.rrefund_price.equals(0.0)){
            // a refunded row yields no profit
            return 0.0;
        }
        Double vat = getVat(data);
        
        // Example: 1 × 50 plus shipping 10 minus marketplace fee 5 at VAT 0.10 gives 55 / 1.1 =
        // 50; the paypal fee, product cost and shipping cost are then subtracted, and the refund
        // term is always 0 here.
        Double amount =  (  
                             (  
                                (data.rquantity * data.rprice     
                               + data.rshipping_price  
                               - data.rmarketplace_fee
                               - data.rrefund_price
                               )
                             )
                             /         ( 1 + vat ) 
                         ) - data.rpaypal_fee
                         - data.rquantity * data.rprice_cost
                         - data.rshipping_cost;
                  
        
        amount = addCodPrice(data, amount);
        
        amount = withRates(data, amount);
        return amount;
    }

    
    
    
    
}
