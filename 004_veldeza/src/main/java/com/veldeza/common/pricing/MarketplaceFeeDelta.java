/*
 * Pairs a precomputed fee delta amount with the MarketplaceFee it came from, so a listing price
 * can add the amount and later ask that same fee configuration to split a final price.
 */
package com.veldeza.common.pricing;

import java.math.BigDecimal;

/**
 * The marketplace fee delta added to a listing price, with the marketplace fee it comes from.
 */
public class MarketplaceFeeDelta {

	private final double fee;
	
	private final MarketplaceFee markupCalculator;

	public MarketplaceFeeDelta(double fee,MarketplaceFee markupCalculator) {
		super();
		this.fee = fee;
		this.markupCalculator = markupCalculator;
	}
	
	public double getFeeDelta() {
		return fee;
	}
	
	/**
	 * BigDecimal.valueOf goes through Double.toString, so 0.1 becomes exactly 0.1 rather than its
	 * binary expansion.
	 */
	public MarketplaceFeeDeltaCalculator.ListingFeeAndVat extracListingFeeAndVatFromFinalPrice(double price,double external_shipping_price) {
		return markupCalculator.extracListingFeeAndVatFromFinalPrice(
				BigDecimal.valueOf(price), BigDecimal.valueOf(external_shipping_price));
	}

	/**
	 * Keeps the same MarketplaceFee; asRepriced passes 0 so the amount drops out of the total
	 * while the fee configuration stays available.
	 */
	public MarketplaceFeeDelta cloneWith(double _fee) {
		return new MarketplaceFeeDelta(_fee, markupCalculator);
	}

	public MarketplaceFee getMarketplaceFee() {
		return markupCalculator;
	}
	
	
}
