package com.veldeza.master.ws.account.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.master.WebServiceTestSupport;
import com.veldeza.stubs.ServiceStandIns;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;
import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class AccountControllerTest extends WebServiceTestSupport {

	@Test
	void selfRegistrationActivatesOnlyAfterACardPayment() throws Exception {
		String email = "register-" + UUID.randomUUID() + "@example.com";
		String body = "{\"email\":\"" + email + "\",\"firstName\":\"Ada\",\"lastName\":\"Lovelace\",\"lang\":\"en\",\"country\":\"IT\",\"hasVAT\":true}";

		JsonNode res = json(mvc.perform(post("/account/trusted/register").contentType(MediaType.APPLICATION_JSON).content(body)));
		assertTrue(res.path("success").asBoolean(), res.toString());

		try {
			assertEquals("pending", jdbc.queryForObject("SELECT status FROM account WHERE email = ?", String.class, email));
			// veldeza-default-company-id, read as a JSON number
			assertEquals(COMPANY, jdbc.queryForObject("SELECT company FROM account WHERE email = ?", Long.class, email));
			String setting = jdbc.queryForObject("SELECT setting FROM account WHERE email = ?", String.class, email);
			String activationKey = mapper.readTree(setting).path("sr_company_ws").path("activationKey").asText();

			JsonNode registration = json(mvc.perform(get("/account/activate/" + activationKey)));
			assertEquals(email, registration.path("root").path("email").asText(), registration.toString());

			// activation waits for a card payment, which the Stripe stand-in never takes
			JsonNode check = json(mvc.perform(post("/account/activate/check").contentType(MediaType.APPLICATION_JSON).content("{\"activationKey\":\"" + activationKey
					+ "\",\"password\":\"Ada-Passw0rd!\",\"confirmPassword\":\"Ada-Passw0rd!\",\"companyName\":\"Ada srl\",\"vat\":\"IT01234567890\",\"address\":\"Via Roma 1\","
					+ "\"zipCode\":\"00100\",\"city\":\"Roma\",\"province\":\"RM\",\"country\":\"IT\",\"privacy\":true,\"manageData\":true,\"eula\":true,\"vexatiousTerms\":true}")));
			assertTrue(check.path("root").path("need_payment_method").asBoolean(), check.toString());
			JsonNode session = json(mvc.perform(post("/payment/subscribe").param("activationKey", activationKey).param("email", email)
					.contentType(MediaType.APPLICATION_JSON).content("{}")));
			assertFalse(session.path("root").path("session_id").asText().isEmpty(), session.toString());
			JsonNode complete = json(mvc.perform(post("/account/activate/complete").param("activationKey", activationKey)));
			assertEquals("PAYMENT_METHOD_NOT_VALID:STRIPE", complete.path("code").asText(), complete.toString());
		} finally {
			jdbc.update("DELETE FROM account WHERE email = ?", email);
		}
	}

	/**
	 * A PayPal subscription waits for an approval at the settings' address; the return from it is
	 * refused while the payer has not approved.
	 */
	@Test
	void payPalReturnIsRefusedUntilThePayerApproves() throws Exception {
		String email = "paypal-" + UUID.randomUUID() + "@example.com";
		String activationKey = UUID.randomUUID().toString();
		jdbc.update("INSERT INTO account (company, email, password, name, surname, role, type, status, lang, setting, tokens, created, modified)"
				+ " SELECT company, ?, password, name, surname, role, type, 'pending', lang, JSON_OBJECT('sr_company_ws', JSON_OBJECT('activationKey', ?)), tokens, NOW(3), NOW(3)"
				+ " FROM account WHERE email = ?", email, activationKey, ADMIN_EMAIL);
		try {
			JsonNode subscription = json(mvc.perform(post("/payment/subscribe").param("activationKey", activationKey)
					.contentType(MediaType.APPLICATION_JSON).content("{\"enum_value\":\"PAYPAL\"}"))).path("root");
			assertTrue(subscription.path("confirmation_url").asText().startsWith(STAND_INS.url() + "/paypal/"), subscription.toString());

			JsonNode activation = json(mvc.perform(post("/account/activate").contentType(MediaType.APPLICATION_JSON)
					.content("{\"token\":\"" + subscription.path("token").asText() + "\",\"success\":true}")));
			assertTrue(activation.path("root").asText().contains("PAYMENT_NOT_APPROVED_FOR_EXECUTION"), activation.toString());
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
				.param("remember", "false").param("redirect", page).param("g-recaptcha-response", ""))
				.andReturn().getResponse().getRedirectedUrl();
		String accepted = mvc.perform(post("/account/auth").param("email", ADMIN_EMAIL).param("password", ADMIN_PASSWORD)
				.param("remember", "false").param("redirect", page).param("g-recaptcha-response", ACCEPTED_CAPTCHA))
				.andReturn().getResponse().getRedirectedUrl();

		assertTrue(refused.startsWith(page) && !refused.equals(page), refused);
		assertEquals(page, accepted);
	}

	/**
	 * A lost password: the mail carries the key, the key sets a new password, the new password signs in.
	 */
	@Test
	void lostPasswordMailsTheKeyThatResetsThePassword() throws Exception {
		String email = "lost-" + UUID.randomUUID() + "@example.com";
		jdbc.update("INSERT INTO account (company, email, password, name, surname, role, type, status, lang, setting, tokens, created, modified)"
				+ " SELECT company, ?, password, name, surname, role, type, status, lang, setting, tokens, NOW(3), NOW(3) FROM account WHERE email = ?", email, ADMIN_EMAIL);
		try {
			JsonNode sent = json(mvc.perform(post("/account/lostpassword").param("email", email)
					.param("redirect", "http://localhost/login.html").param("g-recaptcha-response", ACCEPTED_CAPTCHA)));
			assertTrue(sent.path("success").asBoolean(), sent.toString());
			String key = null;
			for (MimeMessage mail : STAND_INS.mails()) {
				String text = ServiceStandIns.describe(mail);
				Matcher link = Pattern.compile("http://localhost/login.html#resetpassword-([\\w-]+)").matcher(text);
				if (text.contains(email) && link.find()) {
					key = link.group(1);
				}
			}
			assertTrue(key != null, "no lost-password mail with a key");

			JsonNode reset = json(mvc.perform(post("/account/resetpassword").param("lostPasswordKey", key)
					.param("password", "N3w-Passw0rd!").param("confirmPassword", "N3w-Passw0rd!")));
			assertTrue(reset.path("success").asBoolean(), reset.toString());
			signIn(email, "N3w-Passw0rd!");
		} finally {
			jdbc.update("DELETE FROM account WHERE email = ?", email);
		}
	}
}
