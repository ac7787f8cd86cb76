/*
 * Checks that PUT /listing/{id}/release answers 1 and resets the listing row. After the call the
 * row must be inactive, with an empty marketplace listing id, action, status and message class set
 * to none, and run_request set to 0. The listing is seeded in an error state with non-default
 * values in each of those columns, so every reset can be seen.
 */
package com.veldeza.company.ws.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.company.ws.CompanyWsTestSupport;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ListingControllerTest extends CompanyWsTestSupport {

	@Test
	void releasedListingIsFreedFromItsMarketplaceItem() throws Exception {
		long shop = shop("pre_sales");
		long catalog = catalog("custom", "{}");
		long product = product(catalog, "SKU-L1", "Blue mug", 9.5);
		long listing = insert(DB + ".listing", "INSERT INTO " + DB + ".listing (shop, catalog, product, sku, active, listing_id, action, status, message_class, message_code,"
				+ " message_content, run_request, created, modified) VALUES (?, ?, ?, 'SKU-L1', 1, 'MP-123', 'update', 'error', 'error', 'E1', 'rejected', 7, NOW(3), NOW(3))",
				shop, catalog, product);

		JsonNode res = json(mvc.perform(put("/listing/" + listing + "/release").cookie(cookies)));

		assertTrue(res.path("success").asBoolean(), res.toString());
		assertEquals("1", res.path("root").asText());
		Map<String, Object> row = jdbc.queryForMap("SELECT active, listing_id, action, status, message_class, run_request FROM " + DB + ".listing WHERE id = ?", listing);
		// Numeric columns are read through Number so the check holds whichever integer type the
		// driver returns.
		assertEquals(0, ((Number) row.get("active")).intValue());
		assertEquals("", row.get("listing_id"));
		assertEquals("none", row.get("action"));
		assertEquals("none", row.get("status"));
		assertEquals("none", row.get("message_class"));
		assertEquals(0L, ((Number) row.get("run_request")).longValue());
	}
}
