/*
 * Checks which acl rows the acl endpoint may change. A row for company 2 is added before each test
 * and removed after it, and an admin of the signed-in company updates acl rows through PUT /acl/1.
 * The other company's row must stay enabled. Saving the company's own row must leave its modules
 * usable, which a successful customer list shows.
 */
package com.veldeza.master.ws.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.master.WebServiceTestSupport;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AclControllerTest extends WebServiceTestSupport {

	private static final long OTHER_COMPANY = 2L;

	private long otherAcl;

	@BeforeEach
	void addOtherCompanyAcl() {
		jdbc.update("INSERT INTO acl (company, sr_module, permission, created, modified) VALUES (?, 1, 'enabled', NOW(3), NOW(3))", OTHER_COMPANY);
		// MAX(id) picks the row just inserted, as the highest id for company 2.
		otherAcl = jdbc.queryForObject("SELECT MAX(id) FROM acl WHERE company = ?", Long.class, OTHER_COMPANY);
	}

	@AfterEach
	void removeOtherCompanyAcl() {
		jdbc.update("DELETE FROM acl WHERE id = ?", otherAcl);
	}

	@Test
	void aclOfAnotherCompanyIsNotChanged() throws Exception {
		Cookie[] cookies = signIn(ADMIN_EMAIL, ADMIN_PASSWORD);

		// The request names the other company's row id; its answer is not checked, only the stored
		// permission.
		mvc.perform(put("/acl/1").cookie(cookies).header("Accept", "application/json")
				.param("id", Long.toString(otherAcl)).param("scope", "company").param("permission", "disabled"));

		assertEquals("enabled", jdbc.queryForObject("SELECT permission FROM acl WHERE id = ?", String.class, otherAcl));
	}

	@Test
	void savedAclKeepsTheSessionsModulesReadable() throws Exception {
		Cookie[] cookies = signIn(ADMIN_EMAIL, ADMIN_PASSWORD);
		// The company-wide row (no account) for module 1 of the signed-in company.
		long ownAcl = jdbc.queryForObject("SELECT id FROM acl WHERE company = ? AND account IS NULL AND sr_module = 1", Long.class, COMPANY);

		mvc.perform(put("/acl/1").cookie(cookies).header("Accept", "application/json")
				.param("id", Long.toString(ownAcl)).param("scope", "company").param("permission", "enabled"));

		// A successful customer list after the save shows that the session can still read this
		// module.
		JsonNode res = json(mvc.perform(get("/customer").cookie(cookies).header("Accept", "application/json")));
		assertTrue(res.path("success").asBoolean(), res.toString());
	}
}
