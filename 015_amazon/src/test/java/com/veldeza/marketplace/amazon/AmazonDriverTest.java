/*
 * Tests two Amazon paths without the network: an MWS order download against a local HTTP stub, and
 * the parsing of a tab-separated listings report. The order test points the driver at the stub
 * through system properties and checks how order row prices are derived from each item's
 * ItemPrice. The report test feeds a row whose last columns are empty.
 */
package com.veldeza.marketplace.amazon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.ListingBundle;
import com.veldeza.marketplace.SystemBundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class AmazonDriverTest {

	/**
	 * Stub reply to every request that is not ListOrderItems: one Unshipped order, whose
	 * MarketplaceId matches the channel_code in the credential below.
	 */
	private static final String ORDERS = "<ListOrdersResponse><ListOrdersResult><Orders><Order><AmazonOrderId>402-1</AmazonOrderId>"
			+ "<OrderStatus>Unshipped</OrderStatus><MarketplaceId>APJ6JRA9NG5V4</MarketplaceId></Order></Orders></ListOrdersResult></ListOrdersResponse>";
	/**
	 * Two order items. The first has quantity 2 and amount 49.90, so the test can tell a line
	 * total from a unit price.
	 */
	private static final String ITEMS = "<ListOrderItemsResponse><ListOrderItemsResult><OrderItems>"
			+ "<OrderItem><SellerSKU>LAMP-1</SellerSKU><QuantityOrdered>2</QuantityOrdered><ItemPrice><Amount>49.90</Amount></ItemPrice></OrderItem>"
			+ "<OrderItem><SellerSKU>BULB-2</SellerSKU><QuantityOrdered>1</QuantityOrdered><ItemPrice><Amount>15.00</Amount></ItemPrice></OrderItem>"
			+ "</OrderItems></ListOrderItemsResult></ListOrderItemsResponse>";

	@Test
	void mwsOrderRowsTakeTheItemPrice() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the service
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			ByteArrayOutputStream request = new ByteArrayOutputStream();
			exchange.getRequestBody().transferTo(request);
			// The form body names the MWS action, so ListOrderItems gets the items and every other
			// call gets the order list.
			byte[] body = (request.toString().contains("Action=ListOrderItems") ? ITEMS : ORDERS).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("amazon.mws.service_url", "http://127.0.0.1:" + server.getAddress().getPort());
		System.setProperty("amazon.mws.secret_key", "secret");
		try {
			CredentialBundle credentialBundle = new ObjectMapper().readValue("{\"credential\":{\"merchant_id\":\"A1\","
					+ "\"extra_info\":\"{\\\"api_type\\\":\\\"MWS\\\"}\"},\"channel\":{\"channel_code\":\"APJ6JRA9NG5V4\"}}", CredentialBundle.class);

			List<Order_row> rows = new AmazonDriver(credentialBundle).getOrders(new SystemBundle(), new Date(0), new Date())
					.getOrderBundles().get(0).getOrder_rows();

			// ItemPrice Amount is the row total, and the unit price is 49.90 / 2 = 24.95.
			assertEquals(49.90, rows.get(0).getPrice_total());
			assertEquals(24.95, rows.get(0).getPrice());
			assertEquals(15.00, rows.get(1).getPrice_total());
		} finally {
			// Clearing the properties and stopping the server keep later tests from reaching this
			// stub.
			System.clearProperty("amazon.mws.service_url");
			System.clearProperty("amazon.mws.secret_key");
			server.stop(0);
		}
	}

	@Test
	void listingsReportRowWithBlankLastColumnsIsRead() throws Exception {
		Channel channel = new Channel();
		channel.setCountry("ITA");
		String report = "item-name\tseller-sku\tprice\tquantity\titem-note\titem-condition\tproduct-id-type\tproduct-id\tfulfillment-channel\tmerchant-shipping-group\tstatus\n"
				+ "Lamp\tLAMP-1\t49.90\t2\t\t11\t4\t8001234567890\tDEFAULT\t\t\n";

		// The row leaves item-note, merchant-shipping-group and status empty, the last two at the
		// line end, and must still yield one listing.
		List<ListingBundle> bundles = new AmazonReportReader(channel, "https://www.amazon.it")
				.readGetExtendedListingsReport(new ByteArrayInputStream(report.getBytes(StandardCharsets.ISO_8859_1)), false, Optional.empty());

		assertEquals(1, bundles.size());
		assertEquals("LAMP-1", bundles.get(0).getListing().getSku());
		assertEquals(49.90, bundles.get(0).getListing().getPrice());
	}
}
