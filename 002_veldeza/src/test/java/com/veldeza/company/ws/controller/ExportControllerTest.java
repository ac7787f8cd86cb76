package com.veldeza.company.ws.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.company.ws.CompanyWsTestSupport;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class ExportControllerTest extends CompanyWsTestSupport {

	@AfterEach
	void forgetProfiles() {
		jdbc.update("UPDATE company SET setting = JSON_REMOVE(setting, '$.\"export-profiles\"') WHERE id = ?", COMPANY);
	}

	@Test
	void savedProductProfileExportsTheCatalogProducts() throws Exception {
		long catalog = catalog("custom", "{}");
		product(catalog, "SKU-E1", "Blue mug", 9.5);
		ObjectNode settings = mapper.createObjectNode();
		settings.put("export-profile-default-labels-on-first-row", true);
		settings.put("export-profile-default-text-delimiter", ";");
		settings.put("export-profile-default-charset-encoding", "UTF-8");
		ObjectNode profile = mapper.createObjectNode();
		profile.put("key", "new");
		profile.put("label", "Mugs");
		profile.put("value", settings.toString());
		ArrayNode fields = profile.putArray("children");
		fields.addObject().put("field", "product.sku").put("fieldName", "sku").put("header", "SKU");
		fields.addObject().put("field", "product.title").put("fieldName", "title").put("header", "Title");

		JsonNode saved = json(mvc.perform(post("/export/profile/product/new").cookie(cookies)
				.contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).content(profile.toString())));
		assertTrue(saved.path("success").asBoolean(), saved.toString());
		String key = saved.path("root").path("key").asText();

		String csv = mvc.perform(get("/export/profile/product/" + key + "/download").cookie(cookies)
				.param("filter", "[{\"property\":\"catalog\",\"operator\":\"eq\",\"value\":" + catalog + "}]"))
				.andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);

		List<String> lines = csv.lines().filter(l -> !l.isBlank()).toList();
		assertEquals(2, lines.size(), csv);
		assertTrue(lines.get(0).contains("SKU") && lines.get(0).contains("Title"), csv);
		assertTrue(lines.get(1).contains("SKU-E1") && lines.get(1).contains("Blue mug"), csv);
	}
}
