/*
 * Runs ListingPriceCalculator for a product price under different MarkupSetting JSON and checks
 * the resulting price and what applyTo writes on a listing. The covered rules are markup
 * percentage plus a fixed amount, optional VAT on top, rounding by digits or up to .99, and
 * repricing that undercuts the lowest competitor price but never goes below a minimum markup.
 */
package com.veldeza.common.pricing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.json.MarkupSetting;
import com.veldeza.common.model.json.ShopCatalogSetting;

import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Listing price rules: markup, VAT, rounding and repricing against the lowest competitor price.
 */
class ListingPriceCalculatorTest {

	/**
	 * Turns VAT off and rounds to 2 digits, so the expected prices are the plain markup results.
	 */
	private static final String NO_VAT = "\"include_vat_price\":false,\"vat_perc\":0,\"round_digit\":2";

	private static MarkupSetting setting(String json) throws Exception {
		return new MarkupSetting(new ObjectMapper().readTree("{" + json + "}"));
	}

	private static Product product(double price1) {
		Product p = new Product();
		p.setPrice1(price1);
		return p;
	}

	/**
	 * Runs the calculator for a listing last published at lastPrice (null: never published).
	 */
	private static IMarkupCalculatorResult calculate(Product p, MarkupSetting ms, Listing l, double lastPrice, double lowestPrice) {
		Channel channel = new Channel();
		channel.setCurrency("EUR");
		channel.setVat(22d);
		// The same lastPrice fills both price arguments after the empty Optional, and lowestPrice
		// follows them. The channel runs in EUR with 22 VAT.
		ListingPriceCalculator calculator = new ListingPriceCalculator(channel, () -> null, l, Optional.empty(),
				lastPrice, lastPrice, lowestPrice, Set.of(), 1d, "EUR", "EUR");
		return calculator.calculate(p, ms, new ShopCatalogSetting(JsonNodeFactory.instance.objectNode()), null, null);
	}

	private static IMarkupCalculatorResult calculate(Product p, MarkupSetting ms) {
		return calculate(p, ms, new Listing(), 0d, 0d);
	}

	@Test
	void markupPercAndFixedAreAddedToBasePrice() throws Exception {
		// 100 plus 10% is 110, plus the fixed 2 gives 112.
		IMarkupCalculatorResult r = calculate(product(100), setting("\"markup_perc\":10,\"markup_fixed\":2," + NO_VAT));
		assertEquals(112d, r.getPrice(), 1e-9);
	}

	@Test
	void vatIsAddedOnBaseAndMarkup() throws Exception {
		IMarkupCalculatorResult r = calculate(product(100),
				setting("\"markup_perc\":10,\"markup_fixed\":2,\"include_vat_price\":true,\"vat_perc\":22,\"round_digit\":2"));
		// 112 from the markup, times 1.22 for 22% VAT, gives 136.64.
		assertEquals(136.64d, r.getPrice(), 1e-9);
	}

	@Test
	void vatAlreadyInPriceIsNotAddedButRecorded() throws Exception {
		IMarkupCalculatorResult r = calculate(product(100),
				setting("\"markup_perc\":10,\"markup_fixed\":2,\"include_vat_price\":false,\"vat_perc\":22,\"round_digit\":2"));
		assertEquals(112d, r.getPrice(), 1e-9);
		// The price stays 112, but the VAT share is extracted from it: 112 - 112 / 1.22 =
		// 20.196..., which is 20.20 at two digits.
		assertEquals(20.20d, r.getPriceAsListingPrice().extracListingFeeAndVatFromFinalPrice().vat().doubleValue(), 1e-9);
		Listing l = new Listing();
		r.applyTo(l, product(100));
		assertEquals(22d, l.getVat_perc(), 1e-9);
		assertEquals(112d, l.getPrice(), 1e-9);
	}

	@Test
	void roundingFollowsTheMarkupSetting() throws Exception {
		Product p = product(10);
		// 10 + 2.34 = 12.34. round_decimal_up lifts it to 12.99, while round_digit 1 gives 12.3.
		assertEquals(12.99d, calculate(p, setting("\"markup_fixed\":2.34,\"round_decimal_up\":true," + NO_VAT)).getPrice(), 1e-9);
		assertEquals(12.3d, calculate(p, setting("\"markup_fixed\":2.34,\"include_vat_price\":false,\"round_digit\":1")).getPrice(), 1e-9);
	}

	/**
	 * Repricing setup: the plain markup doubles 60 to 120, the step undercuts the lowest price by
	 * 1, and the floor is 60 plus 10%, that is 66.
	 */
	private static final String REPRICING = "\"markup_perc\":100,\"use_lowest_price\":true,\"lowest_price_step_fixed\":1,"
			+ "\"lowest_price_markup_perc_min\":10," + NO_VAT;

	@Test
	void repricingGoesBelowTheLowestPrice() throws Exception {
		IMarkupCalculatorResult r = calculate(product(60), setting(REPRICING), new Listing(), 0d, 100d);
		// The lowest competitor price 100 minus the step 1 gives 99, under the 120 that the markup
		// alone would give; applyTo stores that 120 as no_repricing_price.
		assertEquals(99d, r.getPrice(), 1e-9);
		Listing l = new Listing();
		r.applyTo(l, product(60));
		assertTrue(l.getExtra_info().get("repricing").asBoolean());
		assertEquals(120d, l.getExtra_info().get("no_repricing_price").asDouble(), 1e-9);
	}

	@Test
	void repricingNeverGoesBelowTheMinPrice() throws Exception {
		IMarkupCalculatorResult r = calculate(product(60), setting(REPRICING), new Listing(), 0d, 60d);
		// 60 - 1 = 59 would sit under the floor of 60 * 1.10 = 66, so the floor is used.
		assertEquals(66d, r.getPrice(), 1e-9);
	}

	@Test
	void repricingKeepsALastPriceAlreadyUnderTheLowest() throws Exception {
		Listing l = new Listing();
		l.setPrice(95d);
		l.setPrice_noshipping(95d);
		IMarkupCalculatorResult r = calculate(product(60), setting(REPRICING), l, 95d, 100d);
		// The last published price of 95 already undercuts 100, so the calculator returns
		// UseLastPriceResult and keeps 95 instead of moving to 99.
		assertInstanceOf(UseLastPriceResult.class, r);
		assertEquals(95d, r.getPrice(), 1e-9);
	}
}
