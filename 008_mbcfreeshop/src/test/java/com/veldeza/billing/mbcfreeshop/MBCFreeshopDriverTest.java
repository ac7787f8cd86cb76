/*
 * Tests how MBCFreeshopDriver turns an order into an MBC order card and how it handles MBC's
 * replies. Most tests call buildOrder directly and read fields from the returned ObjectNode. The
 * others post through processOrders to a local HTTP server started by mbc, which also writes the
 * URL, key and password definitions into the shared bundle. mbc must therefore run before driver()
 * so that the driver is built from those definitions. The card tests cover the order id format,
 * payment mapping, invoice request, row price, product code and delivery fallback.
 */
package com.veldeza.billing.mbcfreeshop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;
import com.veldeza.billing.BillingDriver;
import com.veldeza.billing.BillingDriverBundle;
import com.veldeza.billing.OrderBundleBilling;
import com.veldeza.billing.OrdersBundleBilling;
import com.veldeza.common.enums.BillingOptionFieldEnum;
import com.veldeza.common.model.db.company.Billing_info;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * How MBCFreeshopDriver turns an order into the order card it posts to MBC.
 */
class MBCFreeshopDriverTest {

	/**
	 * Shared by driver() and mbc(); definitions placed here by mbc are seen only by drivers
	 * created afterwards.
	 */
	private final BillingDriverBundle bundle = new BillingDriverBundle();

	private MBCFreeshopDriver driver() {
		bundle.setMapCountries(Map.of());
		return new MBCFreeshopDriver(bundle);
	}

	/**
	 * Single row with quantity 1 and zero row shipping cost and price; the sku carries the numeric
	 * prefix the driver strips off.
	 */
	private Order_row row(double price, String sku) {
		Order_row or = new Order_row();
		or.setId(7L);
		or.setSku(sku);
		or.setQuantity(1);
		or.setPrice(price);
		or.setShipping_cost(0.0);
		or.setShipping_price(0.0);
		return or;
	}

	/**
	 * The head price is set to the sum of the row prices, which the row-price test then raises to
	 * include row shipping. Billing status starts at 1.
	 */
	private OrderBundleBilling order(String marketplace, Order_row... rows) {
		Order_head oh = new Order_head();
		oh.setId(42L);
		oh.setMarketplace_code(marketplace);
		oh.setBuyer_name("Mario Rossi");
		oh.setBuyer_email("mario@mail.example");
		oh.setBuyer_city("Roma");
		oh.setBuyer_country("IT");
		oh.setShipping_price(0.0);
		oh.setPrice(List.of(rows).stream().mapToDouble(Order_row::getPrice).sum());
		OrderBundleBilling obb = new OrderBundleBilling();
		obb.setOrder_head(oh);
		obb.setOrder_rows(new ArrayList<>(List.of(rows)));
		obb.buildBillingInfo().setStatus(1);
		return obb;
	}

	/** Takes the place of MBC: answers every post with the given status and body. */
	private HttpServer mbc(int status, String body) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		Map<String, JsonNode> definitions = new HashMap<>();
		definitions.put("billing-setting-mbcfreeshop-api-url", value("http://127.0.0.1:" + server.getAddress().getPort() + "/mkpCards"));
		definitions.put("billing-setting-mbcfreeshop-api-api-key", value("SHOP\\billing"));
		definitions.put("billing-setting-mbcfreeshop-api-password", value("secret"));
		bundle.setMapCompanyBillingDefinitions(definitions);
		return server;
	}

	private ObjectNode value(String value) {
		return JsonNodeFactory.instance.objectNode().put("value", value);
	}

	@Test
	void orderIdIsMarketplacePrefixAndPaddedId() {
		// For an "Ebay" order, id 42 becomes "EBSR-" followed by the id zero-padded to eight
		// digits, and every product line repeats that id.
		ObjectNode card = driver().buildOrder(order("Ebay", row(10.0, "5_LAMP")));
		assertEquals("EBSR-00000042", card.get("orders_Id").asText());
		assertEquals("EBSR-00000042", card.get("products").get(0).get("orders_Id").asText());
	}

	@Test
	void amazonOrdersUseAmazonPaymentAndCaller() {
		// Amazon orders get payment method "BOAMA", caller "SELAMA" and are always flagged as
		// paid.
		ObjectNode card = driver().buildOrder(order("Amazon", row(10.0, "5_LAMP")));
		assertEquals("BOAMA", card.get("customerMetodoPagamento").asText());
		assertEquals("SELAMA", card.get("CallerID").asText());
		assertTrue(card.get("customerPagato").asBoolean());
	}

	@Test
	void webShopBankWireIsSentUnpaid() {
		// A marketplace code the driver does not single out, here "Scaboo", is handled as a web
		// shop order: payment is "BOWEB", and a "Bank wire" payment code sends it as unpaid.
		OrderBundleBilling obb = order("Scaboo", row(10.0, "5_LAMP"));
		obb.getOrder_head().setPayment_code("Bank wire");
		ObjectNode card = driver().buildOrder(obb);
		assertEquals("BOWEB", card.get("customerMetodoPagamento").asText());
		assertFalse(card.get("customerPagato").asBoolean());
	}

	@Test
	void businessBuyerWithVatAsksForInvoice() {
		OrderBundleBilling obb = order("Ebay", row(10.0, "5_LAMP"));
		obb.getOrder_head().setIs_b2b(1);
		obb.getOrder_head().setBuyer_vat("IT01234567890");
		ObjectNode card = driver().buildOrder(obb);
		assertTrue(card.get("customerinvoice").asBoolean());
		assertEquals("IT01234567890", card.get("customervatcode").asText());
	}

	@Test
	void rowPriceIncludesRowShippingWhenOrderTotalDoes() {
		Order_row or = row(20.0, "5_LAMP");
		or.setShipping_cost(5.0);
		OrderBundleBilling obb = order("Ebay", or);
		obb.getOrder_head().setPrice(25.0);
		ObjectNode card = driver().buildOrder(obb);
		assertEquals(25.0, card.get("products").get(0).get("productprice").asDouble());
	}

	@Test
	void productCodeIsRowSkuWithoutNumericPrefix() {
		ObjectNode card = driver().buildOrder(order("Ebay", row(10.0, "123_LAMP_1")));
		assertEquals("LAMP_1", card.get("products").get(0).get("productcode").asText());
	}

	@Test
	void deliveryFieldsFallBackToBuyer() {
		OrderBundleBilling obb = order("Ebay", row(10.0, "5_LAMP"));
		obb.getOrder_head().setBuyer_zip_dd("00100");
		ObjectNode card = driver().buildOrder(obb);
		assertEquals("Roma", card.get("customercity1").asText());
		assertEquals("00100", card.get("customerzip1").asText());
	}

	@Test
	void billedOrStandbyOrdersAreNotBilledAutomatically() {
		Order_head oh = order("Ebay", row(10.0, "5_LAMP")).getOrder_head();
		oh.setShop(1L);
		oh.setBilled(0);
		oh.setStatus("shipped");
		MBCFreeshopDriver driver = driver();
		assertTrue(driver.mustBeAutomaticallyBilled(oh));
		oh.setStatus("standby");
		assertFalse(driver.mustBeAutomaticallyBilled(oh));
		oh.setStatus("shipped");
		oh.setBilled(1);
		assertFalse(driver.mustBeAutomaticallyBilled(oh));
	}

	@Test
	void acceptedOrderIsProcessedWithCardIdAsDocument() throws Exception {
		HttpServer server = mbc(201, "{\"orders_Id\":\"EBSR-00000042\"}");
		try {
			OrderBundleBilling obb = order("Ebay", row(10.0, "5_LAMP"));
			driver().processOrders(new OrdersBundleBilling(List.of(obb)));
			Billing_info info = obb.getBilling_info();
			assertEquals(3, info.getStatus());
			assertEquals("EBSR-00000042", info.getDocument_id());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void orderAlreadyOnMbcFails() throws Exception {
		HttpServer server = mbc(400, "{\"error\":{\"code\":\"Internal_EntityWithSameKeyExists\",\"message\":\"exists\"}}");
		try {
			OrderBundleBilling obb = order("Ebay", row(10.0, "5_LAMP"));
			driver().processOrders(new OrdersBundleBilling(List.of(obb)));
			Billing_info info = obb.getBilling_info();
			assertEquals(5, info.getStatus());
			assertEquals("error", info.getMessage_class());
			assertTrue(info.getMessage_content().startsWith("Ordine gi\u00e0 inserito su MBC"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void rowWithoutProductCodeFailsTheOrder() {
		OrderBundleBilling obb = order("Ebay", row(10.0, "LAMP"));
		driver().processOrders(new OrdersBundleBilling(List.of(obb)));
		assertEquals(5, obb.getBilling_info().getStatus());
		assertEquals("error", obb.getBilling_info().getMessage_class());
	}

	@Test
	void driverIsFoundByItsBillingCode() {
		bundle.setDriverName("MBCFreeshop");
		assertTrue(BillingDriver.getInstance(bundle) instanceof MBCFreeshopDriver);
		assertEquals(List.of(BillingOptionFieldEnum.multipleDocuments), BillingDriver.getAvailableOptions("MBCFreeshop"));
	}
}
