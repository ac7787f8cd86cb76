/*
 * Checks the variable pricing path: PricingTier.build reads tiers from the context setting's
 * "variable_price" and applies them to an order total, and PricingStrategyOrdersTotal converts
 * order prices to EUR before summing. The helper builds a context per call with the bracket type,
 * the tier JSON and the amount already billed in the period, so tests share only the company. The
 * company starts as non-demo; one test switches it to demo to compare fees.
 */
package com.veldeza.payments.pricing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Loc_rate;
import com.veldeza.common.model.db.master.Sr_service;
import com.veldeza.payments.enums.PricingBracketTypeEnum;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The billed order total of the variable (orders) strategies and the pricing tiers they apply to it.
 */
class PricingTierRulesTest {

	private final Company company = new Company();

	PricingTierRulesTest() {
		company.setDemo(0);
	}

	/**
	 * The amount already billed is passed as the last payment amount, which the progressive tiers
	 * count from.
	 */
	private Double apply(PricingBracketTypeEnum type, String variablePrice, Double alreadyBilled, Double amount) throws Exception {
		PricingContext context = new PricingContext();
		context.setService(new Sr_service());
		context.setPricingBracketType(type);
		context.setSetting(new ObjectMapper().readTree("{\"variable_price\":" + variablePrice + "}"));
		context.setLastPaymentAmount(alreadyBilled);
		return PricingTier.build(company, context).apply(amount);
	}

	@Test
	void progressiveTiersChargeEachSliceOfTheRunningTotalAtItsOwnRate() throws Exception {
		// Tiers are listed out of order and their values are percentages. The running total goes
		// from 101325.39 to 131988.38. 3674.61 at 0.38% is 13.96 and 26988.38 at 0.25% is 67.47,
		// which sum to 81.43.
		String tiers = "[{\"min\":30000,\"value\":0.5},{\"min\":10000,\"value\":0.63},{\"min\":50000,\"value\":0.38},"
				+ "{\"min\":105000,\"value\":0.25},{\"min\":1000000,\"value\":0.2}]";

		// 3674.61 still at 0.38% up to 105000, the remaining 26988.38 at 0.25%
		assertEquals(81.43, apply(PricingBracketTypeEnum.percent_progressive, tiers, 101325.39, 30662.99), 0.005);
	}

	@Test
	void fixedPercentTierChargesTheWholeAmountAtTheRateReached() throws Exception {
		// 1500 reaches the 1000 tier, so all of it is charged at 2%, giving 30; 500 reaches only
		// the 0 tier, 1%, giving 5.
		String tiers = "[{\"min\":1000,\"value\":2},{\"min\":0,\"value\":1}]";

		assertEquals(30.0, apply(PricingBracketTypeEnum.percent_fixed, tiers, 0d, 1500d), 0.001);
		assertEquals(5.0, apply(PricingBracketTypeEnum.percent_fixed, tiers, 0d, 500d), 0.001);
	}

	@Test
	void feeTierChargesTheFeeOfTheRangeHoldingTheAmount() throws Exception {
		// 1200 falls in the second range (fee 25); 9000 is above every max and still gets 25. Once
		// the company is demo, the same 1200 gives 10.
		String ranges = "[{\"min\":0,\"max\":1000,\"value\":10},{\"min\":1000.01,\"max\":5000,\"value\":25}]";

		assertEquals(25.0, apply(PricingBracketTypeEnum.fee_fixed, ranges, 0d, 1200d), 0.001);
		assertEquals(25.0, apply(PricingBracketTypeEnum.fee_fixed, ranges, 0d, 9000d), 0.001);
		company.setDemo(1);
		assertEquals(10.0, apply(PricingBracketTypeEnum.fee_fixed, ranges, 0d, 1200d), 0.001);
	}

	private static Order_head order(Long id, String currency, Double price) {
		Order_head oh = new Order_head();
		oh.setId(id);
		oh.setCurrency(currency);
		oh.setPrice(price);
		return oh;
	}

	@Test
	void foreignOrdersAreConvertedToEurAndOrdersWithoutARateAreLeftOut() {
		// Only the company and an empty context are needed to compute the orders total.
		PricingStrategyOrders strategy = new PricingStrategyOrdersTotal(company, null, null, new PricingContext());
		Loc_rate usdToEur = new Loc_rate();
		usdToEur.setCurrency_in("USD");
		usdToEur.setCurrency_out("EUR");
		usdToEur.setRate(0.9);

		// EUR 100 counts as is, USD 100 at rate 0.9 gives 90 (rates are keyed by lowercase
		// currency), and JPY has no rate, so the total is 190 and only orders 1 and 2 are billed.
		Double total = strategy.computeVariablePart_Orders(
				List.of(order(1L, "EUR", 100d), order(2L, "USD", 100d), order(3L, "JPY", 10000d)), Map.of("usd", usdToEur));

		assertEquals(190.0, total, 0.001);
		assertEquals(List.of(1L, 2L), strategy.getOrdersBilled());
	}
}
