/*
 * Tests two Dimo paths. In the first, an order bundle goes through addNewSupplierOrders and then
 * processOrders, and is uploaded as DasoftRow records through a client built from the remote
 * credentials. In the second, a fixed-width LISCLI0F line is parsed into a catalog whose CSV must
 * show the stock and prices. The client factory lambda records every login and captures the
 * uploaded rows, so nothing leaves the process.
 */
package com.veldeza.supplier.dimo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.supplier.OrderBundleSupplier;
import com.veldeza.supplier.OrdersBundleSupplier;
import com.veldeza.supplier.SystemBundleSupplier;
import com.veldeza.supplier.dimo.client.DimoClient;
import com.veldeza.supplier.dimo.model.Caragg0fRow;
import com.veldeza.supplier.dimo.model.DasoftRow;
import com.veldeza.supplier.dimo.model.Liscli0fRow;
import com.veldeza.supplier.dimo.model.Tabmar0fRow;
import com.veldeza.supplier.dimo.model.Tabtip0fRow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DimoSupplierOrderTest {

	@Test
	void newOrderIsUploadedAsDasoftRowsAndAccepted() {
		List<DasoftRow> uploaded = new ArrayList<>();
		List<String> logins = new ArrayList<>();
		// The factory receives the username and password of the bundle's exchange file remote;
		// each call is recorded, so the test can assert a single login.
		DimoSupplierOrder supplierOrder = new DimoSupplierOrder((username, password) -> {
			logins.add(username + "/" + password);
			return new DimoClient() {
				// Throws, so the test fails if the order path ever asks for the catalog.
				public DimoCatalog getDimoCatalog() {
					throw new UnsupportedOperationException();
				}
				// Returning true reports the upload as done, which the test expects to end with
				// status accepted.
				public boolean uploadOrders(List<DasoftRow> orderRows) {
					uploaded.addAll(orderRows);
					return true;
				}
			};
		});

		Order_head oh = new Order_head();
		oh.setId(3L);
		Order_row or = new Order_row();
		or.setId(21L);
		or.setQuantity(7);
		or.setTitle("Penna blu");
		or.setProduct_info("{\"sku\":\"ART-9\"}");
		OrderBundleSupplier incoming = new OrderBundleSupplier();
		incoming.setOrder_head(oh);
		incoming.setOrder_rows(List.of(or));
		// Wrapped in an ArrayList because List.of alone would reject changes to the bundle list.
		OrdersBundleSupplier orders = new OrdersBundleSupplier(4L, new ArrayList<>(List.of(incoming)), Map.of());

		supplierOrder.addNewSupplierOrders(orders);
		OrderBundleSupplier built = orders.getOrderBundles().get(0);
		// Sets an id on the supplier head that addNewSupplierOrders attached to the bundle, before
		// processOrders runs.
		built.getOrder_head_supplier().setId(100L);
		SystemBundleSupplier bundle = new SystemBundleSupplier();
		bundle.getExchangeFile().getRemote().setUsername("c12345");
		bundle.getExchangeFile().getRemote().setPassword("pw");
		supplierOrder.processOrders(orders, bundle, "AG1");

		assertEquals(List.of("c12345/pw"), logins);
		assertEquals(1, uploaded.size());
		DasoftRow row = uploaded.get(0);
		// The customer code is the username c12345 without its leading c; fields are trimmed
		// because the row values may carry padding.
		assertEquals("12345", row.getCodiceCliente().trim());
		assertEquals("AG1", row.getCodiceAgente().trim());
		assertEquals("ART-9", row.getCodiceArticolo().trim());
		assertEquals("Penna blu", row.getDescrizioneArticolo().trim());
		assertEquals(7, row.getQuantitaOrdinata());
		assertEquals("accepted", built.getOrder_head_supplier().getStatus());
	}

	@Test
	void spacePaddedStockAndPricesReachTheCatalog() {
		// Fixed-width line: a 12-character prefix, the code padded to 15, the description padded
		// to 30, brand 123, then the space-padded numbers 12, 0, 12345 and 10000.
		String liscli = "240101120000" + String.format("%-15s%-30s", "ABC123XYZ", "Penna blu") + "123" + "   12" + "  0" + "      12345" + "      10000";
		DimoCatalog catalog = DimoCatalog.build(List.of(new Liscli0fRow(liscli)), List.of(), List.of(new Caragg0fRow("ABC123XYZ")),
				List.of(), List.of(new Tabmar0fRow("123")), List.of(new Tabtip0fRow("ABC")));

		String csv = catalog.writeDimoCatalog('|', '"');

		// Expects 12 as the stock and 12345 and 10000 written as 123.45 and 100.00, so the padded
		// fields must be read as numbers and scaled by one hundred.
		assertTrue(csv.contains("|\"12\"|\"123.45\"|\"100.00\"|"), csv);
	}
}
