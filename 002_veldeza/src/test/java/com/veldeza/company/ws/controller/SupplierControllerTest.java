/*
 * Checks custom suppliers of company 1 through the supplier controller. Before each test a Custom
 * row is added to the supplier table. company_supplier rows carry three settings, in this order:
 * code, sku prefix and billing vat. The tests cover three things. A new supplier is refused when
 * its prefix list repeats another supplier's prefix in a different case. The billing vat is copied
 * into suppliers whose value is empty. The active list marks suppliers the company has as active
 * and the others as disabled.
 */
package com.veldeza.company.ws.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.company.ws.CompanyWsTestSupport;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/**
 * Custom suppliers of company 1: their settings keys carry the code custom, their own code is
 * the one the user gave.
 */
class SupplierControllerTest extends CompanyWsTestSupport {

	/**
	 * Random per test instance, so the prefix cannot clash with prefixes left in the database by
	 * other runs.
	 */
	private final String prefix = "t" + UUID.randomUUID().toString().substring(0, 8) + "-";
	private long custom;

	@BeforeEach
	void customSupplier() {
		// Inserted before every test; custom holds the new id for the company_supplier rows and
		// for the disabled check.
		custom = insert("supplier", "INSERT INTO supplier (code, country, name, setting, created, modified) VALUES ('Custom', 'IT', 'Custom', '{}', NOW(3), NOW(3))");
	}

	private long companySupplier(String code, String prefix, String vat) {
		// The code is stored both as code and as name; the settings array goes into definition.
		return insert(DB + ".company_supplier", "INSERT INTO " + DB + ".company_supplier (supplier, code, name, status, definition, extra_info, created, modified)"
				+ " VALUES (?, ?, ?, 'active', ?, '{}', NOW(3), NOW(3))", custom, code, code, settings(code, prefix, vat));
	}

	private static String settings(String code, String prefix, String vat) {
		// Values are pasted into the JSON without escaping, so they must not contain quotes or
		// backslashes.
		return "[{\"key\":\"supplier-setting-custom-general-code\",\"value\":\"" + code + "\"},"
				+ "{\"key\":\"supplier-setting-custom-general-sku-prefix\",\"value\":\"" + prefix + "\"},"
				+ "{\"key\":\"supplier-setting-custom-billing-vat\",\"value\":\"" + vat + "\"}]";
	}

	@Test
	void savingASupplierWithAnotherSuppliersSkuPrefixIsRefused() throws Exception {
		companySupplier("NORTH", "NO-, " + prefix, "");

		// SOUTH's list repeats NORTH's random prefix in upper case, so the expected refusal needs
		// a case-insensitive match inside the comma-separated list.
		JsonNode res = json(mvc.perform(post("/supplier/Custom/0").cookie(cookies).header("Accept", "application/json")
				.contentType(MediaType.APPLICATION_JSON).content("{\"settings\":" + settings("SOUTH", "SO-, " + prefix.toUpperCase(), "") + "}")));

		assertEquals("COMPANY_SUPPLIER_DUPLICATED_SKU_PREFIX", res.path("code").asText(), res.toString());
	}

	@Test
	void copyBillingFillsTheEmptyValuesOfTheOtherSuppliers() throws Exception {
		long source = companySupplier("NORTH", prefix, "IT123");
		long target = companySupplier("SOUTH", "", "");

		// With mode empty, the target's empty vat is expected to receive the source's IT123.
		JsonNode res = json(mvc.perform(post("/supplier/copy_billing").cookie(cookies).param("source", String.valueOf(source)).param("mode", "empty")));

		assertTrue(res.path("success").asBoolean(), res.toString());
		String definition = jdbc.queryForObject("SELECT definition FROM " + DB + ".company_supplier WHERE id = ?", String.class, target);
		// path(2) is the third setting, the billing vat, in the order settings writes them.
		assertEquals("IT123", mapper.readTree(definition).path(2).path("value").asText(), definition);
	}

	@Test
	void activeSuppliersAreThoseTheCompanyHas() throws Exception {
		String code = "T" + UUID.randomUUID().toString().substring(0, 8);
		long had = insert("supplier", "INSERT INTO supplier (code, country, name, setting, created, modified) VALUES (?, 'IT', 'Had', '{}', NOW(3), NOW(3))", code);
		insert(DB + ".company_supplier", "INSERT INTO " + DB + ".company_supplier (supplier, code, name, status, definition, extra_info, created, modified)"
				+ " VALUES (?, ?, 'Had', 'active', '[]', '{}', NOW(3), NOW(3))", had, code);

		JsonNode res = json(mvc.perform(get("/suppliers/active").cookie(cookies).header("Accept", "application/json")));

		Map<Long, String> status = new HashMap<>();
		for (JsonNode supplier : res.path("root")) {
			status.put(supplier.path("id").asLong(), supplier.path("status").asText());
		}
		assertEquals("active", status.get(had), res.toString());
		// This test's Custom row is new and has no company_supplier row, so it is listed as
		// disabled.
		assertEquals("disabled", status.get(custom), res.toString());
	}
}
