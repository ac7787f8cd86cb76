/*
 * Checks two parts of the Zeliatech driver without the supplier's service. The first maps a parsed
 * getOrder reply onto an order bundle's status and row quantities. The second runs EWCServer's
 * credential check against a local HTTP server that answers only the token refresh path.
 */
package com.veldeza.supplier.zeliatech;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_head_supplier;
import com.veldeza.common.model.db.company.Order_row_supplier;
import com.veldeza.supplier.OrderBundleSupplier;
import com.veldeza.supplier.zeliatech.enums.TokenTypeEnum;
import com.veldeza.supplier.zeliatech.rest.GetOrderResponse;
import com.veldeza.supplier.zeliatech.rest.RequestParameters;
import com.veldeza.supplier.zeliatech.rest.ewc.EWCServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class ZeliatechDriverTest {

	@Test
	void approvedOrderIsAcceptedWithEveryRowConfirmed() throws Exception {
		// A reply for order Z7 with status id 25 and one line that carries a delivery note and an
		// expected arrival of quantity 2. The assertions below tie this status to the accepted
		// state.
		GetOrderResponse response = new ObjectMapper().readValue("{\"getOrderInfo\":{\"zeliatechOrderId\":\"Z7\",\"orderStatusId\":25,"
				+ "\"orderLines\":[{\"customerLineId\":\"1\",\"deliveryNotes\":[{\"documentId\":\"D1\"}],\"expectedArrivals\":[{\"quantity\":2}]}]}}",
				GetOrderResponse.class);
		Order_head_supplier ohs = new Order_head_supplier();
		// Same code as the reply's zeliatechOrderId.
		ohs.setCode("Z7");
		ohs.setCreated(new Date());
		Order_row_supplier ors = new Order_row_supplier();
		// The row quantity and the arrival quantity are both 2, so the confirmed-quantity check
		// holds whichever of the two the driver copies.
		ors.setQuantity(2);
		OrderBundleSupplier obs = new OrderBundleSupplier();
		obs.setOrder_head(new Order_head());
		obs.setOrder_head_supplier(ohs);
		obs.setOrder_rows_supplier(List.of(ors));

		new ZeliatechDriver().updateOrderStatus(obs, response);

		assertEquals("accepted", ohs.getStatus());
		assertEquals(2, ors.getQuantity_confirmed());
	}

	@Test
	void credentialCheckFetchesApplicationTokenWhenNoneIsCached() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the server
		// URL.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/authentication/refresh", exchange -> {
			byte[] body = "{\"token\":\"T1\",\"expires\":\"2999-01-01T00:00:00Z\"}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		try {
			EWCServer server = new EWCServer("http://127.0.0.1:" + http.getAddress().getPort());

			// Empty parameters and no cached token, so the check has to reach the refresh path to
			// get one.
			server.checkCredential(new RequestParameters());

			// T1 can only come from the local server's reply, so this shows that the refresh
			// answer ended up cached as the application token.
			assertEquals("T1", server.peekCachedToken(TokenTypeEnum.application).token());
		} finally {
			// Stopping with delay 0 closes the server at once, even when an assertion above fails.
			http.stop(0);
		}
	}
}
