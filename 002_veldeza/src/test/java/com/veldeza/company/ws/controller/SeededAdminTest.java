package com.veldeza.company.ws.controller;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.company.ws.CompanyWsTestSupport;

import org.junit.jupiter.api.Test;

/**
 * The seed's admin holds the modules that activation grants a new account and its company.
 */
class SeededAdminTest extends CompanyWsTestSupport {

	@Test
	void theSeededAdminListsCatalogsOrdersAndCustomers() throws Exception {
		for (String list : new String[] { "/catalog", "/order", "/customer" }) {
			JsonNode res = json(mvc.perform(get(list).cookie(cookies)));
			// The message names the list that failed and its response code, since the loop stops
			// at the first failing list.
			assertTrue(res.path("success").asBoolean(), list + " " + res.path("code"));
		}
	}
}
