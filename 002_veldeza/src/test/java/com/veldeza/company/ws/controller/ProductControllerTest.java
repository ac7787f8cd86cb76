/*
 * Drives the product endpoints against products inserted in a fresh custom catalog in each test.
 * The tests cover listing with a filter and a sort, rejecting filters that carry SQL text, a
 * not-equal date filter, saving an edited product read back from the API, and deleting a product.
 * Filters and sorts travel as JSON arrays in request parameters. Results are checked both in the
 * response and with direct queries on the product table.
 */
package com.veldeza.company.ws.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.veldeza.company.ws.CompanyWsTestSupport;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class ProductControllerTest extends CompanyWsTestSupport {

	@Test
	void listsTheProductsOfACatalog() throws Exception {
		long catalog = catalog("custom", "{}");
		product(catalog, "SKU-A1", "Blue mug", 9.5);
		product(catalog, "SKU-A2", "Red mug", 11);

		// The catalog filter confines the list to the two products inserted above, and the sku
		// sort puts SKU-A1 before SKU-A2.
		JsonNode res = json(mvc.perform(get("/product").cookie(cookies)
				.param("filter", "[{\"property\":\"catalog\",\"operator\":\"eq\",\"value\":" + catalog + "}]")
				.param("sort", "[{\"property\":\"sku\",\"direction\":\"ASC\"}]")));

		assertTrue(res.path("success").asBoolean(), res.toString());
		assertEquals(2, res.path("root").size(), res.toString());
		assertEquals("SKU-A1", res.path("root").get(0).path("sku").asText());
		assertEquals("Red mug", res.path("root").get(1).path("title").asText());
	}

	@Test
	void filterFromTheRequestCarriesNoSql() throws Exception {
		long catalog = catalog("custom", "{}");
		product(catalog, "SKU-F1", "Blue mug", 9.5);

		// The first attempt puts SQL text in the property name, and the request must fail rather
		// than filter on price1.
		JsonNode res = json(mvc.perform(get("/product").cookie(cookies)
				.param("filter", "[{\"property\":\"catalog\",\"operator\":\"eq\",\"value\":" + catalog + "},"
						+ "{\"property\":\"price1 > 10\",\"operator\":\"is not null\",\"value\":true}]")));
		assertFalse(res.path("success").asBoolean(), res.toString());

		// The second attempt puts the same text in the value of a customValue condition on id,
		// which must fail too.
		res = json(mvc.perform(get("/product").cookie(cookies)
				.param("filter", "[{\"property\":\"catalog\",\"operator\":\"eq\",\"value\":" + catalog + "},"
						+ "{\"property\":\"id\",\"operator\":\"customValue\",\"value\":\"price1 > 10\"}]")));
		assertFalse(res.path("success").asBoolean(), res.toString());
	}

	@Test
	void notEqualDateFilterKeepsTheProductsOfOtherDays() throws Exception {
		long catalog = catalog("custom", "{}");
		product(catalog, "SKU-G1", "Blue mug", 9.5);

		// The product was created during the test, so created neq 2000-01-01 keeps it and exactly
		// one row comes back.
		JsonNode res = json(mvc.perform(get("/product").cookie(cookies)
				.param("filter", "[{\"property\":\"catalog\",\"operator\":\"eq\",\"value\":" + catalog + "},"
						+ "{\"property\":\"created\",\"operator\":\"neq\",\"value\":\"2000-01-01\"}]")));

		assertTrue(res.path("success").asBoolean(), res.toString());
		assertEquals(1, res.path("root").size(), res.toString());
	}

	@Test
	void savesTheEditedProduct() throws Exception {
		long catalog = catalog("custom", "{}");
		long id = product(catalog, "SKU-B1", "Old title", 10);
		// The product as the API returns it, reused as the body of the save.
		JsonNode product = json(mvc.perform(get("/product/" + id).cookie(cookies))).path("root");
		// JSON columns (variations, attributes, ...) go back as JSON text, as the model's setters take them
		product.fields().forEachRemaining(f -> {
			if (f.getValue().isContainerNode()) {
				f.setValue(TextNode.valueOf(f.getValue().toString()));
			}
		});
		((ObjectNode) product).put("title", "New title");
		((ObjectNode) product).put("price1", 12.5);
		ObjectNode body = mapper.createObjectNode();
		body.set("product", product);
		// An empty listing array is sent alongside the product.
		body.putArray("listing");

		JsonNode res = json(mvc.perform(post("/product").cookie(cookies)
				.contentType(MediaType.APPLICATION_JSON).content(body.toString())));

		assertTrue(res.path("success").asBoolean(), res.toString());
		assertEquals("New title", jdbc.queryForObject("SELECT title FROM " + DB + ".product WHERE id = ?", String.class, id));
		// price1 was inserted as 10 and must read back as 12.5 after the save.
		assertEquals(12.5, jdbc.queryForObject("SELECT price1 FROM " + DB + ".product WHERE id = ?", Double.class, id));
	}

	@Test
	void deletesAProductWithoutListings() throws Exception {
		long catalog = catalog("custom", "{}");
		long id = product(catalog, "SKU-C1", "Green mug", 8);

		// This product has no listings; the delete must succeed and leave no row with its id.
		JsonNode res = json(mvc.perform(delete("/product/" + id).cookie(cookies)));

		assertTrue(res.path("success").asBoolean(), res.toString());
		assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM " + DB + ".product WHERE id = ?", Integer.class, id));
	}
}
