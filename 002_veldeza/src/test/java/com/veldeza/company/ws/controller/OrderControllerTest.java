/*
 * Every test starts from one paid custom order with one row, inserted in customOrder, and reads or
 * changes it through the order endpoints. Results are then checked in order_head directly with
 * jdbc. The tests cover reading one order, a bulk status change, the order list, tracking import
 * from an uploaded CSV, and printing a label template whose placeholder is filled from the buyer
 * name.
 */
package com.veldeza.company.ws.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.company.ws.CompanyWsTestSupport;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;

class OrderControllerTest extends CompanyWsTestSupport {

	/**
	 * Id of the order inserted before each test.
	 */
	private long order;

	@BeforeEach
	void customOrder() {
		long shop = shop("post_sales");
		order = insert(DB + ".order_head", "INSERT INTO " + DB + ".order_head (shop, code, marketplace_code, status, hidden, price, currency, buyer_name, buyer_city,"
				+ " date_order, created, modified) VALUES (?, 'ORD-1', 'Custom', 'paid', 0, 25, 'EUR', 'Mario Rossi', 'Roma', NOW(3), NOW(3), NOW(3))", shop);
		insert(DB + ".order_row", "INSERT INTO " + DB + ".order_row (order_head, sku, title, quantity, price, price_cost, shipping_cost, created, modified)"
				+ " VALUES (?, 'SKU-O1', 'Blue mug', 2, 12.5, 5, 0, NOW(3), NOW(3))", order);
	}

	@Test
	void readsTheOrderWithItsProducts() throws Exception {
		JsonNode res = json(mvc.perform(get("/order/" + order).cookie(cookies)));

		assertTrue(res.path("success").asBoolean(), res.toString());
		assertEquals("ORD-1", res.path("root").path("code").asText(), res.toString());
		assertEquals("Mario Rossi", res.path("root").path("buyer_name").asText());
		// products joins each row's quantity, SKU and title with #|#, giving 2#|#SKU-O1#|#Blue mug
		// for the single row.
		assertEquals("2#|#SKU-O1#|#Blue mug", res.path("root").path("products").asText());
	}

	@Test
	void shipsACustomOrder() throws Exception {
		JsonNode res = json(mvc.perform(post("/orders/status").cookie(cookies)
				.contentType(MediaType.APPLICATION_JSON).content("{\"ids\":[" + order + "],\"status\":\"shipped\"}")));

		assertTrue(res.path("success").asBoolean(), res.toString());
		// root must be empty for this request; the status change itself is then checked in the
		// table.
		assertEquals(0, res.path("root").size(), res.toString());
		assertEquals("shipped", jdbc.queryForObject("SELECT status FROM " + DB + ".order_head WHERE id = ?", String.class, order));
		// The previous status paid is kept in status_old once shipped is written.
		assertEquals("paid", jdbc.queryForObject("SELECT status_old FROM " + DB + ".order_head WHERE id = ?", String.class, order));
	}

	@Test
	void listsTheOrders() throws Exception {
		JsonNode res = json(mvc.perform(get("/order").cookie(cookies)));

		assertTrue(res.path("success").asBoolean(), res.toString());
		boolean found = false;
		for (JsonNode o : res.path("root").path("orders")) {
			found |= "ORD-1".equals(o.path("code").asText());
		}
		assertTrue(found, res.toString());
	}

	@Test
	void importedTrackingMarksACustomOrderAsSent() throws Exception {
		// The upload holds one line of the form order id;tracking code, e.g. 42;TRK-9 for order
		// 42.
		MockMultipartFile file = new MockMultipartFile("file", "tracking.csv", "text/csv", (order + ";TRK-9").getBytes(StandardCharsets.UTF_8));
		// mark_as_sent true is sent along with the file, and the order is expected to end up sent
		// with the uploaded tracking code.
		JsonNode res = json(mvc.perform(multipart("/order/tracking").file(file).cookie(cookies).param("mark_as_sent", "true").param("courier", "1")));

		assertTrue(res.path("success").asBoolean(), res.toString());
		assertEquals("sent", jdbc.queryForObject("SELECT status FROM " + DB + ".order_head WHERE id = ?", String.class, order));
		assertEquals("TRK-9", jdbc.queryForObject("SELECT tracking FROM " + DB + ".order_head WHERE id = ?", String.class, order));
	}

	@Test
	void dymoLabelPrintsTheBuyerAsStored() throws Exception {
		// In a java.util.regex replacement string, $1 would be read as a group reference; the test
		// expects the name with $1 to be printed literally.
		jdbc.update("UPDATE " + DB + ".order_head SET buyer_name = 'Mario $1 Rossi' WHERE id = ?", order);
		// A label meta template that offers the label Buyer for the column order_head.buyer_name
		// of the company schema.
		insert("setting", "INSERT INTO setting (object_key, object_type, description, setting, created, modified)"
				+ " VALUES ('post-sales-dymo-templates', 'meta_template', '', ?, NOW(), NOW())",
				"{\"children\":[{\"key\":\"post-sales-dymo-templates-body\",\"allowedValues\":[{\"value\":\"sr_company.order_head.buyer_name\",\"label\":\"Buyer\"}]}]}");
		// The company's label setting holds one template with id d1 whose body is To: #Buyer#, so
		// #Buyer# is filled from the column mapped to that label.
		jdbc.update("UPDATE company SET setting = JSON_SET(setting, '$.dymo', JSON_ARRAY(JSON_OBJECT('key', 'post-sales-dymo-templates-template',"
				+ " 'value', JSON_ARRAY(JSON_OBJECT('id', 'd1', 'label', 'Label', 'value', JSON_OBJECT('post-sales-dymo-templates-body', 'To: #Buyer#')))))) WHERE id = ?", COMPANY);
		// The statement that removes the label setting from company COMPANY is handed to
		// deleteAfter.
		deleteAfter("UPDATE company SET setting = JSON_REMOVE(setting, '$.dymo') WHERE id = ?", COMPANY);
		// Signs in again after the settings change, so the print request runs on a session opened
		// afterwards.
		cookies = signIn(ADMIN_EMAIL, ADMIN_PASSWORD);

		// The path names template d1 followed by -base.
		JsonNode res = json(mvc.perform(get("/dymo/print/d1-base").cookie(cookies)));

		assertTrue(res.path("root").path("data").toString().contains("\"To: Mario $1 Rossi\""), res.toString());
	}
}
