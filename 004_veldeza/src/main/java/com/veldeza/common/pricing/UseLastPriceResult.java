/*
 * Builds a MarkupCalculatorResult from the last published prices. With no variation prices set,
 * applyTo rewrites only price, VAT and extra_info. Because isRepricing is forced true while
 * noReprice stays empty, the stored no_repricing_price is kept.
 */
package com.veldeza.common.pricing;

import com.veldeza.common.CommonCore;
import com.veldeza.common.listing.TracePrice;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;

import java.util.Optional;

/**
 * Repricing result that keeps the last published price, already at or below the lowest competitor
 * price; the variation prices on the listing are left as they are.
 */
public class UseLastPriceResult extends MarkupCalculatorResult {

	private final Optional<Shipping> shipping;
	private final CurrencyCalculator currencyCalculator;

	public UseLastPriceResult(ListingPrice lastPrice, ListingPrice lastPrice_noshipping, Optional<Shipping> shipping,
			CurrencyCalculator currencyCalculator) {
		// No product is passed, so VAT comes only from the last price's calculator. Without one,
		// applyTo leaves the listing's VAT as it is.
		super(null);
		this.shipping = shipping == null ? Optional.empty() : shipping;
		this.currencyCalculator = currencyCalculator;
		setPrice(lastPrice);
		setPrice_noshipping(lastPrice_noshipping);
		if (lastPrice.getVatCalculator() != null) {
			setVat_perc(lastPrice.getVatCalculator().getVat_perc());
		}
	}

	@Override
	protected boolean isRepricing() {
		return true;
	}

	@Override
	protected double getShippingCost() {
		// Shipping cost comes from the passed Shipping rather than from the price; empty gives 0.
		return shipping.map(Shipping::getCost_shipping).orElse(0d);
	}

	@Override
	public void traceComposition(Listing l, Product p, TracePrice tp) {
		if (tp == null) return;
		// currencyCalculator is dereferenced here, so tracing needs a non-null one.
		tp.addComposition(CommonCore.TRANSLATION_CONTEXT, "tp_composition last published price kept: _value1_ _currency_",
				"_value1_", tp.decimalFormat(getPrice()), "_currency_", currencyCalculator.getMarketplaceChannelCurrency());
		super.traceComposition(l, p, tp);
	}
}
