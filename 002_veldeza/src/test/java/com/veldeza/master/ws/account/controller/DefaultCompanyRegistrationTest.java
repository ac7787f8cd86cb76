package com.veldeza.master.ws.account.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.master.WebServiceTestSupport;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/**
 * A registered account belongs to the company of the global setting veldeza-default-company-id,
 * which is read as a JSON number until its activation.
 */
class DefaultCompanyRegistrationTest extends WebServiceTestSupport {

	@Test
	void registeredAccountBelongsToTheDefaultCompany() throws Exception {
		String email = "default-company-" + UUID.randomUUID() + "@example.com";
		String body = "{\"email\":\"" + email + "\",\"firstName\":\"Grace\",\"lastName\":\"Hopper\",\"lang\":\"en\",\"country\":\"IT\",\"hasVAT\":false}";

		JsonNode res = json(mvc.perform(post("/account/trusted/register").contentType(MediaType.APPLICATION_JSON).content(body)));

		try {
			assertTrue(res.path("success").asBoolean(), res.toString());
			assertEquals(COMPANY, jdbc.queryForObject("SELECT company FROM account WHERE email = ?", Long.class, email));
		} finally {
			jdbc.update("DELETE FROM account WHERE email = ?", email);
		}
	}
}
