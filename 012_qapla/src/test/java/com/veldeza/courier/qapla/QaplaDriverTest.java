/*
 * Tests QaplaDriver end to end against a JDK HttpServer on a free localhost port. Each test fills
 * answers with canned JSON for an endpoint path and drives the driver through processOrders,
 * deleteRequests, buildLabel or checkCredential. It then checks two things: the requests captured
 * in received, and the Shipping_info left on the order. JUnit 5 builds a new test instance for
 * every test method, so answers and received start empty each time. A new server is started before
 * each test and stopped after it.
 */
package com.veldeza.courier.qapla;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.veldeza.common.model.db.company.Company_courier;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.company.Shipping_info;
import com.veldeza.courier.CourierDriverBundle;
import com.veldeza.courier.OrderBundleCourier;
import com.veldeza.courier.OrdersBundleCourier;
import com.veldeza.courier.qapla.api.QaplaApi;
import com.veldeza.courier.qapla.api.QaplaLabel;
import com.veldeza.courier.qapla.enums.QaplaCourierEnum;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * How QaplaDriver turns orders into Qapla requests and Qapla answers into shipping_info, against a
 * local stand-in of the Qapla API.
 */
class QaplaDriverTest {

	/**
	 * Parses captured request bodies so tests can check single JSON fields with get and at(JSON
	 * pointer).
	 */
	private final ObjectMapper om = new ObjectMapper();
	/** Answer of the stand-in per endpoint path, e.g. "/1.3/createLabel/". */
	private final Map<String, String> answers = new HashMap<>();
	/** What reached the stand-in: "METHOD path?query" and the body. */
	private final List<String[]> received = new ArrayList<>();
	private HttpServer server;

	@BeforeEach
	void startStandIn() throws Exception {
		// Port 0 lets the OS pick a free port; driver() reads the actual port back from
		// server.getAddress().
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// A single context on "/" receives every path, so any endpoint the driver calls is
		// captured and answered here.
		server.createContext("/", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// The request is recorded before answering, so received keeps call order and index 0
			// is the driver's first call.
			received.add(new String[] { ex.getRequestMethod() + " " + ex.getRequestURI(), body });
			// Lookup uses the path only, without the query, so getShipment answers match whatever
			// trackingNumber is sent; paths with no queued answer get "{}" with status 200.
			byte[] out = answers.getOrDefault(ex.getRequestURI().getPath(), "{}").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
	}

	@AfterEach
	void stopStandIn() {
		// Delay 0 frees the port at once instead of waiting for open exchanges.
		server.stop(0);
	}

	/**
	 * Builds a driver whose createApi points QaplaApi at the local server; "k-123" is the key the
	 * tests later expect as apiKey in request bodies.
	 */
	private QaplaDriver driver(String courierCode, String definition) {
		Company_courier cc = new Company_courier();
		cc.setCode(courierCode);
		cc.setDefinition(definition);
		CourierDriverBundle bundle = new CourierDriverBundle(cc, "k-123");
		return new QaplaDriver(bundle) {
			@Override
			protected QaplaApi createApi() {
				return new QaplaApi("http://localhost:" + server.getAddress().getPort() + "/");
			}
		};
	}

	private OrderBundleCourier order() {
		Order_head oh = new Order_head();
		oh.setId(42L);
		oh.setCode("ORD-42");
		oh.setBuyer_name("Mario Rossi");
		oh.setBuyer_address1("Via Roma 1");
		oh.setBuyer_city("Milano");
		oh.setBuyer_email("m@example.com");
		oh.setPrice(30.5);
		Order_row row = new Order_row();
		row.setSku("LAMP-1");
		row.setTitle("Lamp");
		row.setQuantity(2);
		row.setPrice(15.25);
		OrderBundleCourier ob = new OrderBundleCourier();
		ob.setOrder_head(oh);
		ob.setOrder_rows(List.of(row));
		// Every test later calls ob.getShipping_info() and sets or reads fields on it, so this
		// call must run after head and rows are set.
		ob.buildShippingInfo();
		return ob;
	}

	private OrdersBundleCourier batch(OrderBundleCourier ob) {
		OrdersBundleCourier obs = new OrdersBundleCourier();
		obs.setOrderBundles(List.of(ob));
		return obs;
	}

	/** A label already created: code 9001, tracking BRT123. */
	private OrderBundleCourier created(String driverInfo) {
		OrderBundleCourier ob = order();
		Shipping_info info = ob.getShipping_info();
		info.setCode("9001");
		info.setTracking("BRT123");
		info.setLabel1("PDF_BASE64:JVBERi0=");
		info.setStatus("requested");
		// With "{}" the label counts as not yet confirmed; a driverInfo holding
		// shipment_confirm_date makes tests expect the confirmed paths (tracking, deleteShipment).
		info.setDriver_info(driverInfo);
		return ob;
	}

	@Test
	void labelRequestTakesCourierDeliveryAddressAndContentType() throws Exception {
		OrderBundleCourier ob = order();
		ob.getOrder_head().setBuyer_name_dd("Anna Bianchi");
		ob.getOrder_head().setBuyer_address1_dd("Via Verdi 2");
		ob.getOrder_head().setContent_type("sku_title");

		// Courier code "BARTOLINI" is expected to map to Qapla courier "BRT" in the request.
		driver("BARTOLINI", null).processOrders(batch(ob));

		JsonNode sent = om.readTree(received.get(0)[1]);
		assertTrue(received.get(0)[0].startsWith("POST /1.3/createLabel/"));
		assertEquals("k-123", sent.get("apiKey").asText());
		assertEquals("BRT", sent.at("/createLabel/courier").asText());
		// The _dd delivery name and address set above are expected to win over the buyer's own
		// fields.
		assertEquals("Anna Bianchi", sent.at("/createLabel/name").asText());
		assertEquals("Via Verdi 2", sent.at("/createLabel/address").asText());
		// With content_type "sku_title" the content is the row's sku and title joined by a space:
		// "LAMP-1" and "Lamp" give "LAMP-1 Lamp".
		assertEquals("LAMP-1 Lamp", sent.at("/createLabel/content").asText());
		assertEquals(2, sent.at("/createLabel/rows/0/qty").asInt());
	}

	@Test
	void createdLabelIsKeptOnShippingInfoWithoutTheApiKey() throws Exception {
		answers.put("/1.3/createLabel/", "{\"createLabel\":{\"result\":\"OK\",\"id\":9001,\"trackingNumber\":\"BRT123\",\"labelFormat\":\"PDF\",\"label\":\"JVBERi0=\"}}");
		OrderBundleCourier ob = order();

		driver("BARTOLINI", null).processOrders(batch(ob));

		Shipping_info info = ob.getShipping_info();
		assertEquals("9001", info.getCode());
		assertEquals("BRT123", info.getTracking());
		assertEquals("PDF_BASE64:JVBERi0=", info.getLabel1());
		assertEquals("requested", info.getStatus());
		assertEquals("Qapla", info.getDriver_info().get("driver_name").asText());
		// The request stored in driver_info must keep the label fields but not the credential.
		assertFalse(info.getDriver_info().get("create_label_request").has("apiKey"));
	}

	@Test
	void cashOnDeliveryTakesCashOnlyOrTheBracketedOption() {
		QaplaDriver driver = driver("BARTOLINI", null);
		OrderBundleCourier ob = order();
		ob.getOrder_head().setCod_price(30.5);
		ob.getOrder_head().setCod_cash_only(1);
		// With cod_cash_only set to 1 the payment option is 12 whatever cod_option says; with 0,
		// the option "BM" is expected to give 15.
		assertEquals(12, driver.buildLabel(ob, QaplaCourierEnum.BRT).getCodPaymentOption());

		ob.getOrder_head().setCod_cash_only(0);
		ob.getOrder_head().setCod_option("BM");
		QaplaLabel label = driver.buildLabel(ob, QaplaCourierEnum.BRT);
		assertEquals(15, label.getCodPaymentOption());
		assertEquals(30.5, label.getCodAmount());
	}

	@Test
	void hiddenFieldsAreLeftOutOfTheLabel() {
		// The hide_fields value is a comma list with spaces; both "email" and "notes" must be
		// hidden while unlisted fields stay.
		QaplaDriver driver = driver("BARTOLINI",
				"[{\"key\":\"courier-setting-bartolini-other-section-hide_fields\",\"value\":\"email, notes\"}]");

		QaplaLabel label = driver.buildLabel(order(), QaplaCourierEnum.BRT);

		assertNull(label.getEmail());
		assertNull(label.getNotes());
		assertEquals("Mario Rossi", label.getName());
	}

	@Test
	void courierUnknownToQaplaIsAnErrorAndNothingIsSent() throws Exception {
		OrderBundleCourier ob = order();

		// A courier code Qapla does not know must fail before any HTTP call, leaving received
		// empty.
		driver("PIGEON", null).processOrders(batch(ob));

		assertTrue(received.isEmpty());
		assertEquals("error", ob.getShipping_info().getMessage_class());
		assertEquals("COURIER_DRIVER_ERROR", ob.getShipping_info().getMessage_code());
	}

	@Test
	void qaplaRefusalBecomesTheShippingInfoError() throws Exception {
		answers.put("/1.3/createLabel/", "{\"createLabel\":{\"result\":\"KO\",\"error\":\"invalid postCode\"}}");
		OrderBundleCourier ob = order();

		driver("BARTOLINI", null).processOrders(batch(ob));

		Shipping_info info = ob.getShipping_info();
		// A KO answer leaves no label code, and the error text from Qapla is carried into
		// message_content.
		assertEquals("", info.getCode());
		assertEquals("COURIER_DRIVER_ERROR", info.getMessage_code());
		assertTrue(info.getMessage_content().contains("invalid postCode"));
	}

	@Test
	void pickupDateConfirmsTheLabelAndKeepsTheManifest() throws Exception {
		answers.put("/1.3/confirmLabel/", "{\"confirmLabel\":{\"result\":\"OK\",\"number\":\"M-5\",\"manifest\":\"JVBERi1t\"}}");
		OrderBundleCourier ob = created("{}");
		// Setting a pickup date on an existing label is what makes processOrders confirm it
		// instead of creating a new one.
		ob.getShipping_info().setDate_pick(new Date());

		driver("BARTOLINI", null).processOrders(batch(ob));

		JsonNode sent = om.readTree(received.get(0)[1]);
		// The label code "9001" is sent as the number 9001 inside the labelID array.
		assertEquals(9001, sent.at("/confirmLabel/labelID/0").asLong());
		Shipping_info info = ob.getShipping_info();
		assertEquals("accepted", info.getStatus());
		assertNotNull(info.getDate_accept());
		assertEquals("JVBERi1t", info.getDriver_info().get("shipmentconfirm_manifest").asText());
	}

	@Test
	void trackingSetsStatusDatesAndWarnsOnQaplaExceptions() throws Exception {
		answers.put("/1.3/getShipment/", "{\"getShipment\":{\"result\":\"OK\",\"count\":1,\"shipments\":[{\"reference\":\"ORD-42\",\"trackingNumber\":\"BRT123\","
				+ "\"status\":{\"status\":\"Rifiutata\",\"qaplaStatus\":{\"id\":6,\"detailID\":2},\"dateISO\":\"2026-01-10 10:00:00\"}}]}}");
		// shipment_confirm_date together with status "transit" sends the order down the tracking
		// path rather than create or confirm.
		OrderBundleCourier ob = created("{\"shipment_confirm_date\":\"2026-01-09 10:00:00\"}");
		ob.getShipping_info().setStatus("transit");

		driver("BARTOLINI", null).processOrders(batch(ob));

		assertTrue(received.get(0)[0].contains("trackingNumber=BRT123"));
		Shipping_info info = ob.getShipping_info();
		// This tracking answer is expected to set status got_back with its date and a warning
		// message, and the raw answer is kept under qapla_tracking.
		assertEquals("got_back", info.getStatus());
		assertNotNull(info.getDate_got_back());
		assertEquals("warning", info.getMessage_class());
		assertTrue(info.getMessage_content().startsWith("ECCEZIONE"));
		assertEquals("ORD-42", info.getDriver_info().at("/qapla_tracking/shipments/0/reference").asText());
	}

	@Test
	void deletingAnUnconfirmedLabelDeletesTheLabelAndResetsShippingInfo() throws Exception {
		answers.put("/1.2/deleteLabel/", "{\"deleteLabel\":{\"result\":\"OK\"}}");
		OrderBundleCourier ob = created("{}");

		driver("BARTOLINI", null).deleteRequests(batch(ob));

		// An unconfirmed label is removed with DELETE on the 1.2 deleteLabel endpoint, with the
		// code sent as labelID.
		assertTrue(received.get(0)[0].startsWith("DELETE /1.2/deleteLabel/"));
		assertEquals(9001, om.readTree(received.get(0)[1]).at("/labelID/0").asLong());
		assertEquals("", ob.getShipping_info().getCode());
		assertEquals("none", ob.getShipping_info().getStatus());
		assertEquals("", ob.getShipping_info().getTracking());
		assertEquals("", ob.getShipping_info().getLabel1());
	}

	@Test
	void deletingAConfirmedShipmentDeletesTheShipment() throws Exception {
		answers.put("/1.2/deleteShipment/", "{\"deleteShipment\":{\"result\":\"OK\"}}");
		OrderBundleCourier ob = created("{\"shipment_confirm_date\":\"2026-01-09 10:00:00\"}");

		driver("BARTOLINI", null).deleteRequests(batch(ob));

		assertTrue(received.get(0)[0].startsWith("DELETE /1.2/deleteShipment/"));
		// A confirmed shipment is removed by tracking number through deleteShipment instead of by
		// label id.
		assertEquals("BRT123", om.readTree(received.get(0)[1]).get("trackingNumber").asText());
		assertEquals("", ob.getShipping_info().getCode());
	}

	@Test
	void credentialIsGoodWhenQaplaOnlyMissesTheShipment() throws Exception {
		QaplaDriver driver = driver("BARTOLINI", null);
		answers.put("/1.3/getShipment/", "{\"getShipment\":{\"result\":\"KO\",\"error\":\"shipment not found\"}}");
		// A KO answer about a missing shipment still proves the key works; only other errors, such
		// as an invalid key, make the check fail.
		assertTrue(driver.checkCredential());

		answers.put("/1.3/getShipment/", "{\"getShipment\":{\"result\":\"KO\",\"error\":\"invalid apiKey\"}}");
		assertFalse(driver.checkCredential());
	}

	@Test
	void simulationStoresTheRequestWithoutSendingIt() throws Exception {
		QaplaDriver driver = driver("BARTOLINI", null);
		// In simulation mode the request is built and stored in driver_info but never sent, so no
		// label code is set.
		driver.setSimulationMode(true);
		OrderBundleCourier ob = order();

		driver.processOrders(batch(ob));

		assertTrue(received.isEmpty());
		assertEquals("", ob.getShipping_info().getCode());
		assertEquals("ORD-42", ob.getShipping_info().getDriver_info().at("/create_label_request/createLabel/reference").asText());
	}
}
