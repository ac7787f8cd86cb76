/*
 * Checks that GET /service with limit -1 returns the signed-in admin's services and leaves out
 * those of another company. Three services with one random prefix are inserted: two of COMPANY and
 * one of COMPANY + 1. The finally block deletes all three by prefix.
 */
package com.veldeza.master.ws.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.master.WebServiceTestSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * GET /service lists the services whose company column is the signed-in account's company.
 */
class ServiceListTest extends WebServiceTestSupport {

	@Test
	void listsOnlyTheServicesOfTheCompany() throws Exception {
		// The random prefix lets the test pick out its own rows among services that already exist.
		String prefix = "T25_" + UUID.randomUUID() + "_";
		String insert = "INSERT INTO sr_service (code, name, description, status, company, billing_period, prepaid, price, discount, period, period_demo,"
				+ " setting, created, modified) VALUES (?, ?, '', 'active', ?, 'none', 0, ?, 0, 30, 0, '{}', NOW(3), NOW(3))";
		jdbc.update(insert, prefix + "A", "Labels", COMPANY, 5);
		jdbc.update(insert, prefix + "B", "Repricer", COMPANY, 9.5);
		// Service C belongs to company COMPANY + 1, so it must not appear in the listing.
		jdbc.update(insert, prefix + "C", "Other company's", COMPANY + 1, 1);
		try {
			// limit -1 is sent so that the listing is not cut short before the test rows.
			JsonNode res = json(mvc.perform(get("/service").param("limit", "-1").cookie(signIn(ADMIN_EMAIL, ADMIN_PASSWORD))));

			assertTrue(res.path("success").asBoolean(), res.toString());
			List<String> codes = new ArrayList<>();
			for (JsonNode service : res.path("root")) {
				if (service.path("code").asText().startsWith(prefix)) {
					// Each entry is the code suffix joined to the price, so price 5 read back as
					// 5.0 gives "A:5.0".
					codes.add(service.path("code").asText().substring(prefix.length()) + ":" + service.path("price").asText());
				}
			}
			// The assertion fixes the order as well as the content: A, then B, and no C.
			assertEquals(List.of("A:5.0", "B:9.5"), codes, res.toString());
		} finally {
			jdbc.update("DELETE FROM sr_service WHERE code LIKE ?", prefix + "%");
		}
	}
}
