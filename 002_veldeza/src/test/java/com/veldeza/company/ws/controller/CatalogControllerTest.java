/*
 * Checks that a shop catalog's settings include a feedUrl only when the shop's marketplace needs
 * an exchange file. The same shop catalog is read twice. The second read follows a switch of its
 * marketplace code to 'Manomano', made through the channel join. Only the second reply may carry
 * the address.
 */
package com.veldeza.company.ws.controller;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.company.ws.CompanyWsTestSupport;

import org.junit.jupiter.api.Test;

class CatalogControllerTest extends CompanyWsTestSupport {

	@Test
	void shopSettingsGiveTheFeedUrlOnlyWhereTheMarketplaceNeedsAnExchangeFile() throws Exception {
		long shop = shop("pre_sales");
		long shopCatalog = shopCatalog(shop, catalog("custom", "{}"));

		JsonNode custom = json(mvc.perform(get("/catalog/shop/" + shopCatalog + "/settings").cookie(cookies)));
		// This renames the marketplace row reached through the shop's channel, not a per-shop
		// copy.
		jdbc.update("UPDATE marketplace m JOIN channel c ON c.marketplace = m.id JOIN " + DB + ".shop s ON s.channel = c.id"
				+ " SET m.code = 'Manomano' WHERE s.id = ?", shop);
		JsonNode manomano = json(mvc.perform(get("/catalog/shop/" + shopCatalog + "/settings").cookie(cookies)));

		assertTrue(custom.path("success").asBoolean(), custom.toString());
		assertTrue(custom.path("root").path("feedUrl").isMissingNode(), custom.toString());
		// The file name is built from company 1 and this shop's id.
		assertTrue(manomano.path("root").path("feedUrl").asText().endsWith("/company_1_shop_" + shop + ".csv"), manomano.toString());
	}
}
