/*
 * Inserts a customer row directly, then posts a JSON body with its id and a new buyer name to
 * /customer. It checks that the stored name changed, so a body carrying an existing id updates
 * that row.
 */
package com.veldeza.company.ws.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.company.ws.CompanyWsTestSupport;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/**
 * Customers of company 1.
 */
class CustomerControllerTest extends CompanyWsTestSupport {

	@Test
	void existingCustomerIsUpdatedWithoutProjections() throws Exception {
		// insert returns the new row's id, and the body reuses it to target the same customer.
		long customer = insert(DB + ".customer", "INSERT INTO " + DB + ".customer (buyer_name, buyer_email, created, modified)"
				+ " VALUES ('Old', 'old@localhost', NOW(3), NOW(3))");

		JsonNode res = json(mvc.perform(post("/customer").cookie(cookies).header("Accept", "application/json")
				.contentType(MediaType.APPLICATION_JSON).content("{\"id\":" + customer + ",\"buyer_name\":\"New\",\"buyer_email\":\"old@localhost\"}")));

		assertTrue(res.path("success").asBoolean(), res.toString());
		assertEquals("New", jdbc.queryForObject("SELECT buyer_name FROM " + DB + ".customer WHERE id = ?", String.class, customer));
	}
}
