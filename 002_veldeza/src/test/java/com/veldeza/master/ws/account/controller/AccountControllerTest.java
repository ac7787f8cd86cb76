package com.veldeza.master.ws.account.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.master.WebServiceTestSupport;

import java.util.UUID;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class AccountControllerTest extends WebServiceTestSupport {

	@Test
	void registrationStoresAPendingAccountReadableByItsActivationKey() throws Exception {
		String email = "register-" + UUID.randomUUID() + "@example.com";
		String body = "{\"email\":\"" + email + "\",\"firstName\":\"Ada\",\"lastName\":\"Lovelace\",\"lang\":\"en\",\"country\":\"IT\",\"hasVAT\":true}";

		JsonNode res = json(mvc.perform(post("/account/trusted/register").contentType(MediaType.APPLICATION_JSON).content(body)));
		assertTrue(res.path("success").asBoolean(), res.toString());

		try {
			assertEquals("pending", jdbc.queryForObject("SELECT status FROM account WHERE email = ?", String.class, email));
			String setting = jdbc.queryForObject("SELECT setting FROM account WHERE email = ?", String.class, email);
			String activationKey = mapper.readTree(setting).path("sr_company_ws").path("activationKey").asText();

			JsonNode registration = json(mvc.perform(get("/account/activate/" + activationKey)));
			assertEquals(email, registration.path("root").path("email").asText(), registration.toString());
		} finally {
			jdbc.update("DELETE FROM account WHERE email = ?", email);
		}
	}

	@Test
	void signInOpensASessionThatSignOutCloses() throws Exception {
		Cookie[] cookies = signIn(ADMIN_EMAIL, ADMIN_PASSWORD);

		assertTrue(json(mvc.perform(get("/account/auth").cookie(cookies))).path("success").asBoolean());

		mvc.perform(delete("/account/auth").cookie(cookies));
		assertFalse(json(mvc.perform(get("/account/auth").cookie(cookies))).path("success").asBoolean());
	}

	/**
	 * Outside the development login page, sign-in needs a token that reCAPTCHA accepts.
	 */
	@Test
	void signInFromTheLoginPageChecksTheCaptcha() throws Exception {
		String page = "http://localhost/login.html";
		String refused = mvc.perform(post("/account/auth").param("email", ADMIN_EMAIL).param("password", ADMIN_PASSWORD)
				.param("remember", "false").param("redirect", page).param("g-recaptcha-response", "forged"))
				.andReturn().getResponse().getRedirectedUrl();
		String accepted = mvc.perform(post("/account/auth").param("email", ADMIN_EMAIL).param("password", ADMIN_PASSWORD)
				.param("remember", "false").param("redirect", page).param("g-recaptcha-response", ACCEPTED_CAPTCHA))
				.andReturn().getResponse().getRedirectedUrl();

		assertTrue(refused.startsWith(page) && !refused.equals(page), refused);
		assertEquals(page, accepted);
	}
}
