/*
 * Exercises the billing controller against a billing row with code Fic, which is inserted into the
 * billing table before every test. One test posts a settings list to /billing/Fic/0 and follows
 * the returned authorization address into the stored extra_info. It checks that both the state
 * query parameter and the full address are kept under access_token. The other test seeds a
 * company_billing row with a numeration history and checks that the resetNumeration option clears
 * both the current numeration and the history.
 */
package com.veldeza.company.ws.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.company.ws.CompanyWsTestSupport;

import org.apache.http.client.utils.URLEncodedUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * The billing controller reaching the Fatture in Cloud driver (code Fic) by its code.
 */
class BillingControllerTest extends CompanyWsTestSupport {

	/**
	 * Id of the Fic billing row; the second test uses it as the billing column of its
	 * company_billing row.
	 */
	private long fic;

	@BeforeEach
	void ficBilling() {
		// Runs before every test; billing carries no DB prefix, unlike the company tables below.
		fic = insert("billing", "INSERT INTO billing (code, name, created, modified) VALUES ('Fic', 'Fatture in Cloud', NOW(3), NOW(3))");
	}

	@Test
	void savingAFicBillingStartsItsAuthorization() throws Exception {
		// Path id 0 with the JSON Accept header saves a company billing from the single
		// general-name setting; the test then reads back the new row's id.
		JsonNode saved = json(mvc.perform(post("/billing/Fic/0").cookie(cookies).header("Accept", "application/json")
				.contentType(MediaType.APPLICATION_JSON).content("[{\"key\":\"billing-setting-fic-general-name\",\"value\":\"My FIC\"}]")));
		assertTrue(saved.path("success").asBoolean(), saved.toString());
		long id = saved.path("root").path("id").asLong();
		// Called right after the id is read, before any check below can fail.
		deleteAfter("DELETE FROM " + DB + ".company_billing WHERE id = ?", id);

		String url = saved.path("root").path("authorization_url").asText();
		assertTrue(url.startsWith("https://api-v2.fattureincloud.it/oauth/authorize?"), url);
		// Pulls the state parameter out of the query string; orElseThrow fails the test when the
		// address has none.
		String state = URLEncodedUtils.parse(URI.create(url), StandardCharsets.UTF_8).stream()
				.filter(p -> p.getName().equals("state")).findFirst().orElseThrow().getValue();
		JsonNode extraInfo = mapper.readTree(jdbc.queryForObject("SELECT extra_info FROM " + DB + ".company_billing WHERE id = ?", String.class, id));
		// Both the state and the full address must be stored under extra_info.access_token.
		assertEquals(state, extraInfo.path("access_token").path("state").asText(), extraInfo.toString());
		assertEquals(url, extraInfo.path("access_token").path("authorization_url").asText());
	}

	@Test
	void resetNumerationIsSavedOnTheBilling() throws Exception {
		// Seeds current numeration B with a history of A and B, so the reset has something to
		// clear in both places.
		long id = insert(DB + ".company_billing", "INSERT INTO " + DB + ".company_billing (billing, code, name, description, definition, extra_info, created, modified)"
				+ " VALUES (?, 'Fic', 'My FIC', '', '[]', ?, NOW(3), NOW(3))", fic,
				"{\"billing_options\":{\"numeration\":\"B\"},\"history_numeration\":[\"A\",\"B\"]}");

		// The reset is a GET on the export options endpoint with operation=resetNumeration.
		JsonNode options = json(mvc.perform(get("/export/billing/" + id + "/options").cookie(cookies).param("operation", "resetNumeration")));
		assertTrue(options.path("success").asBoolean(), options.toString());

		JsonNode extraInfo = mapper.readTree(jdbc.queryForObject("SELECT extra_info FROM " + DB + ".company_billing WHERE id = ?", String.class, id));
		// asText("unset") gives "unset" for a missing or null node, so only a numeration emptied
		// to "" passes.
		assertEquals("", extraInfo.path("billing_options").path("numeration").asText("unset"), extraInfo.toString());
		// size() is 0 both for an empty array and for a missing node, so this passes whether the
		// history is emptied or dropped.
		assertEquals(0, extraInfo.path("history_numeration").size(), extraInfo.toString());
	}
}
