/*
 * Drives the account endpoints through MockMvc against the database: self-registration with and
 * without a partner, the PayPal return, sign-in and sign-out, the login-page captcha, lost
 * password and e-mail codes. Each test works on its own account under a random e-mail, and a
 * finally block deletes it even when an assertion fails. The helpers chain: register posts the
 * registration and reads the activation key from the account's setting JSON, and activationCheck
 * submits the password and company data for that key. copyOfTheAdmin clones the admin row so that
 * ADMIN_PASSWORD signs in. mailed scans the mails held by STAND_INS for a key or code.
 */
package com.veldeza.master.ws.account.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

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

	/**
	 * Without partner fields the registration goes to company COMPANY as pending, and completing
	 * activation is refused with PAYMENT_METHOD_NOT_VALID:STRIPE because no card was ever paid.
	 */
	@Test
	void selfRegistrationActivatesOnlyAfterACardPayment() throws Exception {
		// The random UUID keeps this e-mail apart from rows left by other tests and earlier runs,
		// and the cleanup deletes by it.
		String email = "register-" + UUID.randomUUID() + "@example.com";
		try {
			// An empty fields string sends no partner and no subscription profile, so the JSON
			// body closes right after hasVAT.
			String activationKey = register(email, "");
			assertEquals("pending", jdbc.queryForObject("SELECT status FROM account WHERE email = ?", String.class, email));
			// veldeza-default-company-id, read as a JSON number
			assertEquals(COMPANY, jdbc.queryForObject("SELECT company FROM account WHERE email = ?", Long.class, email));

			// Passing the response as the assertion message prints the whole reply when the e-mail
			// does not match.
			JsonNode registration = json(mvc.perform(get("/account/activate/" + activationKey)));
			assertEquals(email, registration.path("root").path("email").asText(), registration.toString());

			// activation waits for a card payment, which the Stripe stand-in never takes
			assertTrue(activationCheck(activationKey).path("root").path("need_payment_method").asBoolean());
			// The body carries no enum_value, unlike the PayPal test, and the test only requires a
			// non-empty session_id from it.
			JsonNode session = json(mvc.perform(post("/payment/subscribe").param("activationKey", activationKey).param("email", email)
					.contentType(MediaType.APPLICATION_JSON).content("{}")));
			assertFalse(session.path("root").path("session_id").asText().isEmpty(), session.toString());
			// Completion is tried after a session exists, so the expected code shows that the
			// account still waits for a valid card.
			JsonNode complete = json(mvc.perform(post("/account/activate/complete").param("activationKey", activationKey)));
			assertEquals("PAYMENT_METHOD_NOT_VALID:STRIPE", complete.path("code").asText(), complete.toString());
		} finally {
			// Deleting by e-mail also works when registration failed early and no row was
			// inserted.
			jdbc.update("DELETE FROM account WHERE email = ?", email);
		}
	}

	/**
	 * A partner's customer registers without a card: activation creates the company, its database
	 * (sql-default-company-creation), the base service of profile "base" and the modules, and the
	 * new user signs in.
	 */
	@Test
	void partnerSelfRegistrationActivatesTheNewCompany() throws Exception {
		String email = "partner-" + UUID.randomUUID() + "@example.com";
		// The partner is named by the unique e-mail so that its generated id can be found again;
		// MAX(id) still picks one value if the name repeated.
		jdbc.update("INSERT INTO partner (name, vat, setting, created, modified) VALUES (?, '', '{}', NOW(3), NOW(3))", email);
		long partner = jdbc.queryForObject("SELECT MAX(id) FROM partner WHERE name = ?", Long.class, email);
		try {
			// The fields string starts with a comma because register appends it inside the object
			// after hasVAT, e.g. partner 7 gives ,"partner":7,"subscriptionProfile":"base".
			String activationKey = register(email, ",\"partner\":" + partner + ",\"subscriptionProfile\":\"base\"");
			// asBoolean(true) treats a missing need_payment_method as true, so a reply without the
			// field fails the test.
			assertFalse(activationCheck(activationKey).path("root").path("need_payment_method").asBoolean(true));

			JsonNode complete = json(mvc.perform(post("/account/activate/complete").param("activationKey", activationKey)));

			assertTrue(complete.path("success").asBoolean(), complete.toString());
			long company = jdbc.queryForObject("SELECT company FROM account WHERE email = ?", Long.class, email);
			// The company's database name comes from db_sr_company, and a product table inside it
			// shows that the creation script ran.
			assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = ? AND table_name = 'product'",
					Integer.class, jdbc.queryForObject("SELECT db_sr_company FROM company WHERE id = ?", String.class, company)));
			// queryForObject expects exactly one company_sr_service row. That row must join
			// service sr_base_01 to profile base.
			assertEquals("sr_base_01 base", jdbc.queryForObject("SELECT CONCAT(s.code, ' ', p.code) FROM company_sr_service cs JOIN sr_service s ON s.id = cs.sr_service"
					+ " JOIN subscription_profile p ON p.id = cs.profile WHERE cs.company = ?", String.class, company));
			// Signing in with the password set by activationCheck proves the account became
			// active.
			signIn(email, "Ada-Passw0rd!");
		} finally {
			// Every company carrying the e-mail is removed. Its rows in acl, company_sr_service,
			// company_agreement and company_partner go before the company row itself.
			for (Long company : jdbc.queryForList("SELECT id FROM company WHERE email = ?", Long.class, email)) {
				// IF EXISTS lets cleanup continue when activation failed before the database was
				// created.
				jdbc.execute("DROP DATABASE IF EXISTS sr_company_" + company);
				for (String table : new String[] { "acl", "company_sr_service", "company_agreement", "company_partner" }) {
					jdbc.update("DELETE FROM " + table + " WHERE company = ?", company);
				}
				jdbc.update("DELETE FROM company WHERE id = ?", company);
			}
			jdbc.update("DELETE FROM account WHERE email = ?", email);
			// The partner goes last, after the account and companies that were registered under
			// it.
			jdbc.update("DELETE FROM partner WHERE id = ?", partner);
		}
	}

	/** An active account of company 1 with the admin's password, under the given e-mail. */
	private void copyOfTheAdmin(String email) {
		// INSERT … SELECT copies every listed column of the admin row except e-mail and
		// timestamps. The copy therefore has the admin's company, role, status and stored
		// password, and signs in with ADMIN_PASSWORD.
		jdbc.update("INSERT INTO account (company, email, password, name, surname, role, type, status, lang, setting, tokens, created, modified)"
				+ " SELECT company, ?, password, name, surname, role, type, status, lang, setting, tokens, NOW(3), NOW(3) FROM account WHERE email = ?", email, ADMIN_EMAIL);
	}

	/** The group that the pattern finds after "subject: " in the last mail to the address that has it (null for none). */
	private static String mailed(String email, String pattern) {
		// found is overwritten on each match, so the last matching mail in STAND_INS.mails() wins.
		// It stays null when none matches.
		String found = null;
		for (MimeMessage mail : STAND_INS.mails()) {
			// The address is quoted so that its dots and plus signs match literally. DOTALL lets
			// .* in the caller's pattern cross lines, and the pattern must contain one capturing
			// group.
			Matcher match = Pattern.compile("^---- mail to " + Pattern.quote(email) + ": " + pattern, Pattern.DOTALL).matcher(ServiceStandIns.describe(mail));
			if (match.find()) {
				found = match.group(1);
			}
		}
		return found;
	}

	/** Registers the e-mail with the given extra fields and returns the account's activation key. */
	private String register(String email, String fields) throws Exception {
		// The e-mail is joined into the JSON unescaped, which works for the generated addresses
		// used here.
		String body = "{\"email\":\"" + email + "\",\"firstName\":\"Ada\",\"lastName\":\"Lovelace\",\"lang\":\"en\",\"country\":\"IT\",\"hasVAT\":true" + fields + "}";
		JsonNode res = json(mvc.perform(post("/account/trusted/register").contentType(MediaType.APPLICATION_JSON).content(body)));
		assertTrue(res.path("success").asBoolean(), res.toString());
		// The activation key is stored in the account's setting JSON at
		// sr_company_ws.activationKey. A missing path makes asText return "".
		String setting = jdbc.queryForObject("SELECT setting FROM account WHERE email = ?", String.class, email);
		return mapper.readTree(setting).path("sr_company_ws").path("activationKey").asText();
	}

	/** Sets the password and the company data of the registration (POST /account/activate/check). */
	private JsonNode activationCheck(String activationKey) throws Exception {
		// The password sent here is the one the partner test later signs in with, and all four
		// consent flags are true.
		JsonNode check = json(mvc.perform(post("/account/activate/check").contentType(MediaType.APPLICATION_JSON).content("{\"activationKey\":\"" + activationKey
				+ "\",\"password\":\"Ada-Passw0rd!\",\"confirmPassword\":\"Ada-Passw0rd!\",\"companyName\":\"Ada srl\",\"vat\":\"IT01234567890\",\"address\":\"Via Roma 1\","
				+ "\"zipCode\":\"00100\",\"city\":\"Roma\",\"province\":\"RM\",\"country\":\"IT\",\"privacy\":true,\"manageData\":true,\"eula\":true,\"vexatiousTerms\":true}")));
		assertTrue(check.path("success").asBoolean(), check.toString());
		return check;
	}

	/**
	 * A PayPal subscription waits for an approval at the settings' address; the return from it is
	 * refused while the payer has not approved.
	 */
	@Test
	void payPalReturnIsRefusedUntilThePayerApproves() throws Exception {
		String email = "paypal-" + UUID.randomUUID() + "@example.com";
		String activationKey = UUID.randomUUID().toString();
		// The pending account is inserted directly with a setting that holds only the activation
		// key, skipping register and activationCheck.
		jdbc.update("INSERT INTO account (company, email, password, name, surname, role, type, status, lang, setting, tokens, created, modified)"
				+ " SELECT company, ?, password, name, surname, role, type, 'pending', lang, JSON_OBJECT('sr_company_ws', JSON_OBJECT('activationKey', ?)), tokens, NOW(3), NOW(3)"
				+ " FROM account WHERE email = ?", email, activationKey, ADMIN_EMAIL);
		try {
			// enum_value PAYPAL picks PayPal, and the confirmation URL must point under
			// STAND_INS.url() + "/paypal/".
			JsonNode subscription = json(mvc.perform(post("/payment/subscribe").param("activationKey", activationKey)
					.contentType(MediaType.APPLICATION_JSON).content("{\"enum_value\":\"PAYPAL\"}"))).path("root");
			assertTrue(subscription.path("confirmation_url").asText().startsWith(STAND_INS.url() + "/paypal/"), subscription.toString());

			// The return is posted with the subscription's token and success true. With no
			// approval given, root must name PAYMENT_NOT_APPROVED_FOR_EXECUTION.
			JsonNode activation = json(mvc.perform(post("/account/activate").contentType(MediaType.APPLICATION_JSON)
					.content("{\"token\":\"" + subscription.path("token").asText() + "\",\"success\":true}")));
			assertTrue(activation.path("root").asText().contains("PAYMENT_NOT_APPROVED_FOR_EXECUTION"), activation.toString());
		} finally {
			jdbc.update("DELETE FROM account WHERE email = ?", email);
		}
	}

	/**
	 * The same cookies pass GET /account/auth before DELETE and fail it afterwards, which shows
	 * the session was closed on the server.
	 */
	@Test
	void signInOpensASessionThatSignOutCloses() throws Exception {
		Cookie[] cookies = signIn(ADMIN_EMAIL, ADMIN_PASSWORD);

		assertTrue(json(mvc.perform(get("/account/auth").cookie(cookies))).path("success").asBoolean());

		// The DELETE response is not checked; only the GET that follows asserts.
		mvc.perform(delete("/account/auth").cookie(cookies));
		assertFalse(json(mvc.perform(get("/account/auth").cookie(cookies))).path("success").asBoolean());
	}

	/**
	 * Outside the development login page, sign-in needs a token that reCAPTCHA accepts.
	 */
	@Test
	void signInFromTheLoginPageChecksTheCaptcha() throws Exception {
		String page = "http://localhost/login.html";
		// An empty g-recaptcha-response is refused: the redirect goes back to the page with extra
		// text appended.
		String refused = mvc.perform(post("/account/auth").param("email", ADMIN_EMAIL).param("password", ADMIN_PASSWORD)
				.param("remember", "false").param("redirect", page).param("g-recaptcha-response", ""))
				.andReturn().getResponse().getRedirectedUrl();
		String accepted = mvc.perform(post("/account/auth").param("email", ADMIN_EMAIL).param("password", ADMIN_PASSWORD)
				.param("remember", "false").param("redirect", page).param("g-recaptcha-response", ACCEPTED_CAPTCHA))
				.andReturn().getResponse().getRedirectedUrl();

		// Starting with the page but differing from it means something was appended to the refused
		// redirect, while the accepted one is the bare page.
		assertTrue(refused.startsWith(page) && !refused.equals(page), refused);
		assertEquals(page, accepted);
	}

	/**
	 * A lost password: the mail carries the key, the key sets a new password, the new password signs in.
	 */
	@Test
	void lostPasswordMailsTheKeyThatResetsThePassword() throws Exception {
		String email = "lost-" + UUID.randomUUID() + "@example.com";
		copyOfTheAdmin(email);
		try {
			JsonNode sent = json(mvc.perform(post("/account/lostpassword").param("email", email)
					.param("redirect", "http://localhost/login.html").param("g-recaptcha-response", ACCEPTED_CAPTCHA)));
			assertTrue(sent.path("success").asBoolean(), sent.toString());
			// The key is the run of word characters and hyphens after #resetpassword- in the reset
			// link that the mail carries.
			String key = mailed(email, ".*http://localhost/login.html#resetpassword-([\\w-]+)");
			assertTrue(key != null, "no lost-password mail with a key");

			JsonNode reset = json(mvc.perform(post("/account/resetpassword").param("lostPasswordKey", key)
					.param("password", "N3w-Passw0rd!").param("confirmPassword", "N3w-Passw0rd!")));
			assertTrue(reset.path("success").asBoolean(), reset.toString());
			// Signing in with the new password confirms that the reset stored it.
			signIn(email, "N3w-Passw0rd!");
		} finally {
			jdbc.update("DELETE FROM account WHERE email = ?", email);
		}
	}

	/**
	 * Choosing codes by e-mail mails a readable code, which confirms the choice.
	 */
	@Test
	void twoFactorByEmailMailsAReadableCode() throws Exception {
		String email = "otp-" + UUID.randomUUID() + "@example.com";
		copyOfTheAdmin(email);
		try {
			Cookie[] cookies = signIn(email, ADMIN_PASSWORD);
			// Choosing STANDARD_EMAIL sends the code mail that the next lines look for.
			JsonNode chosen = json(mvc.perform(put("/account/security/updateotptype").cookie(cookies)
					.contentType(MediaType.APPLICATION_JSON).content("{\"trusting_device\":\"STANDARD_EMAIL\"}")));
			assertTrue(chosen.path("success").asBoolean(), chosen.toString());
			// The subject line is matched first, then a body sentence with exactly six digits,
			// which are captured.
			String code = mailed(email, "Your verification code\n.*Your verification code is (\\d{6})\\.");
			assertTrue(code != null, "no readable code mail");

			// Sending the mailed code back as otp_to_confirm must succeed for the choice to be
			// confirmed.
			JsonNode confirmed = json(mvc.perform(put("/account/security/trustingotpdevice").cookie(cookies)
					.contentType(MediaType.APPLICATION_JSON).content("{\"otp_to_confirm\":\"" + code + "\"}")));
			assertTrue(confirmed.path("success").asBoolean(), confirmed.toString());
		} finally {
			jdbc.update("DELETE FROM account WHERE email = ?", email);
		}
	}
}
