/*
 * Checks that saving a billing with code MBCFreeshop, configured only by an api-url setting,
 * succeeds without returning an authorization_url. The Fic billing, by contrast, returns one. The
 * billing row is inserted inside the test itself.
 */
package com.veldeza.company.ws.controller;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.company.ws.CompanyWsTestSupport;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/**
 * The MBCFreeshop billing: its address and key are settings, it has no sign-in.
 */
class MBCFreeshopBillingTest extends CompanyWsTestSupport {

	@Test
	void savingAnMBCFreeshopBillingStartsNoSignIn() throws Exception {
		insert("billing", "INSERT INTO billing (code, name, created, modified) VALUES ('MBCFreeshop', 'MBC Freeshop', NOW(3), NOW(3))");

		JsonNode saved = json(mvc.perform(post("/billing/MBCFreeshop/0").cookie(cookies).header("Accept", "application/json")
				.contentType(MediaType.APPLICATION_JSON).content("[{\"key\":\"billing-setting-mbcfreeshop-api-url\",\"value\":\"https://shop.example/api\"}]")));

		assertTrue(saved.path("success").asBoolean(), saved.toString());
		deleteAfter("DELETE FROM " + DB + ".company_billing WHERE id = ?", saved.path("root").path("id").asLong());
		// has is false only when the field is absent; a field present with a null or empty value
		// would still fail this check.
		assertFalse(saved.path("root").has("authorization_url"), saved.toString());
	}
}
