/*
 * Price of a listing, with shipping, VAT and marketplace-fee hooks. The default method splits the
 * fees and VAT contained in the final total.
 */
package com.veldeza.common.pricing;

import java.math.BigDecimal;
import java.math.RoundingMode;

public interface ListingPrice {

	double getTotal();

	double getShipping();

	double getExternalShippingPrice();

	default MarketplaceFeeDeltaCalculator.ListingFeeAndVat extracListingFeeAndVatFromFinalPrice() {

		VatCalculator vatCalculator = getVatCalculator();
		MarketplaceFee marketplaceFee = getMarketplaceFee();

		BigDecimal finalPrice = BigDecimal.valueOf(getTotal());

		if (marketplaceFee == null) {

			if (vatCalculator != null) {
				// discover vat on final price

				BigDecimal listingVatPerc = BigDecimal.valueOf(vatCalculator.getVat_perc() / 100d)
						.setScale(4, RoundingMode.HALF_UP);

				BigDecimal add = BigDecimal.ONE.add(listingVatPerc);

				// VAT inside a gross price is total / (1 + rate) × rate. The rate is kept to 4
				// places, the division to 8, and the VAT to 2. For example, 122 at 22 percent
				// gives 122 / 1.22 = 100, so the VAT is 22.00.
				BigDecimal vat = finalPrice.divide(add, 8, RoundingMode.HALF_UP)
						.multiply(listingVatPerc)
						.setScale(2, RoundingMode.HALF_UP);

				// Only the fourth component, VAT, is nonzero; every fee part is zero.
				return new MarketplaceFeeDeltaCalculator.ListingFeeAndVat(BigDecimal.ZERO, BigDecimal.ZERO,
						BigDecimal.ZERO, vat, BigDecimal.ZERO);

			}

			// With neither a fee nor a VAT calculator, every component is zero.
			return new MarketplaceFeeDeltaCalculator.ListingFeeAndVat(BigDecimal.ZERO, BigDecimal.ZERO,
					BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
		}

		// With a marketplace fee present, the whole split is delegated to it, passing the external
		// shipping price along with the total.
		return marketplaceFee
				.extracListingFeeAndVatFromFinalPrice(finalPrice, new BigDecimal(getExternalShippingPrice()));

	}

	VatCalculator getVatCalculator();

	MarketplaceFee getMarketplaceFee();

	double getStartingPrice();

	boolean hasShipping();

}
