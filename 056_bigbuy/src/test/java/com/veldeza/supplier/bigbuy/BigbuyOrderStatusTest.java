/*
 * Starts an HttpServer on a free loopback port that answers every request with one fixed JSON
 * array. BigbuyDriver is pointed at it, and retrieveOrderStatus runs on three pending orders. In
 * the reply, order 101 has one tracking entry, 102 is absent and 103 has an empty trackings list.
 * Only 101 should gain tracking TN1 and status shipped, and the other two must stay pending. All
 * three must end with message_class "none".
 */
package com.veldeza.supplier.bigbuy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_head_supplier;
import com.veldeza.common.model.json.CompanySupplierDefinition;
import com.veldeza.common.model.json.CompanySupplierDefinitionProperties;
import com.veldeza.supplier.OrderBundleSupplier;
import com.veldeza.supplier.SystemBundleSupplier;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class BigbuyOrderStatusTest {

	/**
	 * Builds a minimal supplier order bundle. It sets only the code, the status "pending" and the
	 * creation time, and gives it empty row lists.
	 */
	private static OrderBundleSupplier order(String code) {
		Order_head_supplier ohs = new Order_head_supplier();
		ohs.setCode(code);
		ohs.setStatus("pending");
		ohs.setCreated(new Date());
		OrderBundleSupplier obs = new OrderBundleSupplier();
		obs.setOrder_head(new Order_head());
		obs.setOrder_head_supplier(ohs);
		obs.setOrder_rows(List.of());
		obs.setOrder_rows_supplier(List.of());
		return obs;
	}

	@Test
	void ordersWithoutTrackingAreSkippedAndTheOthersUpdated() throws Exception {
		byte[] body = ("[{\"id\":101,\"trackings\":[{\"trackingNumber\":\"TN1\",\"statusDescription\":\"Expedido\",\"statusDate\":\"2024-01-02 10:00:00\"}]},"
				+ "{\"id\":103,\"trackings\":[]}]").getBytes(StandardCharsets.UTF_8);
		// Port 0 lets the system choose a free port, so parallel runs do not collide.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The context "/" matches every path, so the test does not depend on the exact URL the
		// driver requests.
		server.createContext("/", ex -> {
			ex.getResponseHeaders().add("Content-Type", "application/json");
			// Headers go out first with the exact byte length of the body, and the body is written
			// after them.
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			CompanySupplierDefinitionProperties api = new CompanySupplierDefinitionProperties();
			api.setApiKey("KEY");
			CompanySupplierDefinition definition = new CompanySupplierDefinition();
			definition.setApi(api);
			definition.setGeneral(new CompanySupplierDefinitionProperties());
			SystemBundleSupplier bundle = new SystemBundleSupplier();
			bundle.setDefinitionData(definition);
			// The base URL uses the port actually bound, read back from the server.
			BigbuyDriver driver = new BigbuyDriver("http://127.0.0.1:" + server.getAddress().getPort());
			driver.setSystemBundle(bundle);
			// The codes line up with the JSON ids: 101 is covered, 102 has no entry and 103 has an
			// empty trackings list.
			OrderBundleSupplier covered = order("101"), missing = order("102"), empty = order("103");

			driver.retrieveOrderStatus(List.of(covered, missing, empty));

			assertEquals("TN1", covered.getOrder_head().getTracking());
			assertEquals("shipped", covered.getOrder_head_supplier().getStatus());
			// Orders that are skipped still have their message class set to "none", just like the
			// updated order.
			for (OrderBundleSupplier obs : List.of(covered, missing, empty))
				assertEquals("none", obs.getOrder_head_supplier().getMessage_class());
			assertEquals("pending", missing.getOrder_head_supplier().getStatus());
			assertEquals("pending", empty.getOrder_head_supplier().getStatus());
		} finally {
			// Stopping the server in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}
}
