/*
 * Checks that calcProfitLoss under the Ebay channel keeps the VAT split on a B2B order to another
 * country.
 */
package com.veldeza.marketplace.ebay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldeza.marketplace.MarketplaceDriver;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EbayDriverTest {

	@Test
	void profitLossOfAnEbayOrderKeepsVatOnB2bOrdersAbroad() {
		Map<String, Object> order = new HashMap<>();
		order.put("rquantity", 2);
		order.put("rprice", 61.0);
		order.put("rvat_perc", 22);
		order.put("rmarketplace_fee", 10.0);
		// is_b2b 1 with channel DEU makes this a B2B sale abroad: 122 / 1.22 = 100, less the 10
		// fee.
		order.put("is_b2b", 1);
		order.put("channel_country", "DEU");

		// eBay's own rule: (2 * 61) / 1.22 - 10; the standard rule would drop the VAT here
		assertEquals(90.0, MarketplaceDriver.calcProfitLoss("Ebay", order, 22.0, "EUR", null), 1e-9);
	}
}
