/*
 * Checks that a company service changed through POST /company/service is read back changed by GET
 * /company/service. A fresh sr_service and a company_sr_service row of COMPANY with notes "before"
 * are inserted before each test and removed after it. readService finds that row in the listing by
 * its id.
 */
package com.veldeza.master.ws.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.master.WebServiceTestSupport;

import java.util.UUID;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class CompanyServiceControllerTest extends WebServiceTestSupport {

	private long service;
	private long companyService;

	@BeforeEach
	void addService() {
		// A random code makes the inserted service findable by code without clashing with existing
		// rows.
		String code = "TEST_" + UUID.randomUUID();
		jdbc.update("INSERT INTO sr_service (name, description, code, status, service_type, billing_period, prepaid, price, discount,"
				+ " price_variable_rule, period, period_demo, price_fixed_due, price_variable_due, demo_price_fixed_due,"
				+ " demo_price_variable_due, automatic_renew, setting, created, modified)"
				+ " VALUES ('Test service', '', ?, 'active', 'service', 'none', 0, 10, 0, 'none', 1, 0, 1, 0, 0, 0, 0, '{}', NOW(3), NOW(3))", code);
		service = jdbc.queryForObject("SELECT id FROM sr_service WHERE code = ?", Long.class, code);
		// The company service starts with notes "before" and dates running one year from today.
		jdbc.update("INSERT INTO company_sr_service (company, sr_service, archived, automatic_renew, skip_payment, notes, setting,"
				+ " pricing_type, price_overwrite, discount, discount_price_min,"
				+ " activation_date, expiration_date, billing_start_date, billing_end_date, start_due_date, end_due_date, created, modified)"
				+ " VALUES (?, ?, 0, 0, 0, 'before', '{}', 1, 10, 0, 0, CURDATE(), CURDATE() + INTERVAL 1 YEAR, CURDATE(), CURDATE() + INTERVAL 1 YEAR,"
				+ " CURDATE(), CURDATE() + INTERVAL 1 YEAR, NOW(3), NOW(3))", COMPANY, service);
		// MAX(id) picks the newest row for this service, which is the one just inserted.
		companyService = jdbc.queryForObject("SELECT MAX(id) FROM company_sr_service WHERE sr_service = ?", Long.class, service);
	}

	@AfterEach
	void removeService() {
		// Payment rows for the company service are removed before the row itself, then the
		// service.
		jdbc.update("DELETE FROM payment WHERE company_sr_service = ?", companyService);
		jdbc.update("DELETE FROM company_sr_service WHERE id = ?", companyService);
		jdbc.update("DELETE FROM sr_service WHERE id = ?", service);
	}

	@Test
	void changedServiceIsReadBackFromTheCompanyServices() throws Exception {
		Cookie[] cookies = signIn(ADMIN_EMAIL, ADMIN_PASSWORD);

		JsonNode listed = readService(cookies);
		ObjectNode change = mapper.createObjectNode();
		// The request is built from the listed row, copying only these fields, so every other
		// field stays unset in the request.
		for (String field : new String[] { "id", "company", "sr_service", "pricing_type", "price_overwrite", "discount",
				"discount_price_min", "automatic_renew", "skip_payment", "activation_date", "expiration_date",
				"billing_start_date", "billing_end_date", "start_due_date", "end_due_date" }) {
			change.set(field, listed.get(field));
		}
		// the entity takes its setting as JSON text
		change.put("setting", listed.get("setting").toString());
		change.put("notes", "after");

		// The request names notes in projections, and the change sets only notes to a new value.
		JsonNode saved = json(mvc.perform(post("/company/service").param("projections", "notes").cookie(cookies)
				.contentType(MediaType.APPLICATION_JSON).content(change.toString())));
		assertTrue(saved.path("success").asBoolean(), saved.toString());

		// Reading back through the listing, not through the save response, shows the change was
		// stored.
		assertEquals("after", readService(cookies).path("notes").asText());
	}

	/**
	 * The fixture service as GET /company/service lists it.
	 */
	private JsonNode readService(Cookie[] cookies) throws Exception {
		// The listing is scanned for the row whose id equals companyService.
		JsonNode services = json(mvc.perform(get("/company/service").cookie(cookies)));
		assertTrue(services.path("success").asBoolean(), services.toString());
		for (JsonNode s : services.path("root")) {
			if (s.path("id").asLong() == companyService) {
				return s;
			}
		}
		// When the row is missing, the error message shows the whole listing.
		throw new AssertionError("service " + companyService + " not listed: " + services);
	}
}
