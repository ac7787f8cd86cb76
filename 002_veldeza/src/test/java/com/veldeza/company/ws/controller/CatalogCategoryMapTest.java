/*
 * Seeds one catalog with two Kitchen categories, Mugs and Plates, and links it to a pre-sales
 * shop. The tests then drive that shop catalog's categories_map endpoint and its CSV export
 * through MockMvc. The first map request adds the catalog's categories as map rows, and the later
 * tests make that request before they search or export. The statement that removes this shop
 * catalog's map rows is handed to deleteAfter with its id.
 */
package com.veldeza.company.ws.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.company.ws.CompanyWsTestSupport;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A shop's category map, whose ids the code reads as BigInteger (BIGINT UNSIGNED columns), and
 * its export through the export-profile-custom meta template of the seed.
 */
class CatalogCategoryMapTest extends CompanyWsTestSupport {

	/**
	 * Id of the shop–catalog link made in setup; every request path and the cleanup statement use
	 * it.
	 */
	private long shopCatalog;

	@BeforeEach
	void catalogWithTwoCategories() {
		long shop = shop("pre_sales");
		long catalog = catalog("custom", "{}");
		// category3 is left empty in both rows, which is why each exported line shows two
		// semicolons in a row.
		insert(DB + ".catalog_category", "INSERT INTO " + DB + ".catalog_category (catalog, category1, category2, category3, created, modified)"
				+ " VALUES (?, 'Kitchen', 'Mugs', '', NOW(3), NOW(3))", catalog);
		insert(DB + ".catalog_category", "INSERT INTO " + DB + ".catalog_category (catalog, category1, category2, category3, created, modified)"
				+ " VALUES (?, 'Kitchen', 'Plates', '', NOW(3), NOW(3))", catalog);
		shopCatalog = shopCatalog(shop, catalog);
		// The statement is bound to this test's shop catalog id, so it removes only the map rows
		// these requests add.
		deleteAfter("DELETE FROM " + DB + ".shop_category_map WHERE shop_catalog = ?", shopCatalog);
	}

	@Test
	void categoriesMapAddsTheCatalogCategories() throws Exception {
		JsonNode res = json(mvc.perform(get("/catalog/shop/" + shopCatalog + "/categories_map").cookie(cookies)));

		assertTrue(res.path("success").asBoolean(), res.toString());
		JsonNode map = res.path("root").path("map");
		assertEquals(2, map.size(), res.toString());
		assertEquals("Mugs", map.get(0).path("catalog_category2").asText());
		assertEquals("Plates", map.get(1).path("catalog_category2").asText());
		// isNew is checked on the first row only; both rows come from this same first request.
		assertTrue(map.get(0).path("isNew").asBoolean());
	}

	@Test
	void searchedCategoriesMapIsPagedAfterTheSearch() throws Exception {
		// This first call fills the map and its answer is ignored; the search runs on the second
		// call.
		mvc.perform(get("/catalog/shop/" + shopCatalog + "/categories_map").cookie(cookies));

		// The query 'plates' must keep only the Plates row, and limit 1 applies after the search,
		// so the one row returned is Plates, not the first Mugs row.
		JsonNode res = json(mvc.perform(get("/catalog/shop/" + shopCatalog + "/categories_map").cookie(cookies)
				.param("query", "plates").param("start", "0").param("limit", "1")));

		assertTrue(res.path("success").asBoolean(), res.toString());
		JsonNode map = res.path("root").path("map");
		assertEquals(1, map.size(), res.toString());
		assertEquals("Plates", map.get(0).path("catalog_category2").asText());
	}

	@Test
	void categoryMapExportWritesTheMappedCategories() throws Exception {
		mvc.perform(get("/catalog/shop/" + shopCatalog + "/categories_map").cookie(cookies));
		// Gives each row a channel category built from its second level, e.g. CONCAT('CH-',
		// 'Mugs') gives CH-Mugs, which becomes the last CSV field.
		jdbc.update("UPDATE " + DB + ".shop_category_map SET channel_category = CONCAT('CH-', catalog_category2) WHERE shop_catalog = ?", shopCatalog);

		String csv = mvc.perform(get("/catalog/shop/" + shopCatalog + "/categories/export").cookie(cookies))
				.andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);

		// Each line is category1;category2;category3;channel category ended by CRLF, with Mugs
		// before Plates.
		assertEquals("Kitchen;Mugs;;CH-Mugs\r\nKitchen;Plates;;CH-Plates\r\n", csv);
	}
}
