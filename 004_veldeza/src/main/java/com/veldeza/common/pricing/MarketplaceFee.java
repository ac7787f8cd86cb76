/*
 * Configures how a marketplace fee is computed for a channel category and hands the arithmetic to
 * a MarketplaceFeeDeltaCalculator built once in the private constructor. Instances come either
 * from the static build factory, which substitutes a failing variant when the category is missing
 * but the markup setting asks for a marketplace fee, or from the Builder, which collects VAT,
 * PayPal and currency settings. calculateListingMarketplaceFeeDelta first writes the fee
 * configuration to an optional TracePrice, then asks the calculator for the delta on price plus
 * shipping.
 */
package com.veldeza.common.pricing;

import com.google.common.base.MoreObjects;
import com.veldeza.common.CommonCore;
import com.veldeza.common.listing.TracePrice;
import com.veldeza.common.model.db.master.Channel_category;
import com.veldeza.common.model.db.master.Loc_country;
import com.veldeza.common.model.json.IMarkupSetting;
import com.veldeza.common.model.json.MarkupSetting;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class MarketplaceFee {

	
	
	/**
	 * Defaults are zero listing VAT, zero PayPal percentage and fixed fee, a currency factor of 1,
	 * a fresh MarkupSetting and no billing country until withMarketplaceVat is called.
	 */
	public static class Builder {	
		
		private Channel_category channelCategory;
		private double listingVatPerc = 0;
		private MarkupSetting markupSetting = new MarkupSetting();
		Supplier<Loc_country> billingCountry;
		private double paypalPerc=0d;
		private double paypalFixedFee=0d;
		private double fromEurToCurrency = 1d;
		
		/**
		 * 
		 * @param channelCategory NOT OPTIONAL (at least the empty one)
		 */
		public Builder(Channel_category channelCategory) {
			this.channelCategory=channelCategory;
		}
		
		/**
		 * Includes the vat on the marketplace fee, using a billing country with the given vat.
		 * @param marketplace_vat
		 * @return
		 */
		public Builder withMarketplaceVat(Double marketplace_vat) {
			// Turns on VAT for the marketplace fee and uses a new Loc_country carrying only the
			// given VAT; the supplier returns that same instance on every call.
			markupSetting.setInclude_vat_marketplace_fee(true);
			Loc_country loc_country = new Loc_country();
			loc_country.setVat(marketplace_vat);
			this.billingCountry=()->loc_country;
			return this;
		}
		
		public Builder withPaypalPerc(double _paypalPerc) {
			this.paypalPerc=_paypalPerc;
			return this;
		}
		
		public Builder withPaypalFixedFee(double _paypalFixedFee) {
			this.paypalFixedFee=_paypalFixedFee;
			return this;
		}
		
		public Builder withFromEurToCurrency(double _fromEurToCurrency) {
			this.fromEurToCurrency=_fromEurToCurrency;
			return this;
		}
		
		public Builder withListingVat(double _listingVatPerc) {
			this.listingVatPerc=_listingVatPerc;
			return this;
		}
		
		/**
		 * Calls the private constructor directly, so the failing variant that the static build
		 * makes for a missing category is not applied here.
		 */
		public MarketplaceFee build() {
			return new MarketplaceFee( channelCategory, listingVatPerc, markupSetting,billingCountry,
					paypalPerc,paypalFixedFee,fromEurToCurrency);
		}
		
		
		/**
		 * Fee percentage of the first price range
		 * @param sale_fee_perc
		 * @return
		 */
		public Builder withFeePerc1(double sale_fee_perc) {
			// The fee setters write straight into the Channel_category given to the Builder, so
			// the caller's object changes too, and a null category makes them throw
			// NullPointerException.
			channelCategory.setSale_fee_perc(sale_fee_perc);
			return this;
		}
		
		
		/**
		 * Sets the threshold price and the percentage traced for prices above it, alongside
		 * withFeePerc1 for prices up to it.
		 */
		public Builder withFeePerc2(double price_max,double sale_fee_perc2) {
			channelCategory.setPrice_max(price_max);
			channelCategory.setSale_fee_perc2(sale_fee_perc2);
			return this;
		}
		
		public Builder withFixedFee(double sale_fee) {
			channelCategory.setSale_fee(sale_fee);
			return this;
		}
		
		
	}
	
	
	/**
	 * Built once from the constructor arguments and never replaced; both the fee calculation and
	 * the traced VAT and extra fee rates come from it.
	 */
	private MarketplaceFeeDeltaCalculator marketplaceFeeCalculator;	
	
	private Channel_category channelCategory;
	
	
	private MarketplaceFee(Channel_category channelCategory, Double listing_vat, IMarkupSetting m
			,Supplier<Loc_country> billingCountry,
			 double paypalPerc,double paypalFixedFee,double fromEurToCurrency) {
		marketplaceFeeCalculator = MarketplaceFeeDeltaCalculator.getMarketplaceFeeCalculator(
				channelCategory, listing_vat, m,billingCountry,paypalPerc,paypalFixedFee,fromEurToCurrency);		
		this.channelCategory=channelCategory;
	}
	
	public static Builder builder(Channel_category channelCategory) {
		return new Builder(channelCategory);
	}
	
	
	
	/**
	 * m is dereferenced only when channelCategory is null, because of short-circuit evaluation,
	 * and must then be non-null; otherwise a normal instance is returned.
	 */
	public static MarketplaceFee build(Channel_category channelCategory, Double listing_vat, IMarkupSetting m
			,Supplier<Loc_country> billingCountry,double paypalPerc,double paypalFixedFee,double fromEurToCurrency) {
		
		
		//category is missing: return an object that if you want to calc a marketplace fee throws an exception.
		if (null==channelCategory && m.getInclude_marketplace_fee()) {			
			// Construction still succeeds; only a later fee calculation fails, adding a trace
			// criterion when a trace is given and then throwing ListingException with an empty
			// argument map.
			return new MarketplaceFee(channelCategory,listing_vat, m,billingCountry, paypalPerc,paypalFixedFee,fromEurToCurrency) {
				@Override
				public Double calculateListingMarketplaceFeeDelta(String priceId,double price, double price_shipping,TracePrice tp) {
					if (null!=tp)
						tp.addCriteria(CommonCore.TRANSLATION_CONTEXT, "tp_criteria marketplace fee: unable to calculate marketplace fee because of missing channel_category");
					Map<String,Object> mapArgs = new HashMap<String,Object>();
					throw new ListingException("Missing channel category: unable to calculate marketplace fee",CommonCore.TRANSLATION_CONTEXT,
							null,mapArgs);
				}
			};
		}
		return new MarketplaceFee(channelCategory,listing_vat, m,billingCountry, paypalPerc,paypalFixedFee,fromEurToCurrency);
	}

	
	/**
	 * priceId is only a label in the trace; the calculator receives the sum, e.g. price 20 and
	 * shipping 5 give 25.
	 */
	public Double calculateListingMarketplaceFeeDelta(String priceId,double price, double price_shipping,TracePrice tp) {		
		printBaseConfig(priceId,price, price_shipping,tp);
		return marketplaceFeeCalculator.calculateListingMarketplaceFeeDelta(price+price_shipping,tp);
	}
	
	private void printBaseConfig(String priceDescriptor,double price, double price_shipping,TracePrice tp) {	
		
		// Nothing is written without a trace or without a category, so a missing category is
		// traced only by the failing subclass.
		if (tp==null) return;
		
		if (channelCategory!=null) {
		
			tp.addCriteria(CommonCore.TRANSLATION_CONTEXT, "tp_criteria channel_category: _value1_","_value1_",
					 channelCategory.getCategory_id()+", "+channelCategory.getPath_name());
			
					
			if (price_shipping<=0) 
				tp.addCriteria(CommonCore.TRANSLATION_CONTEXT, "_value1_ at start is _value2_","_value1_",priceDescriptor,
						"_value2_",price);		
			else
				tp.addCriteria(CommonCore.TRANSLATION_CONTEXT, 
						"_value1_ at start is price _value2_ + price_shipping _priceShipping_ = _total_"
						,"_value1_",priceDescriptor,"_value2_",price,"_priceShipping_",price_shipping,
						"_total_",price + price_shipping);				
			
			
			
			// Scaled by 100 for display as percentages, e.g. a rate of 0.22 is shown as 22.
			double marketplaceVatPerc=marketplaceFeeCalculator.getMarketplaceVatPerc()*100;
			double listingVatPerc=marketplaceFeeCalculator.getListingVatPerc()*100;
			
			
			
			// getRule_type must be non-null here; price_part traces both percentage bands around
			// price_max, the fixed fee on the first band, and the maximum fee when positive.
			if (channelCategory.getRule_type().equals("price_part"))  {
				
				tp.addCriteria(CommonCore.TRANSLATION_CONTEXT, "tp_criteria marketplace fee rule: _value1_","_value1_",
						channelCategory.getRule_type());
				
				tp.addCriteria(CommonCore.TRANSLATION_CONTEXT, "tp_criteria marketplace fee price <= _value0_,  perc: _value1_% fixed: _value2_","_value0_",
						channelCategory.getPrice_max(),"_value1_",channelCategory.getSale_fee_perc(),"_value2_",tp.fixedFormat(channelCategory.getSale_fee()));
				
				tp.addCriteria(CommonCore.TRANSLATION_CONTEXT, "tp_criteria marketplace fee price > _value0_,  perc: _value1_% ","_value0_",
						channelCategory.getPrice_max(),"_value1_",channelCategory.getSale_fee_perc2());
				
				if (channelCategory.getSale_fee_max()>0) 
					tp.addCriteria(CommonCore.TRANSLATION_CONTEXT, "tp_criteria marketplace fee max fee: _value1_%","_value1_",
							channelCategory.getSale_fee_max());
				
				if (listingVatPerc>0) tp.addCriteria(CommonCore.TRANSLATION_CONTEXT, "tp_criteria offer vat: _value0_%","_value0_",listingVatPerc);
				if (marketplaceVatPerc>0) tp.addCriteria(CommonCore.TRANSLATION_CONTEXT, "tp_criteria marketplace fee vat: _value0_%",
						"_value0_",marketplaceVatPerc);
				
				if (channelCategory.getSale_fee_max()>0)
					tp.addCriteria(CommonCore.TRANSLATION_CONTEXT, "tp_criteria fee max is: _value1_%"
							,"_value1_",tp.fixedFormat(channelCategory.getSale_fee_max()));
				
			} else {
				
				// Other rule types trace the fixed fee when positive, then one percentage when
				// price_max is exactly 0, or both bands otherwise; getPrice_max must be non-null
				// for equals.
				if (channelCategory.getSale_fee()>0) 
					tp.addCriteria(CommonCore.TRANSLATION_CONTEXT, "tp_criteria marketplace fee fixed: _value1_%","_value1_",
							tp.fixedFormat(channelCategory.getSale_fee()));
				
				if (channelCategory.getPrice_max().equals(0d))
					tp.addCriteria(CommonCore.TRANSLATION_CONTEXT, "tp_criteria marketplace fee perc: _value1_%","_value1_",
							channelCategory.getSale_fee_perc());
				else {
					tp.addCriteria(CommonCore.TRANSLATION_CONTEXT, "tp_criteria marketplace fee perc: _value1_% if final price is <= max: _value2_"
							,"_value1_",channelCategory.getSale_fee_perc(),"_value2_",tp.fixedFormat(channelCategory.getPrice_max()));
					tp.addCriteria(CommonCore.TRANSLATION_CONTEXT, "tp_criteria marketplace fee perc: _value1_% if final price is > max: _value2_"
							,"_value1_",channelCategory.getSale_fee_perc2(),"_value2_",tp.fixedFormat(channelCategory.getPrice_max()));
				}
				// Unlike the price_part branch, the offer VAT line is written even when it is 0.
				tp.addCriteria(CommonCore.TRANSLATION_CONTEXT, "tp_criteria offer vat: _value0_%","_value0_",listingVatPerc);
				if (marketplaceVatPerc>0) tp.addCriteria(CommonCore.TRANSLATION_CONTEXT, "tp_criteria marketplace fee vat: _value0_%",
						"_value0_",marketplaceVatPerc);
				
				if (channelCategory.getPrice_max().equals(0d)) {}
			}
			
			// Shown scaled by 100, e.g. an extra fee of 0.015 appears as 1.5.
			if (!marketplaceFeeCalculator.getExtraFeePerc().equals(BigDecimal.ZERO)) {				
				tp.addCriteria(CommonCore.TRANSLATION_CONTEXT, "tp_criteria marketplace extra fee: _value0_%","_value0_",
						marketplaceFeeCalculator.getExtraFeePerc().multiply(BigDecimal.valueOf(100.0)));
			}
		}
		
		
	}
	
	/**
	 * MarketplaceFeeDelta calls this after converting its double arguments to BigDecimal.
	 */
	public MarketplaceFeeDeltaCalculator.ListingFeeAndVat extracListingFeeAndVatFromFinalPrice(BigDecimal price,BigDecimal external_shipping_price) {
		return marketplaceFeeCalculator.extracListingFeeAndVatFromFinalPrice(price,external_shipping_price);
	}

	
	public String toString() {
		// Labelled with MarketplaceFeeDeltaCalculator's class name, showing the category id and
		// the calculator.
		return MoreObjects.toStringHelper( 
				MarketplaceFeeDeltaCalculator.class )
				.add("channelCategory", channelCategory.getCategory_id())
				.add("marketplaceFeeCalculator",marketplaceFeeCalculator).toString();
		
		
	}
	
	
}
