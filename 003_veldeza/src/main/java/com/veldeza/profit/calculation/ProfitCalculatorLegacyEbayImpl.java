/*
 * Legacy profit variant that never returns early for refunds: it subtracts the refund from revenue
 * before removing VAT, and it leaves out the parent's discount markup.
 */
package com.veldeza.profit.calculation;

import com.veldeza.marketplace.ProfitLossData;

import java.util.Map;

public class ProfitCalculatorLegacyEbayImpl extends  ProfitCalculatorLegacyImpl{
	
	public ProfitCalculatorLegacyEbayImpl(Double default_vat,String default_currency, Map<String, Double> rates) {
    	super(default_vat, default_currency, rates);
	 }

    
    @Override
    public Double calcProfitLoss(Map<String, Object> order) {
    	  	
    	ProfitLossData data = new ProfitLossData(order);
        Double vat = getVat(data);
        
      
        
   
        double rowAmount = data.rquantity * data.rprice;
   
        
        
        // Example: 1 × 100 plus shipping 10 minus refund 30 at VAT 0.10 gives 80 / 1.1 ≈ 72.73,
        // before fees, product cost and shipping cost are subtracted; a large refund can make the
        // result negative.
        Double amount =  (  
        					(rowAmount  + data.rshipping_price - data.rrefund_price ) 
                                 
                            /         ( 1 + vat ) 
                         ) 
                         
                         - data.rmarketplace_fee
                         
                         - data.rpaypal_fee
                         
                         - data.rquantity * data.rprice_cost
                         
                         - data.rshipping_cost;
       
        
        amount = addCodPrice(data, amount);
        
        amount = withRates(data, amount);
        
        
  
        
        return amount;  
    }

}
