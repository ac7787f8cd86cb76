package com.veldeza.common.pricing;

import com.google.common.base.MoreObjects;
import com.veldeza.common.CommonCore;
import com.veldeza.common.listing.TracePrice;
import com.veldeza.common.model.db.master.Channel_category;
import com.veldeza.common.model.db.master.Loc_country;
import com.veldeza.common.model.json.IMarkupSetting;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.function.Supplier;

/**
 * Works out how much a listing price must grow so that it also pays the marketplace fee, the extra
 * fee, the PayPal fee and the VAT on them. The percentage fields hold fractions (0.22 for 22), not
 * 0-100 values.
 */
public class MarketplaceFeeDeltaCalculator {
	
	/**
	 * @param channelCategory
	 * @param listingVatPerc
	 * @param markupSetting
	 * @param billingCountry
	 * @param paypalPerc
	 * @param paypalFixedFee
	 * @param fromEurToCurrency
	 */
	public static MarketplaceFeeDeltaCalculator getMarketplaceFeeCalculator(
			Channel_category channelCategory,
			Double listingVatPerc,
			IMarkupSetting markupSetting,
			final Supplier<Loc_country> billingCountry,
			double paypalPerc,
			double paypalFixedFee,
			double fromEurToCurrency
	){
		// listingVatPerc is unboxed into a double here, so a null value throws a
		// NullPointerException.
		return new MarketplaceFeeDeltaCalculator(channelCategory, listingVatPerc, markupSetting, billingCountry, paypalPerc, paypalFixedFee, fromEurToCurrency);
	}
	
	
	private static final BigDecimal _100 = BigDecimal.valueOf(100);
	
	/** By default the perc is applied to the base price to calculate the fee. You can pass an extra perc (2nded) to increase the fee. 
		 This perc is applied on the [base price + fixed price], setting the price so that it will cover the cost the eBay fee */
	private final double appliedPerc;	
	/** the perc to be applied in the 2nd scaglione of price */
	private final double appliedPerc2;
	
	/**
	 * Sale fee plus paypal fixed fee, including vat, moved to currency
	 */
	private final BigDecimal saleFeeToApply;
	
	/**
	 * Sale fee Max, moved to currency and including marketplace vat
	 */
	private final BigDecimal saleFeeMaxToApply;
	/** the price on which the percentage should be applied. From this on the perc2 should be used */
	private final BigDecimal price_max;
	/** max: the max price can't pass the price_max. basePriceMax is the max priceto apply to make sure we follow this constraint */
	private final String rule_type;
	/** the base price to apply on the maximum calculation for this listing */
	private final BigDecimal basePriceMax;
	private final double listingVatPerc;
	private final double marketplaceVatPerc;
	
	private final BigDecimal feePerc;
	private final BigDecimal feePerc2;
	private final BigDecimal saleFee;
	private final BigDecimal sale_fee_max;
	private final double paypalPerc; 
	private final double paypalFixedFee; 
	/**
	 * Extra fee coming from markupSetting
	 */
	private final BigDecimal extraFeePerc;
	
	/**
	 * 
	 * @param channelCategory
	 * @param inListingVatPerc
	 * @param markupSetting
	 * @param billingCountry supplies the marketplace vat country. used only if markupSetting.getInclude_vat_marketplace_fee() is true
	 * @param inPaypalPerc the perc that should be applied on the price and added as fee
	 * @param inPaypalFixedFee the fixed fee that should be applied on the price and added as fee
	 * @param fromEurToCurrency
	 */
	private MarketplaceFeeDeltaCalculator(Channel_category channelCategory, double inListingVatPerc, IMarkupSetting markupSetting, final Supplier<Loc_country> billingCountry, double inPaypalPerc, double inPaypalFixedFee, double fromEurToCurrency){
		// Zero or negative VAT counts as no VAT. The VAT and PayPal fields must be set before
		// calculateAppliedPerc and extracListingFeeAndVatFromFinalPrice run below, because both
		// read them.
		if(inListingVatPerc > 0d) {
			listingVatPerc = inListingVatPerc / 100d;
		} else {
			listingVatPerc = 0; // could be -1
		}
		// we're not considering customer country, but billing country
		if(markupSetting.getInclude_vat_marketplace_fee()){
			final Loc_country bc = billingCountry.get();
			if(bc == null) {
				throw new RuntimeException("Unable to load marketplace vat to be used to calculate vat's fees");
			}
			if(bc.getVat() == null) {
				throw new RuntimeException("Unable to load marketplace vat to be used to calculate vat's fees cause country " + bc.getVat() + " is null");
			}
			marketplaceVatPerc = bc.getVat() / 100d;
		} else {
			marketplaceVatPerc = 0d;
		}
		if(inPaypalPerc > 0d) {
			paypalPerc = inPaypalPerc / 100d;
		} else {
			paypalPerc = 0d; // could be -1
		}
		paypalFixedFee = inPaypalFixedFee;
		BigDecimal fromEurToCurrencyBD = BigDecimal.valueOf(fromEurToCurrency);
		// With no category or marketplace fee disabled, only the PayPal part stays active and
		// rule_type becomes "none".
		if(markupSetting.getInclude_marketplace_fee() && channelCategory != null){
			// feePerc, feePerc2, extraFeePerc, saleFee, price_max, rule_type and sale_fee_max must
			// all be set before the call to extracListingFeeAndVatFromFinalPrice further down,
			// because that method reads them.
			feePerc = BigDecimal.valueOf(channelCategory.getSale_fee_perc().doubleValue()).divide(_100, 4, RoundingMode.HALF_UP);
			feePerc2 = BigDecimal.valueOf(channelCategory.getSale_fee_perc2().doubleValue()).divide(_100, 4, RoundingMode.HALF_UP);
			extraFeePerc = BigDecimal.valueOf(markupSetting.getExtrafee_perc().doubleValue()).divide(_100, 4, RoundingMode.HALF_UP);
			saleFee = BigDecimal.valueOf(channelCategory.getSale_fee().doubleValue());
			
			price_max = BigDecimal.valueOf(channelCategory.getPrice_max().doubleValue());
			rule_type = channelCategory.getRule_type();
			sale_fee_max = BigDecimal.valueOf(channelCategory.getSale_fee_max().doubleValue());
			
			// This changes the caller's category object. feePerc was already taken from the
			// unclamped value above, so only appliedPerc sees the cap at 99. The cap keeps the
			// denominator in calculateAppliedPerc from reaching zero.
			if(channelCategory.getSale_fee_perc() >= 100d){
				channelCategory.setSale_fee_perc(99d);
			}
			
			appliedPerc = calculateAppliedPerc(channelCategory.getSale_fee_perc() + markupSetting.getExtrafee_perc());
			appliedPerc2 = calculateAppliedPerc(channelCategory.getSale_fee_perc2() + markupSetting.getExtrafee_perc());
			if(marketplaceVatPerc == 0d){ // avoid 0's
				saleFeeMaxToApply = BigDecimal.valueOf(channelCategory.getSale_fee_max().doubleValue()).divide(fromEurToCurrencyBD, 2, RoundingMode.HALF_UP);
			} else {
				// Example: a max of 10 with 22% marketplace VAT and a rate of 1 gives 12.20.
				saleFeeMaxToApply = BigDecimal.valueOf(channelCategory.getSale_fee_max().doubleValue()).multiply(BigDecimal.ONE.add(BigDecimal.valueOf(marketplaceVatPerc))).divide(fromEurToCurrencyBD, 2, RoundingMode.HALF_UP);
			}
			
			// Example with a rate of 1: sale fee 0.35, marketplace VAT 22%, listing VAT 10%,
			// PayPal fixed 0.30: 0.35*1.22*1.10 + 0.30*1.10 = 0.80 after rounding.
			saleFeeToApply = BigDecimal.valueOf(channelCategory.getSale_fee().doubleValue())
					.multiply(BigDecimal.ONE.add(BigDecimal.valueOf(marketplaceVatPerc)))
					.multiply(BigDecimal.ONE.add(BigDecimal.valueOf(listingVatPerc)))
					.add(BigDecimal.valueOf(paypalFixedFee).multiply(BigDecimal.ONE.add(BigDecimal.valueOf(listingVatPerc))))
					.divide(fromEurToCurrencyBD, 2, RoundingMode.HALF_UP); // already at final currency
			
			// rule_type comes from the category and must not be null. The limit becomes a base
			// price by removing listing VAT, fees, fee VAT and the PayPal fee from price_max.
			if(rule_type.equals("price_part")){
				ListingFeeAndVat listingFeeAndVat = extracListingFeeAndVatFromFinalPrice(price_max, BigDecimal.ZERO);
				BigDecimal vat = listingFeeAndVat.vat();
				BigDecimal fee = listingFeeAndVat.fee();
				BigDecimal fee_vat = listingFeeAndVat.feeVat();
				BigDecimal paypalFee = listingFeeAndVat.paypalFee();
				
				basePriceMax = price_max
						.subtract(vat)
						.subtract(fee)
						.subtract(fee_vat)
						.subtract(paypalFee)
						.multiply(BigDecimal.valueOf(1).add(BigDecimal.valueOf(listingVatPerc)))
						.divide(fromEurToCurrencyBD, 2, RoundingMode.HALF_UP)
						.setScale(2, RoundingMode.HALF_UP);
			} else {
				// A zero or negative price_max leaves no threshold, so the whole price uses
				// appliedPerc.
				if(price_max.compareTo(BigDecimal.ZERO) > 0){
					ListingFeeAndVat listingFeeAndVat = extracListingFeeAndVatFromFinalPrice(price_max, BigDecimal.ZERO);
					BigDecimal vat = listingFeeAndVat.vat();
					BigDecimal fee = listingFeeAndVat.fee();
					BigDecimal fee_vat = listingFeeAndVat.feeVat();
					BigDecimal paypalFee = listingFeeAndVat.paypalFee();
					
					basePriceMax = price_max
							.subtract(vat)
							.subtract(fee)
							.subtract(fee_vat)
							.subtract(paypalFee)
							.multiply(BigDecimal.valueOf(1).add(BigDecimal.valueOf(listingVatPerc)))
							.divide(fromEurToCurrencyBD, 2, RoundingMode.HALF_UP)
							.setScale(2, RoundingMode.HALF_UP);
				} else {
					basePriceMax = BigDecimal.ZERO;
				}
			}
		} else {
			extraFeePerc = BigDecimal.ZERO;
			feePerc = BigDecimal.ZERO;
			feePerc2 = BigDecimal.ZERO;
			saleFee = BigDecimal.ZERO;
			
			sale_fee_max = BigDecimal.ZERO;
			saleFeeMaxToApply = BigDecimal.ZERO;
			price_max = BigDecimal.ZERO;
			rule_type = "none";
			
			appliedPerc = calculateAppliedPerc(0d);
			appliedPerc2 = 0d;
			
			saleFeeToApply = BigDecimal.valueOf(paypalFixedFee)
					.multiply(BigDecimal.ONE.add(BigDecimal.valueOf(listingVatPerc)))
					.divide(fromEurToCurrencyBD, 2, RoundingMode.HALF_UP); // already at final currency
			
			basePriceMax = BigDecimal.ZERO;
		}
	}
	
	public BigDecimal getExtraFeePerc() {
		return extraFeePerc;
	}
	
	/**
	 * Converts a fee percentage into the percentage to add to a price so that the price also covers the fee and its vat
	 * @param _sfp the fee percentage (0-100)
	 */
	private double calculateAppliedPerc(double _sfp){
		double sfp;
		if(paypalPerc > 0d){
			sfp = (_sfp / 100d + paypalPerc);
		} else {
			sfp = (_sfp / 100d );
		}
		
		double sfpMVat = (_sfp / 100d);
		
		if(marketplaceVatPerc == 0d && listingVatPerc == 0d){
			return sfp > 0d ? ((1d / (1d - sfp)) - 1d) : 0d;
		} else if(marketplaceVatPerc == 0d){
			return sfp > 0d ? ((1d / (1d - sfp - sfp * listingVatPerc)) - 1d) : 0d;
		} else if(listingVatPerc == 0d){
			return sfp > 0d ? ((1d / (1d - sfp - sfpMVat * marketplaceVatPerc)) - 1d) : 0d;
		}
		//			1/(1-x-0.229x-(0.23*0.229)x) -1
		return sfp > 0d ? ((1d / (1d - sfp - sfpMVat * marketplaceVatPerc - sfpMVat * marketplaceVatPerc * listingVatPerc - sfp * listingVatPerc)) - 1d) : 0d;
	}
	
	public double getListingVatPerc() {
		return listingVatPerc;
	}
	
	public double getMarketplaceVatPerc() {
		return marketplaceVatPerc;
	}
	
	/**
	 * FEE CALCOLATION CAN RETURN ANOTHER CURRENCY (multiplied by exchange rate), THERFORE THE RETURNED VALUE SHOULD NOT BE
	 * SWAPPED TO EUR BY USING EXCHANGE_RATE VARIABLE, BUT PRICE REQUIRE IT (internal: saleFeeToApply is already at final currency, so eventual execution for saleFeeMaxToApply)
	 * 
	 * the returned fee number must be divided by the exchange rate so that it's at Eur.
	 * @param _price
	 * @param tp
	 */

	public double calculateListingMarketplaceFeeDelta(
			final double _price,
			final TracePrice tp){
		
		// Everything below works on the price rounded to cents.
		final BigDecimal price = BigDecimal.valueOf(_price).setScale(2, RoundingMode.HALF_UP);
		final BigDecimal saleFeeToApplyBD = saleFeeToApply;
		
		BigDecimal ret;
		if(rule_type.equals("price_part")){
			
			BigDecimal feeBase1;
			BigDecimal feeBase2;
			// The price is split at basePriceMax. The part up to the limit uses appliedPerc and
			// the rest uses appliedPerc2. The fixed fee belongs to the first part.
			if(basePriceMax.compareTo(BigDecimal.ZERO) > 0 && (price.compareTo(basePriceMax) > 0)){ // min 0 can be negative
				feeBase1 = basePriceMax.add(saleFeeToApplyBD);
				feeBase2 = price
								.add(saleFeeToApplyBD)
								.subtract(feeBase1);
			} else {
				feeBase1 = price.add(saleFeeToApplyBD);
				feeBase2 = BigDecimal.ZERO;
			}

			BigDecimal feePart1 = feeBase1.multiply(BigDecimal.valueOf(appliedPerc)); 

			// always sum second quote even if it's 0
			BigDecimal feePart2 = feeBase2.multiply(BigDecimal.valueOf(appliedPerc2)); // applied_perc2_fee

			if(tp != null){
				tp.addExecution(CommonCore.TRANSLATION_CONTEXT, "tp_execution marketplace fee part1: _value1_", "_value1_", feePart1);
				tp.addExecution(CommonCore.TRANSLATION_CONTEXT, "tp_execution marketplace fee part2: _value1_", "_value1_", feePart2);
			}
			
			ret = feePart1
					.add(feePart2)
					.add(saleFeeToApplyBD)
					.setScale(2, RoundingMode.HALF_UP);
			
			if(tp != null){
				tp.addExecution(CommonCore.TRANSLATION_CONTEXT, "tp_execution marketplace fee total is: _value1_", "_value1_", ret);
			}
		} else { // any rule_type but "price_part"
			boolean isPaypalFeeActive = paypalPerc > 0 || paypalFixedFee > 0;
			boolean isExtraFeeActive = extraFeePerc.compareTo(BigDecimal.ZERO) != 0;
			// For these rules the whole price moves to the second rate once it passes the limit.
			// The ranges are not split.
			if(basePriceMax.compareTo(BigDecimal.ZERO) != 0 && (price.compareTo(basePriceMax) > 0)){ // price > basePriceMax
				BigDecimal base_price = price.add(saleFeeToApplyBD);
				// A higher or equal second rate is applied directly. A lower one could make a
				// price just over the limit cheaper than one just below it, so the branch below
				// compares against price_max.
				if(appliedPerc2 >= appliedPerc) {
					ret = base_price
							.multiply(BigDecimal.valueOf(appliedPerc2))
							.add(saleFeeToApplyBD)
							.setScale(2, RoundingMode.HALF_UP);
				} else { // appliedPerc2 < appliedPerc
					ListingFeeAndVat listingFeeAndVat = extracListingFeeAndVatFromFinalPrice(price_max, BigDecimal.ZERO);
					BigDecimal fee = listingFeeAndVat.fee();
					BigDecimal fee_vat = listingFeeAndVat.feeVat();
					BigDecimal paypalFee = listingFeeAndVat.paypalFee();
					
					BigDecimal price_max_fee = fee.add(fee_vat).add(paypalFee);
					
					BigDecimal applied_perc2_fee = base_price.multiply(BigDecimal.valueOf(appliedPerc2)).add(saleFeeToApplyBD).setScale(2, RoundingMode.HALF_UP);
					
					if(applied_perc2_fee.add(base_price).compareTo(price_max) >= 0) { // if the sum of the price with the fee >= max price we use appliedPerc2
						ret = applied_perc2_fee;
					} else {
						
						if(price_max_fee.compareTo(applied_perc2_fee) > 0){
							// This returns just enough fee for price plus fee to pass price_max by
							// one cent.
							ret = price_max.subtract(price).add(BigDecimal.valueOf(0.01));
						} else {
							ret = applied_perc2_fee;
						}
					}
					
				}
				
				if(tp != null){
					if(isPaypalFeeActive) {
						if (isExtraFeeActive) {
							tp.addExecution(CommonCore.TRANSLATION_CONTEXT, "tp_execution marketplace and extra fee and paypal used fee2% resulted in: _value1_", "_value1_", ret);
						} else {
							tp.addExecution(CommonCore.TRANSLATION_CONTEXT, "tp_execution marketplace and paypal used fee2% resulted in: _value1_", "_value1_", ret);
						}
					} else { // no paypal
						if (isExtraFeeActive) {
							tp.addExecution(CommonCore.TRANSLATION_CONTEXT, "tp_execution marketplace and extra fee used fee2% resulted in: _value1_", "_value1_", ret);
						} else {
							tp.addExecution(CommonCore.TRANSLATION_CONTEXT, "tp_execution marketplace used fee2% resulted in: _value1_", "_value1_", ret);
						}
					}
				}
			} else { // 1st part of price level - below
				BigDecimal base_price = price.add(saleFeeToApplyBD);
				ret = base_price
						.multiply(BigDecimal.valueOf(appliedPerc))
						.add(saleFeeToApplyBD);
				if(tp != null){
					boolean isMarketplaceFeeActive = feePerc.compareTo(BigDecimal.ZERO) > 0 || saleFee.compareTo(BigDecimal.ZERO) > 0;
					if(isMarketplaceFeeActive && isPaypalFeeActive) {
						if (isExtraFeeActive) {
							tp.addExecution(CommonCore.TRANSLATION_CONTEXT, "tp_execution marketplace and extra fee and paypal used fee1% resulted in: _value1_", "_value1_", ret);
						} else {
							tp.addExecution(CommonCore.TRANSLATION_CONTEXT, "tp_execution marketplace and paypal used fee1% resulted in: _value1_", "_value1_", ret);
						}
					} else if(isMarketplaceFeeActive) {
						if (isExtraFeeActive) {
							tp.addExecution(CommonCore.TRANSLATION_CONTEXT, "tp_execution marketplace and extra fee used fee1% resulted in: _value1_", "_value1_", ret);
						} else {
							tp.addExecution(CommonCore.TRANSLATION_CONTEXT, "tp_execution marketplace used fee1% resulted in: _value1_", "_value1_", ret);
						}
					} else if (isPaypalFeeActive) {
						tp.addExecution(CommonCore.TRANSLATION_CONTEXT, "tp_execution paypal fee resulted in: _value1_", "_value1_", ret);
					}
				}
			}
		}
		
		// The cap is compared in the final currency and applies only when a positive maximum is
		// set.
		if(saleFeeMaxToApply.compareTo(BigDecimal.ZERO) > 0 && ret.compareTo(saleFeeMaxToApply) > 0){
			if(tp != null){
				tp.addExecution(CommonCore.TRANSLATION_CONTEXT, "tp_execution marketplace resulted fee is > fee_max so we return it: ", "_value1_", saleFeeMaxToApply);
			}
			return saleFeeMaxToApply.doubleValue();
		}
		
		return ret.doubleValue();
	}
	
	/**
	 * The applied percentage that increase the price cause of fee
	 */
	public double getAppliedPerc() {
		return appliedPerc;
	}

	/**
	 * The applied percentage that increase the price cause of fee 2nd step
	 */
	public double getAppliedPerc2() {
		return appliedPerc2;
	}
	
	public record ListingFeeAndVat(BigDecimal fee, BigDecimal extraFee, BigDecimal feeVat, BigDecimal vat, BigDecimal paypalFee) {
	}
	
	/**
	 * we need to extract listing final fee plus vat from the final price
	 * @param final_price the final price, vat included
	 * @param external_shipping_price use this to calculate the fee
	 */
	public ListingFeeAndVat extracListingFeeAndVatFromFinalPrice(BigDecimal final_price, BigDecimal external_shipping_price){
	    
		final BigDecimal listingVatPerc = BigDecimal.valueOf(this.listingVatPerc).setScale(4, RoundingMode.HALF_UP);
		
		final BigDecimal add = BigDecimal.ONE.add(listingVatPerc);
		BigDecimal vat = final_price
				.divide(add, 8, RoundingMode.HALF_UP)
				.multiply(listingVatPerc)
				.setScale(2, RoundingMode.HALF_UP);
		
		BigDecimal priceForFeeCalculation = final_price.add(external_shipping_price); // add shipping if present to calcola fee
	   
	    BigDecimal totalFee;
	    if(rule_type.equals("price_part")){
	        
	        BigDecimal baseFee1;
	        BigDecimal baseFee2;
	        // price_part charges feePerc up to price_max and feePerc2 on the rest. Other rules
	        // charge one rate on the whole amount.
	        if(price_max.compareTo(BigDecimal.ZERO) > 0 && (priceForFeeCalculation.compareTo(price_max) > 0)){
	            baseFee1 = price_max;
	            baseFee2 = priceForFeeCalculation.subtract(price_max);
	        } else {
	            baseFee1 = priceForFeeCalculation;
	            baseFee2 = BigDecimal.ZERO;
	        }

	        // always use final price: price and shipping
	        totalFee = saleFee
	                .add(baseFee1.multiply(feePerc).setScale(8, RoundingMode.HALF_UP))
	                .add(baseFee2.multiply(feePerc2).setScale(8, RoundingMode.HALF_UP))
	                .setScale(2, RoundingMode.HALF_UP);
	    } else { // any other rule_type
	        BigDecimal fee;
	        if(price_max.compareTo(BigDecimal.ZERO) > 0 && (priceForFeeCalculation.compareTo(price_max) > 0)){
	            fee = priceForFeeCalculation.multiply(feePerc2).setScale(8, RoundingMode.HALF_UP);
	        } else {
	            fee = priceForFeeCalculation.multiply(feePerc).setScale(8, RoundingMode.HALF_UP);
	        }
	        // always use final price: price and shipping
	        totalFee = saleFee.add(fee).setScale(2, RoundingMode.HALF_UP);
	    }

	    // The cap limits only the marketplace fee. The extra fee and the fee VAT are added on top
	    // of it.
	    if(sale_fee_max.compareTo(BigDecimal.ZERO) > 0 && totalFee.compareTo(sale_fee_max) > 0){
	        totalFee = sale_fee_max;
	    }
	    
	    BigDecimal extraFee;
	    // BigDecimal.equals also compares scale, so a scale-4 zero takes the else branch. That
	    // branch still yields zero.
	    if(extraFeePerc.equals(BigDecimal.ZERO)) {
	        extraFee = BigDecimal.ZERO;
	    } else {
	        extraFee = priceForFeeCalculation.multiply(extraFeePerc).setScale(2, RoundingMode.HALF_UP);  // always use final price: price and shipping
	    }
	    
	    // note: add extra and marketplace fee
	    BigDecimal mVat = totalFee
	            .add(extraFee)
	            .multiply(BigDecimal.valueOf(marketplaceVatPerc).setScale(4, RoundingMode.HALF_UP))
	            .setScale(2, RoundingMode.HALF_UP);
	    
	    BigDecimal paypalFee = final_price
	    		.multiply(BigDecimal.valueOf(paypalPerc))
	    		.add(BigDecimal.valueOf(paypalFixedFee));
	    
	    return new ListingFeeAndVat(totalFee, extraFee, mVat, vat, paypalFee);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(MarketplaceFeeDeltaCalculator.class)
			.add("appliedPerc", appliedPerc)
			.add("appliedPerc2", appliedPerc2)
			.add("saleFeeToApply", saleFeeToApply)
			.add("saleFeeMaxToApply", saleFeeMaxToApply)
			.add("price_max", price_max)
			.add("rule_type", rule_type)
			.add("basePriceMax", basePriceMax)
			.add("listingVatPerc", listingVatPerc)
			.add("marketplaceVatPerc", marketplaceVatPerc)
			.add("feePerc", feePerc)
			.add("feePerc2", feePerc2)
			.add("extraFeePerc", extraFeePerc)
			.add("saleFee", saleFee)
			.add("sale_fee_max", sale_fee_max)
			.add("paypalPerc", paypalPerc)
			.add("paypalFixedFee", paypalFixedFee)
			.toString();
	}
	
}
