package com.veldeza.master.ws.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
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
	private long module;
	private long acl;

	@BeforeEach
	void addServiceAndPermission() {
		String code = "TEST_" + UUID.randomUUID();
		jdbc.update("INSERT INTO sr_service (name, code, status, billing_period, prepaid, price, setting, created, modified)"
				+ " VALUES ('Test service', ?, 'active', 'monthly', 0, 10, '{}', NOW(3), NOW(3))", code);
		service = jdbc.queryForObject("SELECT id FROM sr_service WHERE code = ?", Long.class, code);
		jdbc.update("INSERT INTO company_sr_service (company, sr_service, archived, automatic_renew, skip_payment, notes, setting, activation_date, created, modified)"
				+ " VALUES (?, ?, 0, 0, 0, 'before', '{}', NOW(3), NOW(3), NOW(3))", COMPANY, service);
		companyService = jdbc.queryForObject("SELECT MAX(id) FROM company_sr_service WHERE sr_service = ?", Long.class, service);
		Long existing = jdbc.queryForObject("SELECT MIN(id) FROM sr_module WHERE code = 'manage_subscription'", Long.class);
		if (existing == null) {
			jdbc.update("INSERT INTO sr_module (code, name, created, modified) VALUES ('manage_subscription', 'Manage subscription', NOW(3), NOW(3))");
			module = jdbc.queryForObject("SELECT MAX(id) FROM sr_module WHERE code = 'manage_subscription'", Long.class);
		} else {
			module = existing;
		}
		jdbc.update("INSERT INTO acl (company, sr_module, permission, created, modified) VALUES (?, ?, 'enabled', NOW(3), NOW(3))", COMPANY, module);
		acl = jdbc.queryForObject("SELECT MAX(id) FROM acl WHERE sr_module = ?", Long.class, module);
	}

	@AfterEach
	void removeServiceAndPermission() {
		jdbc.update("DELETE FROM acl WHERE id = ?", acl);
		jdbc.update("DELETE FROM payment WHERE company_sr_service = ?", companyService);
		jdbc.update("DELETE FROM company_sr_service WHERE id = ?", companyService);
		jdbc.update("DELETE FROM sr_service WHERE id = ?", service);
	}

	@Test
	void changedServiceIsReadBackFromTheCompanyServices() throws Exception {
		Cookie[] cookies = signIn(ADMIN_EMAIL, ADMIN_PASSWORD);
		String body = "{\"id\":" + companyService + ",\"company\":" + COMPANY + ",\"sr_service\":" + service + ",\"notes\":\"after\"}";

		JsonNode saved = json(mvc.perform(post("/company/service").param("projections", "notes").cookie(cookies)
				.contentType(MediaType.APPLICATION_JSON).content(body)));
		assertTrue(saved.path("success").asBoolean(), saved.toString());

		JsonNode services = json(mvc.perform(get("/company/service").cookie(cookies)));
		assertTrue(services.path("success").asBoolean(), services.toString());
		String notes = null;
		for (JsonNode s : services.path("root")) {
			if (s.path("id").asLong() == companyService) {
				notes = s.path("notes").asText();
			}
		}
		assertEquals("after", notes, services.toString());
	}
}
