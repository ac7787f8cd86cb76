/*
 * Seeds two paid orders before each test, one in March and one in April. Two endpoints that read
 * order dates are then checked. The first is the post-sales timing dashboard grouped by month; the
 * second is the check call of the fees-per-day export for March 1 to May 1. Dates are stored
 * without a zone, so both results depend on the conversion keeping each order in its own month and
 * day.
 */
package com.veldeza.company.ws.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.company.ws.CompanyWsTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs that read orders' dates through CONVERT_TZ, which needs MariaDB's time-zone tables
 * (create-databases.sh loads them); the orders are in 2031, a year no other test uses.
 */
class OrderTimeZoneTest extends CompanyWsTestSupport {

	@BeforeEach
	void twoPaidOrdersInTwoMonths() {
		long shop = shop("post_sales");
		String order = "INSERT INTO " + DB + ".order_head (shop, code, marketplace_code, status, hidden, billed, price, currency, buyer_name,"
				+ " date_order, date_payment, created, modified) VALUES (?, ?, 'Custom', ?, 0, 0, ?, 'EUR', 'Mario Rossi', ?, ?, NOW(3), NOW(3))";
		// Each payment falls five minutes after its order on the same day, so the two orders give
		// two distinct days.
		insert(DB + ".order_head", order, shop, "TZ-1", "accepted", 30, "2031-03-10 12:00:00", "2031-03-10 12:05:00");
		insert(DB + ".order_head", order, shop, "TZ-2", "sent", 12.5, "2031-04-20 12:00:00", "2031-04-20 12:05:00");
	}

	@Test
	void dashboardTimingGroupsTheOrdersByMonth() throws Exception {
		JsonNode res = json(mvc.perform(get("/dashboard/postsales/timing").param("groupby", "MONTH").cookie(cookies)));

		assertTrue(res.path("success").asBoolean(), res.toString());
		List<String> months = new ArrayList<>();
		for (JsonNode row : res.path("root").path("data")) {
			// Rows from other years belong to other data in the same database and are skipped.
			if (row.path("year").asInt() == 2031) {
				months.add(row.path("month").asText() + ":" + row.path("count").asText());
			}
		}
		// Month 3 and month 4 with one order each, in the order the rows come back.
		assertEquals(List.of("3:1", "4:1"), months, res.toString());
	}

	@Test
	void feesPerDayCountsTheDaysWithPaidOrders() throws Exception {
		JsonNode res = json(mvc.perform(get("/export/profile/feesperday/download/check")
				.param("start_date", "2031-03-01").param("end_date", "2031-05-01").cookie(cookies)));

		assertTrue(res.path("success").asBoolean(), res.toString());
		// One day per paid order here, so the expected count is 2.
		assertEquals(2, res.path("root").path("counter").asInt(), res.toString());
	}
}
