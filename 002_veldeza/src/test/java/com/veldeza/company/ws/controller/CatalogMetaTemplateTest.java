/*
 * Posts catalogs to the catalog controller and reads the product body field list, checking answers
 * drawn from the seeded meta templates. The custom-feed test serves a small semicolon-separated
 * CSV from an in-process HTTP server on a loopback port. It expects the controller to fetch that
 * file, return each column's values and list sku as mandatory. The danea test creates a catalog
 * and checks the folder paths written into its setting. The last test reads the first two body
 * template fields.
 */
package com.veldeza.company.ws.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;
import com.veldeza.company.data.repository.CompanyDataRepositorySupplier;
import com.veldeza.company.ws.CompanyWsTestSupport;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/**
 * The catalog jobs that read the pre-sales-catalog and pre-sales-template meta templates of the
 * seed.
 */
class CatalogMetaTemplateTest extends CompanyWsTestSupport {

	@Test
	void customCatalogFeedAnswersItsColumnsAndTheMandatoryFields() throws Exception {
		// Port 0 lets the system pick a free port, read back below through getAddress.
		HttpServer feed = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		feed.createContext("/feed.csv", exchange -> {
			// A sku;title header and two data rows; the field separator matches fields_separator
			// in the statement below.
			byte[] body = "sku;title\nMUG-1;Blue mug\nPLT-1;White plate\n".getBytes(StandardCharsets.UTF_8);
			// Passing the body length sends the reply with a fixed Content-Length rather than
			// chunked.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		feed.start();
		try {
			// rows_separator is the two characters backslash and n, not a newline, because the
			// Java literal escapes the backslash.
			ObjectNode statement = mapper.createObjectNode().put("url", "http://127.0.0.1:" + feed.getAddress().getPort() + "/feed.csv")
					.put("fields_separator", ";").put("text_qualifier", "\"").put("rows_separator", "\\n").put("encoding", "UTF-8").put("skip_rows", 0);
			// setting and definition travel as JSON text inside string fields, so the statements
			// object is serialized with toString.
			ObjectNode catalog = mapper.createObjectNode().put("code", "CUSTOM").put("setting", "{}")
					.put("definition", mapper.createObjectNode().set("statements", mapper.createArrayNode().add(statement)).toString());

			JsonNode res = json(mvc.perform(post("/catalog/custom").cookie(cookies).contentType(MediaType.APPLICATION_JSON).content(catalog.toString())));

			assertTrue(res.path("success").asBoolean(), res.toString());
			assertEquals("[\"sku\"]", res.path("root").path("mandatory_fields").toString());
			// Entry 0 of map holds the first column's values and entry 1 the second's, in file
			// order, with the header row not among them.
			assertEquals("[\"MUG-1\",\"PLT-1\"]", res.path("root").path("map").get(0).path("values").toString());
			assertEquals("[\"Blue mug\",\"White plate\"]", res.path("root").path("map").get(1).path("values").toString());
		} finally {
			// In finally, so the server and its port are released even when a check fails.
			feed.stop(0);
		}
	}

	@Test
	void newDaneaCatalogGetsItsFolders() throws Exception {
		String catalog = "{\"name\":\"Danea\",\"description\":\"\",\"code\":\"DANEA\",\"lang\":\"it\",\"currency\":\"EUR\","
				+ "\"catalog_type\":\"danea\",\"status\":\"active\",\"setting\":\"{}\",\"definition\":\"[]\"}";

		JsonNode res = json(mvc.perform(post("/catalog").cookie(cookies).contentType(MediaType.APPLICATION_JSON).content(catalog)));

		assertTrue(res.path("success").asBoolean(), res.toString());
		long id = res.path("root").path("id").asLong();
		deleteAfter("DELETE FROM " + DB + ".catalog WHERE id = ?", id);
		JsonNode setting = mapper.readTree(jdbc.queryForObject("SELECT setting FROM " + DB + ".catalog WHERE id = ?", String.class, id));
		// The expected folders sit in catalog/<id> under company 1's root folder, with
		// catalog_source and images below it.
		String folder = CompanyDataRepositorySupplier.getCompanyRootFolderByCompanyId(COMPANY) + "/catalog/" + id;
		assertEquals(folder + "/catalog_source", setting.path("catalog-path").asText(), setting.toString());
		assertEquals(folder + "/images", setting.path("image-path").asText());
	}

	@Test
	void productBodyTemplateFieldsComeFromTheMetaTemplate() throws Exception {
		JsonNode res = json(mvc.perform(get("/catalog/body/fields").cookie(cookies)));

		assertTrue(res.path("success").asBoolean(), res.toString());
		// The first field's value is a qualified column name and the second's display name is SKU,
		// so the order of the list is checked too.
		assertEquals("sr_company.product.title", res.path("root").get(0).path("value").asText(), res.toString());
		assertEquals("SKU", res.path("root").get(1).path("name").asText());
	}
}
