/*
 * Checks that rows saved by POST /channel_category_map for one catalog template and channel come
 * back from GET as a tree keyed by the three catalog category levels. Before each test a template,
 * a channel and channel category C-100 are inserted. After each test they are deleted again,
 * mapping rows first.
 */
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

class Channel_category_mapControllerTest extends WebServiceTestSupport {

	private long template;
	private long channel;

	@BeforeEach
	void addTemplateAndChannelCategory() {
		// One random code names both the template and the channel, so each id can be read back by
		// a unique value.
		String code = "tpl-" + UUID.randomUUID();
		jdbc.update("INSERT INTO catalog_template (code, name, created, modified) VALUES (?, 'Test template', NOW(3), NOW(3))", code);
		template = jdbc.queryForObject("SELECT id FROM catalog_template WHERE code = ?", Long.class, code);
		jdbc.update("INSERT INTO channel (name, channel_code, status, created, modified) VALUES (?, ?, 'active', NOW(3), NOW(3))", code, code);
		channel = jdbc.queryForObject("SELECT id FROM channel WHERE channel_code = ?", Long.class, code);
		// The mapping body refers to this row by its category_id C-100.
		jdbc.update("INSERT INTO channel_category (channel, category_id, name, category_level, is_leaf, created, modified)"
				+ " VALUES (?, 'C-100', 'Phones', 1, 1, NOW(3), NOW(3))", channel);
	}

	@AfterEach
	void removeTemplateAndChannel() {
		// Mapping rows go first, then the category, the channel and the template, the reverse of
		// the order they were built in.
		jdbc.update("DELETE FROM channel_category_map WHERE catalog_template = ?", template);
		jdbc.update("DELETE FROM channel_category WHERE channel = ?", channel);
		jdbc.update("DELETE FROM channel WHERE id = ?", channel);
		jdbc.update("DELETE FROM catalog_template WHERE id = ?", template);
	}

	@Test
	void mappedCatalogCategoryPointsAtTheChannelCategory() throws Exception {
		Cookie[] cookies = signIn(ADMIN_EMAIL, ADMIN_PASSWORD);
		// The body is an array of rows. Each row names catalog levels 1 to 3 and the target
		// channel category by its category_id.
		String body = "[{\"catalog_category1\":\"Electronics\",\"catalog_category2\":\"Phones\",\"catalog_category3\":\"Smart\",\"channel_category\":\"C-100\"}]";

		JsonNode saved = json(mvc.perform(post("/channel_category_map").cookie(cookies)
				.param("catalog_template", Long.toString(template)).param("channel", Long.toString(channel))
				.contentType(MediaType.APPLICATION_JSON).content(body)));
		assertTrue(saved.path("success").asBoolean(), saved.toString());

		JsonNode map = json(mvc.perform(get("/channel_category_map").cookie(cookies)
				.param("catalog_template", Long.toString(template)).param("channel", Long.toString(channel))));
		// The path Electronics → Phones → Smart shows that the levels nest in the order
		// catalog_category1, 2, 3.
		assertEquals("C-100", map.path("root").path("Electronics").path("Phones").path("Smart").path("channel_category").asText(), map.toString());
	}
}
