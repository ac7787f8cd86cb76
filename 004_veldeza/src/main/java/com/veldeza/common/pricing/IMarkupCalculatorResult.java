/*
 * Result of a markup calculation. It gives the final price with and without shipping, both as
 * numbers and as ListingPrice objects. It can also apply itself to a listing and product, or trace
 * how the price was composed.
 */
package com.veldeza.common.pricing;

import com.veldeza.common.listing.TracePrice;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;

public interface IMarkupCalculatorResult {

	void applyTo(Listing l, Product p);

	void traceComposition(Listing l, Product p, TracePrice tp);

	double getPrice();

	double getPrice_noshipping();

	ListingPrice getPriceAsListingPrice();

	ListingPrice getPrice_noshippingAsListingPrice();

	MarkupCalculatorResult.ListingPriceComposition buildListingPriceComposition(Listing l);

}
