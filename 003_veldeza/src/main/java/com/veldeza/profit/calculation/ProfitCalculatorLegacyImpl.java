/*
 * Base legacy profit calculator working on the Double values that ProfitLossData reads from an
 * order map. calcProfitLoss chooses a VAT rate and returns zero when refunds cover the row amount;
 * otherwise it removes VAT from revenue and subtracts costs and fees. Subclasses override
 * calcProfitLoss and reuse the protected getVat, addCodPrice and withRates helpers, applying the
 * last two in that order.
 */
package com.veldeza.profit.calculation;

import com.google.common.base.Preconditions;
import com.veldeza.marketplace.ProfitLossData;

import java.util.HashMap;
import java.util.Map;

public class ProfitCalculatorLegacyImpl  implements  ProfitCalculator{
    
    private final Double default_vat;
	private final String default_currency;
	private final Map<String, Double> rates;
	
    public ProfitCalculatorLegacyImpl(Double default_vat,String default_currency, Map<String, Double> rates){
    	Preconditions.checkNotNull(default_vat);
    	this.default_vat = default_vat;
    	this.default_currency = default_currency;
    	// A null rates map becomes empty, so withRates then never converts.
    	this.rates = rates == null ? new HashMap<String, Double> () : rates;
    	
    }

    public Double calcProfitLoss(Map<String, Object> order) {
    	
        ProfitLossData data = new ProfitLossData(order);
        Double vat = getVat(data);
        double rowAmount = data.rquantity * data.rprice;
        
        // Example: 2 × 10 with refund 20 returns 0.0 at once; with refund 15 the calculation goes
        // on.
        if(rowAmount - data.rrefund_price <= 0){
            return 0.0;
        }
            
        return calculateProfitLossWithVatAndRowAmount(data, vat, rowAmount);
         
    }

    protected Double calculateProfitLossWithVatAndRowAmount(ProfitLossData data, Double vat, double rowAmount) {
		Double amount = (  
					        (rowAmount  + data.rshipping_price  + data.rprice_discount_markup        - data.rrefund_price ) 
		                     
		                     /         ( 1 + vat )                                                                                           
		                     
		               )  
		                
		                - data.rshipping_cost  
		                
		                - data.rmarketplace_fee  
		                
		                - data.rpaypal_fee
		                
		                - data.rquantity * data.rprice_cost;
		            
		        amount = addCodPrice(data, amount); 
		        amount = withRates(data, amount);
		        return amount;
	}


	protected Double withRates(ProfitLossData data, Double amount) {
		// rates keys join the source and target currency codes, e.g. currency USD with default EUR
		// looks up USDEUR; a missing pair leaves the amount unconverted.
		if(default_currency!= null && !data.currency.isEmpty() && !data.currency.equalsIgnoreCase(default_currency))
			if(rates.containsKey(data.currency + default_currency))
				amount = amount * rates.get(data.currency + default_currency);
		return amount;
	}


	protected Double addCodPrice(ProfitLossData data, Double amount) {
		if(data.payment_code.equalsIgnoreCase("cod") || data.masterPaymentCode.equalsIgnoreCase("cod"))
			amount-=data.rcod_price;
		return amount;
	}


	protected Double getVat(ProfitLossData data) {
		Double vat;
		// B2B rows whose channel country is not ITA get zero VAT; otherwise a row VAT of 0 falls
		// back to the default, and a rate of 22 becomes 0.22.
		if(data.is_b2b && !data.channelCountry.equals("ITA")){
		    vat = 0.0;
		} else {
		    vat = (data.vat == 0.0 ? default_vat : data.vat)/100.0;
		}
		return vat;
	}



}
