/*
 * Seeds one shop catalog with two listings and checks the counts the listing report gives for it.
 * One listing has action insert and no error; the other has action update and message class error.
 * The report nests root entries, shops and catalogs. The test reads the first of each, so it
 * relies on the shop_catalog filter leaving only this catalog there.
 */
package com.veldeza.company.ws.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.company.ws.CompanyWsTestSupport;

import org.junit.jupiter.api.Test;

/**
 * The listing report counts each shop catalog's listings; it reads shop_catalog.id as BigInteger.
 */
class ListingReportTest extends CompanyWsTestSupport {

	@Test
	void reportCountsTheListingsOfTheShopCatalog() throws Exception {
		long shop = shop("pre_sales");
		long catalog = catalog("custom", "{}");
		long shopCatalog = shopCatalog(shop, catalog);
		// One statement serves both listings; product, sku, action and message_class are the
		// parameters that differ.
		String listing = "INSERT INTO " + DB + ".listing (shop, catalog, product, sku, active, skip, listing_id, action, status, message_class, created, modified)"
				+ " VALUES (?, ?, ?, ?, 1, 0, '', ?, 'none', ?, NOW(3), NOW(3))";
		insert(DB + ".listing", listing, shop, catalog, product(catalog, "MUG-1", "Blue mug", 9.5), "MUG-1", "insert", "none");
		insert(DB + ".listing", listing, shop, catalog, product(catalog, "PLT-1", "White plate", 4), "PLT-1", "update", "error");

		JsonNode res = json(mvc.perform(get("/listing/report").param("shop_catalog", String.valueOf(shopCatalog)).cookie(cookies)));

		assertTrue(res.path("success").asBoolean(), res.toString());
		JsonNode report = res.path("root").get(0).path("shops").get(0).path("catalogs").get(0);
		assertEquals(shopCatalog, report.path("shop_catalog").asLong(), res.toString());
		// insertions counts both listings, while insert, update and errors count one listing each.
		assertEquals(2, report.path("insertions").asInt(), report.toString());
		assertEquals(1, report.path("insert").asInt());
		assertEquals(1, report.path("update").asInt());
		assertEquals(1, report.path("errors").asInt());
	}
}
