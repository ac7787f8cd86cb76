/*
 * Represents a listing price whose core amount comes from repricing instead of from markup and VAT
 * applied to the base price. The base price and calculators still go to the parent, so
 * getStartingPrice and the VAT calculator stay available. Each with method returns a new instance
 * that carries the repriced amount, so a price can be built step by step without losing it.
 */
package com.veldeza.common.pricing;

/**
 * A price set by repricing: the repriced amount replaces base, markup and VAT, while in-price
 * shipping, a marketplace fee delta, currency conversion and rounding still apply on top of it.
 */
public class RepricedListingPrice extends ListingPriceImpl {

	private final double repricedPrice;

	public RepricedListingPrice(double basePrice, double repricedPrice, MarkupCalculator markupCalculator,
			VatCalculator vatCalculator, Shipping shipping, MarketplaceFeeDelta feeDelta,
			CurrencyCalculator currencyCalculator, RoundingCalculator roundingCalculator) {
		super(basePrice, markupCalculator, vatCalculator, shipping, feeDelta, currencyCalculator, roundingCalculator);
		this.repricedPrice = repricedPrice;
	}

	@Override
	public double _getTotal() {
		// Example: repriced 50, in-price shipping 5 and fee delta 1.5 give 56.5. Currency
		// conversion runs before rounding, so rounding applies to the marketplace-currency amount.
		double res = repricedPrice + getShipping() + getFeeDelta();
		if (currencyCalculator != null) res = currencyCalculator.fromCatalogToMarketplaceChannelCurrency(res);
		if (roundingCalculator != null) res = roundingCalculator.apply(res);
		return res;
	}

	@Override
	public RepricedListingPrice with(MarketplaceFeeDelta _feeDelta) {
		// Each step can be attached only once; calling it on a price that already has that step
		// throws.
		if (this.feeDelta != null) throw new IllegalStateException();
		return new RepricedListingPrice(getStartingPrice(), repricedPrice, markupCalculator, vatCalculator,
				shipping, _feeDelta, currencyCalculator, roundingCalculator);
	}

	@Override
	public RepricedListingPrice withCurrency(CurrencyCalculator _currencyCalculator) {
		if (this.currencyCalculator != null) throw new IllegalStateException();
		return new RepricedListingPrice(getStartingPrice(), repricedPrice, markupCalculator, vatCalculator,
				shipping, feeDelta, _currencyCalculator, roundingCalculator);
	}

	@Override
	public RepricedListingPrice withRounding(RoundingCalculator _roundingCalculator) {
		if (this.roundingCalculator != null) throw new IllegalStateException();
		return new RepricedListingPrice(getStartingPrice(), repricedPrice, markupCalculator, vatCalculator,
				shipping, feeDelta, currencyCalculator, _roundingCalculator);
	}

	@Override
	public RepricedListingPrice clone() {
		return new RepricedListingPrice(getStartingPrice(), repricedPrice, markupCalculator, vatCalculator,
				shipping, feeDelta, currencyCalculator, roundingCalculator);
	}
}
