/*
 * Computes the profit of one order row in BigDecimal and records every step on a ProfitLossTracer.
 * calcProfitLoss builds ProfitLossDataNew from the order, the channel map and the vies status, and
 * stops at zero for refunded rows. Otherwise it removes VAT from product plus shipping revenue,
 * subtracts product cost, shipping cost, marketplace and paypal fees, adds the VAT-free discount
 * markup, then deducts the cash-on-delivery price and converts currency. VAT is carried by Vat
 * objects, each a multiplier of one plus the rate.
 */
package com.veldeza.profit.calculation;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.veldeza.marketplace.ProfitLossDataNew;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ProfitCalculatorNewImpl implements ProfitCalculator {
    private final BigDecimal default_vat;
    private Map<Long, ChannelProfitLossData> channelsMap;
    private final String default_currency;
    private final Map<String, BigDecimal> rates;
    /**
     * Countries that getVat_3 treats like ITA; a null set becomes empty.
     */
    private final Set<String> vatOnCountry;
    private final boolean isAmazon;
    /**
     * The vies status string, passed to ProfitLossDataNew and read by getVat_3.
     */
    private final String vies;

    /**
     * Per-channel VAT and country data, keyed by id in channelsMap and handed to
     * ProfitLossDataNew.
     */
    public static class ChannelProfitLossData {
        private final Long id;
        private final BigDecimal vat;
        private final String country;
        private final String billingCountry;

        public ChannelProfitLossData(Long id, BigDecimal vat, String country, String billingCountry) {
            this.id = id;
            this.vat = vat;
            this.country = country;
            this.billingCountry = billingCountry;
        }

        public Long getId() {
            return id;
        }

        public BigDecimal getVat() {
            return vat;
        }
        public String getCountry() { return country;}
        public String getBillingCountry() { return billingCountry;}
    }

    public ProfitCalculatorNewImpl(BigDecimal default_vat, Map<Long, ChannelProfitLossData> channelsMap, String default_currency, Map<String, BigDecimal> rates, Set<String> vatOnCountry, boolean isAmazon, String vies) {
        // A null default_vat throws NullPointerException here; null rates or vatOnCountry become
        // empty, while channelsMap is kept as given.
        Preconditions.checkNotNull(default_vat);
        this.default_vat = default_vat;
        this.channelsMap = channelsMap;
        this.default_currency = default_currency;
        this.rates = rates == null ? new HashMap<String, BigDecimal>() : rates;
        this.vatOnCountry = vatOnCountry == null ? new HashSet<String>() : vatOnCountry;
        this.isAmazon = isAmazon;
        this.vies = vies;
    }

    /**
     * Computes the profit of an order row, net of VAT, costs and fees,
     * tracing each step. Refunded rows yield zero.
     * @param order
     * @return
     */
    public BigDecimal calcProfitLoss(Map<String, Object> order, ProfitLossTracer profitLossTracer) {

        ProfitLossDataNew data = new ProfitLossDataNew(order, channelsMap, vies);
        // isZero compares by value, so 0.00 counts as zero; any other refund, partial or negative,
        // ends the calculation with a trace.
        if(!isZero(data.rrefund_price)) {
        	 profitLossTracer.addTrace("pl_row_refund is _refundPrice_: profit for this row is zero", "_refundPrice_", data.rrefund_price); 
            return BigDecimal.ZERO;
        }

        // getVat_1 and getVat_2 apply the same rule; vat_1 nets the revenue and vat_2 nets the
        // discount markup.
        Vat vat_1 = getVat_1(data);
        Vat vat_2 = getVat_2(data);
        
        BigDecimal _rowAmount = data.rprice.multiply(data.rquantity);
        
        profitLossTracer.addTrace("pl_row_calc for sku _sku_", "_sku_", Objects.toString(order.get("sku")));
        profitLossTracer.addTrace("pl_row_amount: _rprice_ * _rquantity_ = _rowAmount_",    "_rprice_", data.rprice, "_rquantity_", data.rquantity, "_rowAmount_", _rowAmount); 

        BigDecimal rowAmount;
        
        // Shipping price is added only when it is positive; a zero or negative value leaves the
        // row amount unchanged.
        if (data.rshipping_price.compareTo(BigDecimal.ZERO) > 0) {
        	rowAmount = _rowAmount.add(data.rshipping_price);
        	profitLossTracer.addTrace("pl_row_amount_with_shipping: _rowAmount_ + _shippingPrice_ = _newRowAmount_",    "_rowAmount_", _rowAmount, "_shippingPrice_", data.rshipping_price, "_newRowAmount_", rowAmount); 
        }else {
        	rowAmount = _rowAmount;
        }        
        
        // Example: a row amount of 122 at VAT 22 uses multiplier 1.2200 and gives 100.00, so
        // vatRemoved is 22.00.
        BigDecimal productTotalWithoutIva = vat_1.removeVatFromAmount(rowAmount);

        BigDecimal vatRemoved = rowAmount.subtract(productTotalWithoutIva);
        // The percentage is recovered from the multiplier: (1.2200 − 1) × 100 = 22.0000.
        profitLossTracer.addTrace("pl_row_remove_vat: _rowAmount_ - _vatAmount_ (_vatPerc_%) = _result_",
                "_rowAmount_", rowAmount,
                "_vatPerc_", vat_1.vat.subtract(BigDecimal.ONE).multiply(BigDecimal.valueOf(100)),
                "_vatAmount_", vatRemoved,
                "_result_", productTotalWithoutIva);

        
        BigDecimal costQuantity = data.rquantity; 
        profitLossTracer.addTrace("pl_row_cost_quantity: = _value_", "_value_", costQuantity);
        
        // Cost uses the sold quantity, e.g. 2 × 15 = 30.
        BigDecimal productCost = costQuantity.multiply(data.rprice_cost);
        profitLossTracer.addTrace("pl_row_product_cost: _costQuantity_ * _rpriceCost_ = _productCost_", 
                "_costQuantity_", costQuantity, "_rpriceCost_", data.rprice_cost, "_productCost_", productCost);

        BigDecimal marketplaceFee = data.rmarketplace_fee;
        if(!isZero(marketplaceFee)) {
        	profitLossTracer.addTrace("pl_row_marketplace_fees: _value_", "_value_", marketplaceFee);
        }
        
        BigDecimal shippingCost = data.rshipping_cost; 
        if(!isZero(shippingCost)) {
        	profitLossTracer.addTrace("pl_row_shipping_cost: _value_",  "_value_", shippingCost);
        }
        
        // The discount markup is netted with vat_2 and added to the profit, not subtracted from
        // it.
        BigDecimal discountSiteSr = vat_2.removeVatFromAmount(data.rprice_discount_markup);
        if(!isZero(discountSiteSr)) {
        	profitLossTracer.addTrace("pl_row_discountSiteSr without vat: _price_ - _vatAmount_ (_vatPerc_%) = _result_",  
        			"_price_", data.rprice_discount_markup, 
        			"_vatPerc_", vat_2.vat.subtract(BigDecimal.ONE).multiply(BigDecimal.valueOf(100)), 
        			"_vatAmount_", data.rprice_discount_markup.subtract(discountSiteSr), 
        			"_result_", discountSiteSr);  
        } 
        
        if(!isZero(data.rpaypal_fee)) {
        	profitLossTracer.addTrace("pl_row_paypal_fee: _value_",  "_value_", data.rpaypal_fee);
        }

        // Example: 100.00 − 30 − 5 − 8 − 0 + 0 = 57.00.
        BigDecimal amount = productTotalWithoutIva
            .subtract(productCost)
            .subtract(shippingCost)
            .subtract(marketplaceFee)
            .subtract(data.rpaypal_fee)
            .add(discountSiteSr);
        		    
        // The formula text exists only for the trace and omits zero terms, so it may show fewer
        // terms than the subtraction above.
        String formula = productTotalWithoutIva.toEngineeringString();
        if(!isZero(productCost))
        	formula += " - " + profitLossTracer.format(productCost);
        if(!isZero(shippingCost))
        	formula += " - " + profitLossTracer.format(shippingCost);
        if(!isZero(marketplaceFee))
        	formula += " - " + profitLossTracer.format(marketplaceFee);
        if(!isZero( data.rpaypal_fee))
        	formula += " - " +  profitLossTracer.format(data.rpaypal_fee);
        if(!isZero(discountSiteSr))
        	formula += " + " + profitLossTracer.format(discountSiteSr);
        
        profitLossTracer.addTrace("pl_row_profit_loss: _formula_ = _result_", "_formula_", formula, "_result_", amount);
         	
        // The cash-on-delivery price is deducted before conversion, so it is converted along with
        // the rest of the amount.
        amount = addCodPrice(data, amount, profitLossTracer); 
        amount = withRates(data,  amount, profitLossTracer);
        return amount;
    }



	protected BigDecimal withRates(ProfitLossDataNew data, BigDecimal amount, ProfitLossTracer profitLossTracer) {
		// Uses the same lookup rule as the legacy withRates; a trace is written only when a rate
		// is applied.
		if(default_currency!= null && !data.currency.isEmpty() && !data.currency.equalsIgnoreCase(default_currency))
			if(rates.containsKey(data.currency + default_currency)) {
				BigDecimal rate = rates.get(data.currency + default_currency);
				BigDecimal result = amount.multiply(rate);
				profitLossTracer.addTrace("pl_with_rate converted from _sourceCurrency_ to _destCurrency_: _amount_ * _rate_ = _result_", 
					"_sourceCurrency_", data.currency, "_destCurrency_", default_currency, "_amount_", amount, "_rate_", rate, "_result_", result);
				return result;
			}
		return amount;
	}


	protected BigDecimal addCodPrice(ProfitLossDataNew data, BigDecimal amount, ProfitLossTracer profitLossTracer) {
		if(data.payment_code.equalsIgnoreCase("cod") || data.masterPaymentCode.equalsIgnoreCase("cod")) {
			BigDecimal res = amount.subtract(data.rcod_price);
			
			profitLossTracer.addTrace("pl_remove cod_price: _amount_ - _codPrice_ = _result_", 
					"_amount_", amount,
					"_codPrice_", data.rcod_price,
					"_result_", res
			);
			
			return res;
		}
		return amount;
	}
	
	protected Vat getVat_1(ProfitLossDataNew data) {
	    // noVat returns vat_zero, whose multiplier of 1 leaves amounts unchanged apart from
	    // rounding to two decimals.
	    if (data.noVat) {
	        return vat_zero;
	    }
	    return new Vat(data.vat, data.channelVat, default_vat);
	}

    /**
     * compareTo ignores scale, unlike equals, so 0 and 0.00 both count as zero; a null argument
     * throws NullPointerException.
     */
    static boolean isZero(BigDecimal x) {
        return x.compareTo(BigDecimal.ZERO) == 0;
    }

    protected Vat getVat_2(ProfitLossDataNew data) {
        if (data.noVat) {
            return vat_zero;
        }
        return new Vat(data.vat, data.channelVat, default_vat);
    }

	/**
	 * With all rates zero, the constructor falls through to the zero default, giving a multiplier
	 * of 0 / 100 + 1 = 1.0000.
	 */
	public static final Vat vat_zero = new Vat(BigDecimal.ZERO,  BigDecimal.ZERO, BigDecimal.ZERO);
	
	/**
	 * Unlike getVat_1, this decides on the channel billing country and prefers the channel VAT
	 * over the row VAT; any other vies value, ITA, or a listed country falls through to the normal
	 * rate.
	 */
	protected Vat getVat_3(ProfitLossDataNew data) {
		
		String channelCountry = data.channelBillingCountry;

		// outside Italy and the VAT countries: no VAT when vies is missing, unknown or active
		if(!"ITA".equals(channelCountry) && !vatOnCountry.contains(channelCountry)) {
		    if (Strings.isNullOrEmpty(vies) || vies.equals("unknown")) {
		        return vat_zero;
		    }
			if ("active".equals(vies)) {
		        return vat_zero;
			}
		}

		return new Vat(data.channelVat, data.vat, default_vat);

	}

    /**
     * Holds one plus the chosen rate over 100, rounded HALF_UP to four decimals; the row rate
     * wins, then the channel rate, then the default.
     */
    static class Vat {
        private final BigDecimal vat;

        public Vat(BigDecimal orderRowVat, BigDecimal channelVat, BigDecimal default_vat) {
            BigDecimal _vat;
            if (!isZero(orderRowVat)) {
                _vat = orderRowVat;
            } else if (!isZero(channelVat)) {
                _vat = channelVat;
            } else {
                _vat = default_vat;
            }
            // Example: 22 gives 0.2200 + 1 = 1.2200, and 7.555 gives 1.0756 after rounding.
            vat = _vat.divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP).add(BigDecimal.ONE);
        }

        /**
         * Zero amounts return ZERO directly; other amounts are divided and rounded HALF_UP to two
         * decimals, e.g. 10 / 1.2200 = 8.1967… → 8.20.
         */
        BigDecimal removeVatFromAmount(BigDecimal amount) {
            if (isZero(amount)) {
                return BigDecimal.ZERO;
            }
            return amount.divide(vat, 2, RoundingMode.HALF_UP);
        }

        @Override
        public String toString() {
            return vat.toString();
        }
    }

}
