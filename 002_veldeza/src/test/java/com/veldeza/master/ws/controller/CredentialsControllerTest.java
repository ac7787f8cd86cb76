/*
 * Each test gets its own comparator marketplace with one active channel under a random code.
 * Afterwards the credentials, the channel and the marketplace are deleted in that order, so rows
 * that name the marketplace go before the marketplace itself. With an admin session, the tests
 * store credentials through the no-check endpoint and read the credential and sr_company_1.shop
 * tables to see what was written. They cover the company and channel of a stored credential, the
 * shops listed for one marketplace, and a nested shop template default overridden for one fixed
 * marketplace code.
 */
package com.veldeza.master.ws.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.master.WebServiceTestSupport;

import java.util.Map;
import java.util.UUID;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class CredentialsControllerTest extends WebServiceTestSupport {

	private String code;
	private long marketplace;
	private long channel;

	@BeforeEach
	void addComparatorMarketplace() {
		// Eight UUID characters keep the marketplace code unique across runs, e.g. Cmp1a2b3c4d.
		code = "Cmp" + UUID.randomUUID().toString().substring(0, 8);
		jdbc.update("INSERT INTO marketplace (code, name, description, marketplace_type, areas, setting, created, modified)"
				+ " VALUES (?, ?, '', 'comparator', '[]', '{}', NOW(3), NOW(3))", code, code);
		marketplace = jdbc.queryForObject("SELECT id FROM marketplace WHERE code = ?", Long.class, code);
		jdbc.update("INSERT INTO channel (name, marketplace, marketplace_area, channel_code, country, currency, lang, status, created, modified)"
				+ " VALUES (?, ?, 'EU', ?, 'IT', 'EUR', 'it', 'active', NOW(3), NOW(3))", code + " Italia", marketplace, code);
		// The channel is found through its marketplace, which has only this one channel.
		channel = jdbc.queryForObject("SELECT id FROM channel WHERE marketplace = ?", Long.class, marketplace);
	}

	@AfterEach
	void removeMarketplace() {
		jdbc.update("DELETE FROM credential WHERE marketplace = ?", marketplace);
		jdbc.update("DELETE FROM channel WHERE id = ?", channel);
		jdbc.update("DELETE FROM marketplace WHERE id = ?", marketplace);
	}

	@Test
	void storedCredentialIsSavedValidForTheCompanyChannel() throws Exception {
		Cookie[] cookies = signIn(ADMIN_EMAIL, ADMIN_PASSWORD);
		// Keys start with credential-, then the lowercased code and a dash, e.g.
		// credential-cmp1a2b3c4d-merchant-id for code Cmp1a2b3c4d.
		String prefix = "credential-" + code.toLowerCase() + "-";
		String body = "{\"" + prefix + "merchant-id\":\"M-42\",\"" + prefix + "username\":\"seller\",\"" + prefix + "password\":\"secret\"}";

		// The marketplace code goes in the path after no-check.
		JsonNode res = json(mvc.perform(post("/credential/no-check/" + code).cookie(cookies)
				.contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).content(body)));
		assertTrue(res.path("success").asBoolean(), res.toString());

		Map<String, Object> row = jdbc.queryForMap("SELECT company, channel, merchant_id, username, status FROM credential WHERE marketplace = ?", marketplace);
		// Numeric columns come back as some Number subtype, so they are compared through
		// longValue.
		assertEquals(COMPANY, ((Number) row.get("company")).longValue());
		assertEquals(channel, ((Number) row.get("channel")).longValue());
		assertEquals("M-42", row.get("merchant_id"));
		assertEquals("seller", row.get("username"));
		// The merchant id and username are split out of the prefixed keys into their own columns,
		// and the stored status must be valid.
		assertEquals("valid", row.get("status"));
	}

	/** The company's active shops can be listed for one marketplace. */
	@Test
	void activeShopsAreListedForOneMarketplace() throws Exception {
		Cookie[] cookies = signIn(ADMIN_EMAIL, ADMIN_PASSWORD);
		jdbc.update("INSERT INTO credential (company, channel, marketplace, merchant_id, status, created, modified)"
				+ " VALUES (?, ?, ?, 'M-7', 'valid', NOW(3), NOW(3))", COMPANY, channel, marketplace);
		// Found by marketplace, which has only this credential.
		long credential = jdbc.queryForObject("SELECT id FROM credential WHERE marketplace = ?", Long.class, marketplace);
		// A shop in the company 1 schema, tied to the credential and named after the code.
		jdbc.update("INSERT INTO sr_company_1.shop (company, channel, credential, name, status, used_for, setting, created, modified)"
				+ " VALUES (?, ?, ?, ?, 'active', 'pre_sales', '{}', NOW(3), NOW(3))", COMPANY, channel, credential, code);
		// The shop row is removed in finally, because removeMarketplace doesn't touch the shop
		// table.
		try {
			JsonNode res = json(mvc.perform(get("/credential/company/shops").cookie(cookies).accept(MediaType.APPLICATION_JSON)
					.param("filter", "[{\"property\":\"marketplace\",\"operator\":\"eq\",\"value\":" + marketplace + "}]")));
			assertTrue(res.path("success").asBoolean(), res.toString());
			assertEquals(1, res.path("root").size(), res.toString());
			// The one listed shop must carry the test channel.
			assertEquals(channel, res.path("root").get(0).path("channel").asLong());
		} finally {
			jdbc.update("DELETE FROM sr_company_1.shop WHERE credential = ?", credential);
		}
	}

	/** A Yatego shop starts with order download disabled, a key nested in the shop template. */
	@Test
	void yategoShopStartsWithOrderDownloadDisabled() throws Exception {
		Cookie[] cookies = signIn(ADMIN_EMAIL, ADMIN_PASSWORD);
		// A second marketplace with the fixed code the endpoint is called with; its name reuses
		// the random code, so the lookup by name finds exactly this row.
		jdbc.update("INSERT INTO marketplace (code, name, description, marketplace_type, areas, setting, created, modified)"
				+ " VALUES ('Yatego', ?, '', 'marketplace', '[]', '{}', NOW(3), NOW(3))", code + " Yatego");
		long yatego = jdbc.queryForObject("SELECT id FROM marketplace WHERE name = ?", Long.class, code + " Yatego");
		jdbc.update("INSERT INTO channel (name, marketplace, marketplace_area, channel_code, country, currency, lang, status, created, modified)"
				+ " VALUES ('Yatego Deutschland', ?, '', 'Yatego', 'DE', 'EUR', 'de', 'active', NOW(3), NOW(3))", yatego);
		// A shop meta template whose nested key defaults to true; its description is the random
		// code, which the cleanup uses to find and remove it.
		jdbc.update("INSERT INTO setting (object_key, object_type, description, setting, created, modified) VALUES ('shop', 'meta_template', ?, ?, NOW(), NOW())",
				code, "{\"children\":[{\"key\":\"shop-post-sales\",\"children\":[{\"key\":\"shop-post-sales-general\",\"children\":"
						+ "[{\"key\":\"shop-post-sales-general-download-orders\",\"defaultValue\":true}]}]}]}");
		try {
			// The posted key follows the same prefix rule, with the fixed code in lower case.
			JsonNode res = json(mvc.perform(post("/credential/no-check/Yatego").cookie(cookies)
					.contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).content("{\"credential-yatego-merchant-id\":\"Y-1\"}")));
			assertTrue(res.path("success").asBoolean(), res.toString());

			String setting = jdbc.queryForObject("SELECT s.setting FROM sr_company_1.shop s JOIN credential c ON c.id = s.credential WHERE c.marketplace = ?",
					String.class, yatego);
			// The stored setting holds the template under shop, and three nested children lead to
			// the key whose value must be false, against the template default of true.
			assertEquals("false", mapper.readTree(setting).at("/shop/0/children/0/children/0/value").asText(), setting);
		} finally {
			// Cleanup removes the rows that depend on the marketplace first (shops, credentials,
			// channels), then the marketplace and the template.
			jdbc.update("DELETE s FROM sr_company_1.shop s JOIN credential c ON c.id = s.credential WHERE c.marketplace = ?", yatego);
			jdbc.update("DELETE FROM credential WHERE marketplace = ?", yatego);
			jdbc.update("DELETE FROM channel WHERE marketplace = ?", yatego);
			jdbc.update("DELETE FROM marketplace WHERE id = ?", yatego);
			jdbc.update("DELETE FROM setting WHERE object_type = 'meta_template' AND description = ?", code);
		}
	}
}
