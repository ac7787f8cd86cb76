/*
 * Listing price pinned to a given total. getTotal skips markup, VAT and fee delta: it adds
 * shipping to the stored total, then converts currency and rounds. Methods that need the markup or
 * VAT breakdown, and every copy-with method and clone, throw UnsupportedOperationException.
 */
package com.veldeza.common.pricing;

public class FixedListingPrice extends ListingPriceImpl {

	/**
	 * Boxed Double, so a null value throws NullPointerException when getTotal unboxes it.
	 */
	private Double totalPrice;

	public FixedListingPrice(Double basePrice, Double totalPrice, MarkupCalculator markupCalculator,
			VatCalculator vatCalculator, Shipping shipping, MarketplaceFeeDelta feeDelta,
			CurrencyCalculator currencyCalculator, RoundingCalculator roundingCalculator) {
		super(basePrice, markupCalculator, vatCalculator, shipping, feeDelta, currencyCalculator, roundingCalculator);
		this.totalPrice = totalPrice;
	}

	public double getVat() {
		throw new UnsupportedOperationException();
	}

	@Override
	public double getTotal() {
		// For example, a total of 20 plus shipping of 5 at a ratio of 1.1 gives 27.5 before
		// rounding.
		Double res = totalPrice + getShipping();

		// apply conversion and rounding
		if (currencyCalculator != null) {
			// Conversion happens before rounding, so the rounded figure is in channel currency.
			// Each step is skipped when its calculator is null.
			res = currencyCalculator.fromCatalogToMarketplaceChannelCurrency(res);
		}

		if (roundingCalculator != null) {
			res = roundingCalculator.apply(res);
		}

		return res;
	}

	@Override
	public double getTotalMarkup() {
		throw new UnsupportedOperationException();
	}

	@Override
	public double getMarkupFixed() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Copy-with operations are refused, so a fixed price cannot be re-derived with different
	 * calculators; a new instance must be built instead.
	 */
	@Override
	public ListingPriceImpl with(VatCalculator _vatCalculator) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ListingPriceImpl with(MarkupCalculator _markupCalculator) {
		throw new UnsupportedOperationException();
	}

	@Override
	public FixedListingPrice with(Shipping _shipping) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ListingPriceImpl with(MarketplaceFeeDelta _feeDelta) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ListingPriceImpl withCurrency(CurrencyCalculator _currencyCalculator) {
		throw new UnsupportedOperationException();
	}

	@Override
	public FixedListingPrice withRounding(RoundingCalculator _roundingCalculator) {
		throw new UnsupportedOperationException();
	}

	@Override
	public FixedListingPrice clone() {
		throw new UnsupportedOperationException();
	}
}
