/*
 * Exercises the export-profile endpoints. Profiles are posted under the key new, the saved key is
 * read back from root.key, and that key's download endpoint returns delimited lines, which are
 * compared after blank lines are dropped. Product exports are narrowed with a catalog filter,
 * while order exports rely on the single order built by order(). Tests may write export profiles
 * into the company setting, and forgetProfiles removes that whole member after each test, so no
 * test sees another's profiles.
 */
package com.veldeza.company.ws.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

class ExportControllerTest extends CompanyWsTestSupport {

	@AfterEach
	void forgetProfiles() {
		// JSON_REMOVE drops the export-profiles member from company COMPANY's setting; without it,
		// saved profiles would pile up across tests.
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
		// The profile's value is the settings object serialized to a JSON string, not a nested
		// object.
		profile.put("value", settings.toString());
		ArrayNode fields = profile.putArray("children");
		fields.addObject().put("field", "product.sku").put("fieldName", "sku").put("header", "SKU");
		fields.addObject().put("field", "product.title").put("fieldName", "title").put("header", "Title");

		JsonNode saved = json(mvc.perform(post("/export/profile/product/new").cookie(cookies)
				.contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).content(profile.toString())));
		assertTrue(saved.path("success").asBoolean(), saved.toString());
		// The server picks the real key; the posted key new only asks for a new profile.
		String key = saved.path("root").path("key").asText();

		// The filter is a JSON array of property/operator/value conditions; catalog eq <id> limits
		// the export to the one product inserted above.
		String csv = mvc.perform(get("/export/profile/product/" + key + "/download").cookie(cookies)
				.param("filter", "[{\"property\":\"catalog\",\"operator\":\"eq\",\"value\":" + catalog + "}]"))
				.andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);

		List<String> lines = csv.lines().filter(l -> !l.isBlank()).toList();
		// Two lines are expected: the header row, because labels on the first row is true, and the
		// single product row.
		assertEquals(2, lines.size(), csv);
		assertTrue(lines.get(0).contains("SKU") && lines.get(0).contains("Title"), csv);
		assertTrue(lines.get(1).contains("SKU-E1") && lines.get(1).contains("Blue mug"), csv);
	}

	@Test
	void xmlTemplateMayNotInstantiateJavaClasses() throws Exception {
		long catalog = catalog("custom", "{}");
		product(catalog, "SKU-X1", "Blue mug", 9.5);
		ObjectNode settings = mapper.createObjectNode();
		settings.put("export-profile-default-charset-encoding", "UTF-8");
		// The template tries to build a StringBuilder holding "built" through the template
		// engine's ObjectConstructor; if that worked, the output would contain <r>built</r>.
		settings.put("export-profile-default-xml-template", "<#assign make = \"freemarker.template.utility.ObjectConstructor\"?new()>"
				+ "<r>${make(\"java.lang.StringBuilder\", \"built\")}</r>");
		ObjectNode profile = mapper.createObjectNode();
		profile.put("key", "new");
		profile.put("label", "Xml");
		profile.put("value", settings.toString());
		profile.putArray("children").addObject().put("field", "product.sku").put("fieldName", "sku").put("header", "SKU");
		JsonNode saved = json(mvc.perform(post("/export/profile/product/new").cookie(cookies)
				.contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).content(profile.toString())));
		assertTrue(saved.path("success").asBoolean(), saved.toString());

		String body = String.join("\n", download(get("/export/profile/product/" + saved.path("root").path("key").asText() + "/download")
				.param("filter", "[{\"property\":\"catalog\",\"operator\":\"eq\",\"value\":" + catalog + "}]")));

		// Only the absence of the built text is checked; the body may hold an error or any other
		// output.
		assertFalse(body.contains("<r>built</r>"), body);
	}

	@Test
	void defaultProductProfileExportsTheCatalogProducts() throws Exception {
		long catalog = catalog("custom", "{}");
		product(catalog, "SKU-D1", "Red cup", 4.5);

		// default is a profile key that is never posted in this test, yet it downloads directly.
		List<String> lines = download(get("/export/profile/product/default/download").param("filter", "[{\"property\":\"catalog\",\"operator\":\"eq\",\"value\":" + catalog + "}]"));

		// product(...) is given no quantity, so the 5.0 comes from whatever that helper or the
		// table stores.
		assertEquals(List.of("SKU;Title;Price;Quantity", "SKU-D1;Red cup;4.5;5.0"), lines);
	}

	@Test
	void orderProfileSavedFromTheDefaultFieldsExportsTheOrders() throws Exception {
		order();
		// The default-fields answer carries both the settings (setting) and the field list (root),
		// and both are copied as they are into a new profile.
		JsonNode defaults = json(mvc.perform(get("/export/profile/order/default/fields").cookie(cookies)));
		ObjectNode profile = mapper.createObjectNode();
		profile.put("key", "new");
		profile.put("label", "Orders");
		// setting is turned into its JSON text for value, as with the hand-built profiles.
		profile.put("value", defaults.path("setting").toString());
		profile.set("children", defaults.path("root"));
		JsonNode saved = json(mvc.perform(post("/export/profile/order/new").cookie(cookies)
				.contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).content(profile.toString())));

		List<String> lines = download(get("/export/profile/order/" + saved.path("root").path("key").asText() + "/download"));

		assertEquals(List.of("Order;Date;Buyer;SKU;Quantity;Price", "ORD-E1;2024-03-05;Anna Bianchi;SKU-O1;2;12.5"), lines);
	}

	@Test
	void fieldOperationsReplaceTheValuesTheyMatch() throws Exception {
		order();
		ObjectNode profile = mapper.createObjectNode();
		profile.put("key", "new");
		profile.put("label", "Operations");
		profile.put("value", "{\"export-profile-default-text-delimiter\":\";\",\"export-profile-default-charset-encoding\":\"UTF-8\"}");
		ArrayNode fields = profile.putArray("children");
		// Each operation replaces the field's value with value when the comparison against
		// compareValue holds; here the buyer name begins with the compare text, so BEGINS is
		// written.
		fields.addObject().put("field", "order_head.buyer_name").put("fieldName", "Buyer").put("header", "Buyer")
				.put("operations", "[{\"operation\":\"beginsWith\",\"compareValue\":\"Anna\",\"value\":\"BEGINS\"}]");
		// lt holds for this row because SKU-O1 sorts before SKU-Z as text (O precedes Z), so LESS
		// replaces the SKU.
		fields.addObject().put("field", "order_row.sku").put("fieldName", "SKU").put("header", "SKU")
				.put("operations", "[{\"operation\":\"lt\",\"compareValue\":\"SKU-Z\",\"value\":\"LESS\"}]");
		// The compare value 12.50 is expected to match the row price inserted as 12.5, giving
		// EQUAL.
		fields.addObject().put("field", "order_row.price").put("fieldName", "Price").put("header", "Price")
				.put("operations", "[{\"operation\":\"eq\",\"compareValue\":\"12.50\",\"value\":\"EQUAL\"}]");
		JsonNode saved = json(mvc.perform(post("/export/profile/order/new").cookie(cookies)
				.contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).content(profile.toString())));

		List<String> lines = download(get("/export/profile/order/" + saved.path("root").path("key").asText() + "/download"));

		// Only the last non-blank line, the data row, is checked; the header line comes before it.
		assertEquals("BEGINS;LESS;EQUAL", lines.get(lines.size() - 1), lines.toString());
	}

	@Test
	void dashboardBuildsItsDefaultOrderProfileOnce() throws Exception {
		order();
		// buildDefault answers with the dashboard's order profile, whose key must end with
		// _dashboard_order.
		JsonNode built = json(mvc.perform(post("/export/profile/dashboard/order/buildDefault").cookie(cookies).accept(MediaType.APPLICATION_JSON)));
		String key = built.path("root").path("key").asText();
		assertTrue(key.endsWith("_dashboard_order"), built.toString());

		// A second call must return the same key rather than build another profile.
		JsonNode again = json(mvc.perform(post("/export/profile/dashboard/order/buildDefault").cookie(cookies).accept(MediaType.APPLICATION_JSON)));
		assertEquals(key, again.path("root").path("key").asText());
		assertEquals(List.of("Order;Date;Status;Buyer;Total;Currency", "ORD-E1;2024-03-05;paid;Anna Bianchi;25.0;EUR"),
				download(get("/export/profile/order/" + key + "/download")));
	}

	@Test
	void courierBillingAndSupplierChoosersOfferTheDefaultFields() throws Exception {
		// Each chooser id is used with profile 0, and each must offer order_head.code as its first
		// field.
		for (String chooser : new String[] { "courier-gsped", "billing-fatturapro", "supplier-dimo" }) {
			JsonNode res = json(mvc.perform(get("/export/profile/" + chooser + "/0/fields/choose").cookie(cookies)));
			assertTrue(res.path("success").asBoolean(), res.toString());
			assertEquals("order_head.code", res.path("root").path(0).path("field").asText(), res.toString());
		}
	}

	/**
	 * Inserts one paid order for a post-sales shop with one row of 2 items at 12.5; the order
	 * total 25 equals 2 × 12.5.
	 */
	private void order() {
		long order = insert(DB + ".order_head", "INSERT INTO " + DB + ".order_head (shop, code, marketplace_code, status, hidden, price, currency, buyer_name,"
				+ " date_order, created, modified) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, NOW(3), NOW(3))",
				shop("post_sales"), "ORD-E1", "Custom", "paid", 0, 25, "EUR", "Anna Bianchi", "2024-03-05 10:00:00");
		insert(DB + ".order_row", "INSERT INTO " + DB + ".order_row (order_head, sku, title, quantity, price, price_cost, shipping_cost, created, modified)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, NOW(3), NOW(3))", order, "SKU-O1", "Blue mug", 2, 12.5, 5, 0);
	}

	/**
	 * Adds the session cookies, reads the body as UTF-8 and drops blank lines, so trailing line
	 * breaks don't count as rows.
	 */
	private List<String> download(MockHttpServletRequestBuilder request) throws Exception {
		String csv = mvc.perform(request.cookie(cookies)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
		return csv.lines().filter(l -> !l.isBlank()).toList();
	}
}
