/*
 * Drives FatturaProDriver through processOrders with a provider object injected in place of the
 * real API client, then inspects the saveDocument payload it captured and the billing_info it left
 * behind. The tests cover the maths that turns gross row prices into net amounts, how the VAT
 * default and nature codes override row rates, and which rows and fields go into the document.
 * They also cover how each outcome maps to a billing status. One test runs apiInit against a local
 * HTTP server to check how the token and password are stored.
 */
package com.veldeza.billing.fatturapro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldeza.billing.BillingDriver;
import com.veldeza.billing.BillingDriverBundle;
import com.veldeza.billing.BillingException;
import com.veldeza.billing.OrderBundleBilling;
import com.veldeza.billing.OrdersBundleBilling;
import com.veldeza.billing.fatturapro.api.APIServer;
import com.veldeza.billing.fatturapro.api.ApiRequestSaveDocument;
import com.veldeza.billing.fatturapro.api.ApiResponse;
import com.veldeza.billing.fatturapro.api.ApiResultOk;
import com.veldeza.billing.fatturapro.api.FpDocumentRow;
import com.veldeza.billing.fatturapro.api.RequestParameters;
import com.veldeza.billing.fatturapro.enums.FpDocumentRowTypeEnum;
import com.veldeza.billing.fatturapro.enums.FpDocumentTypeEnum;
import com.veldeza.billing.fatturapro.enums.PaymentMethodEnum;
import com.sun.net.httpserver.HttpServer;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.enums.SettingBillingEnum;
import com.veldeza.common.enums.SettingPropertyEnum;
import com.veldeza.common.enums.SettingSectionEnum;
import com.veldeza.common.model.db.company.Billing_info;
import com.veldeza.common.model.db.company.Company_billing;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.json.BillingInfoDriverInfo;
import com.veldeza.common.model.json.BillingOptions;
import com.veldeza.common.rest.RestRequest;
import com.veldeza.common.rest.exceptions.WaitingForGatewayElaborationException;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * How FatturaProDriver turns an order into the document it sends to FatturaPRO.
 */
class FatturaProDriverTest {

	/** Takes the place of the FatturaPRO service: keeps what is sent and answers like it. */
	static class ProviderStandIn extends APIServer {
		/**
		 * Payload of the last saveDocument call; stays null when the driver never sends, which
		 * several tests assert.
		 */
		ApiRequestSaveDocument sent;
		/**
		 * When set, saveDocument records the payload and then throws this, so the driver's failure
		 * handling can be observed.
		 */
		RuntimeException failure;

		@Override
		public ApiResponse<ApiResultOk> saveDocument(RequestParameters params, ApiRequestSaveDocument payload) {
			sent = payload;
			if (failure != null) {
				throw failure;
			}
			ApiResultOk ok = new ApiResultOk();
			// This serial number is what the driver stores as the billing document id on success.
			ok.setSerialNumber("FP-7");
			ok.setDate(new Date());
			return new ApiResponse<>(ok);
		}
	}

	/**
	 * JUnit creates a new test instance per method by default, so settings made on provider and
	 * options in one test do not carry into the next.
	 */
	private final ProviderStandIn provider = new ProviderStandIn();
	private final BillingOptions options = new BillingOptions();

	/**
	 * Builds a single taxable row: quantity 1, gross price_total, no discount and no_vat 0;
	 * callers change fields afterwards for the case under test.
	 */
	private Order_row row(double gross, double vat) {
		Order_row or = new Order_row();
		or.setId(1L);
		or.setTitle("Lamp");
		or.setSku("LAMP-1");
		or.setQuantity(1);
		or.setPrice_total(gross);
		or.setVat_perc(vat);
		or.setNo_vat(0);
		or.setPrice_discount_markup(0.0);
		return or;
	}

	/**
	 * Each order starts at billing status 1 with document type "invoice" and zero shipping and
	 * cash-on-delivery prices. Tests raise those fields to add the extra rows.
	 */
	private OrderBundleBilling order(Order_row... rows) {
		Order_head oh = new Order_head();
		oh.setId(42L);
		oh.setCode("ORD-42");
		oh.setBuyer_name("Mario Rossi");
		oh.setBuyer_vat("IT01234567890");
		oh.setBuyer_country("IT");
		oh.setBuyer_country_dd("IT");
		oh.setShipping_price(0.0);
		oh.setCod_price(0.0);
		OrderBundleBilling obb = new OrderBundleBilling();
		obb.setOrder_head(oh);
		obb.setOrder_rows(new ArrayList<>(List.of(rows)));
		// buildBillingInfo attaches the info to the bundle, which is why later calls to
		// getBilling_info return this same object.
		Billing_info info = obb.buildBillingInfo();
		info.setStatus(1);
		info.setDocument_type("invoice");
		return obb;
	}

	/**
	 * Each call builds a new driver from the shared options and an empty country map, then writes
	 * the provider into the private apiServer field by reflection, so no network call is made.
	 */
	private void process(OrderBundleBilling... orders) throws Exception {
		BillingDriverBundle bundle = new BillingDriverBundle();
		bundle.setBillingOptions(options);
		bundle.setMapCountries(Map.of());
		FatturaProDriver driver = new FatturaProDriver(bundle);
		Field field = FatturaProDriver.class.getDeclaredField("apiServer");
		field.setAccessible(true);
		field.set(driver, provider);
		driver.processOrders(new OrdersBundleBilling(List.of(orders)));
	}

	/**
	 * Rows come in a fixed order: product rows first, then the shipping row, then the fee row,
	 * which is why tests index 1 for shipping and 2 for the fee.
	 */
	private List<FpDocumentRow> sentRows() {
		return provider.sent.getBillingData().getDocumentRows();
	}

	@Test
	void rowNetIsGrossLessVatAndSubtotalAddsDiscountBack() throws Exception {
		Order_row or = row(12.20, 22);
		or.setPrice_discount_markup(2.0);
		process(order(or));
		FpDocumentRow item = sentRows().get(0);
		assertEquals(FpDocumentRowTypeEnum.line_item, item.getRowType());
		assertEquals("10.00000000", item.getItemTotal());
		assertEquals("12.00000000", item.getItemSubtotal());
		assertEquals("22.0", item.getItemTaxClass());
	}

	@Test
	void rowWithoutVatIsSentGrossAtZero() throws Exception {
		Order_row or = row(12.20, 22);
		or.setNo_vat(1);
		process(order(or));
		assertEquals("12.20000000", sentRows().get(0).getItemTotal());
		assertEquals("0.0", sentRows().get(0).getItemTaxClass());
	}

	@Test
	void defaultVatRateOverridesRowsAndShipping() throws Exception {
		options.setVatCode("10");
		OrderBundleBilling obb = order(row(11.00, 22));
		obb.getOrder_head().setShipping_price(5.50);
		process(obb);
		assertEquals("10.00000000", sentRows().get(0).getItemTotal());
		assertEquals("10", sentRows().get(0).getItemTaxClass());
		assertEquals("5.00000000", sentRows().get(1).getItemTotal());
		assertEquals("10", sentRows().get(1).getItemTaxClass());
	}

	@Test
	void singleDigitDefaultVatRateIsTakenOff() throws Exception {
		options.setVatCode("4");
		process(order(row(10.40, 4)));
		assertEquals("10.00000000", sentRows().get(0).getItemTotal());
		assertEquals("4", sentRows().get(0).getItemTaxClass());
	}

	@Test
	void defaultNatureCodeKeepsGrossAmount() throws Exception {
		options.setVatCode("N4");
		process(order(row(12.20, 22)));
		assertEquals("12.20000000", sentRows().get(0).getItemTotal());
		assertEquals("N4", sentRows().get(0).getItemTaxClass());
	}

	@Test
	void shippingRowIsAlwaysAddedAtShippingVat22ByDefault() throws Exception {
		OrderBundleBilling obb = order(row(10.0, 0));
		obb.getOrder_head().setShipping_price(12.20);
		process(obb);
		FpDocumentRow shipping = sentRows().get(1);
		assertEquals(FpDocumentRowTypeEnum.shipping, shipping.getRowType());
		assertEquals("10.00000000", shipping.getItemTotal());
		assertEquals("22.0", shipping.getItemTaxClass());
	}

	@Test
	void cashOnDeliveryAddsFeeRowAsIs() throws Exception {
		OrderBundleBilling obb = order(row(10.0, 0));
		obb.getOrder_head().setCod_price(3.5);
		process(obb);
		assertEquals(3, sentRows().size());
		FpDocumentRow fee = sentRows().get(2);
		assertEquals(FpDocumentRowTypeEnum.fee, fee.getRowType());
		assertEquals("3.5", fee.getItemTotal());
		assertNull(fee.getItemTaxClass());
	}

	@Test
	void orderIdReferenceSendsNumericId() throws Exception {
		options.setReference("order_id");
		process(order(row(10.0, 0)));
		assertEquals("42", provider.sent.getBillingData().getOrderNum());
	}

	@Test
	void invoiceCarriesVatNumberAndPaymentMethod() throws Exception {
		options.setPaymentMethod("MP05");
		process(order(row(10.0, 0)));
		assertEquals(FpDocumentTypeEnum.invoice, provider.sent.getTarget());
		assertEquals(PaymentMethodEnum.bonifico, provider.sent.getPaymentMethod());
		assertEquals("IT01234567890", provider.sent.getBillingData().getVatNumber());
		assertEquals("ORD-42", provider.sent.getBillingData().getOrderNum());
	}

	@Test
	void salesReceiptLeavesOutVatNumberAndPaymentMethod() throws Exception {
		options.setPaymentMethod("MP05");
		OrderBundleBilling obb = order(row(10.0, 0));
		obb.getBilling_info().setDocument_type("sales_receipt");
		process(obb);
		assertEquals(FpDocumentTypeEnum.sales_receipt, provider.sent.getTarget());
		assertNull(provider.sent.getPaymentMethod());
		assertNull(provider.sent.getBillingData().getVatNumber());
	}

	@Test
	void orderWithPaymentDateIsSentAsPaid() throws Exception {
		OrderBundleBilling obb = order(row(10.0, 0));
		obb.getOrder_head().setDate_payment(new Date());
		process(obb);
		assertTrue(provider.sent.getBillingData().getPaid());
	}

	@Test
	void acceptedDocumentTakesProviderNumberAndIsProcessed() throws Exception {
		OrderBundleBilling obb = order(row(10.0, 0));
		process(obb);
		Billing_info info = obb.getBilling_info();
		assertEquals("FP-7", info.getDocument_id());
		assertEquals(3, info.getStatus());
		assertEquals("none", info.getMessage_class());
		assertEquals("FatturaPro", info.extractDriverInfoField(BillingInfoDriverInfo.Property.DRIVER_NAME));
	}

	@Test
	void receiptStillBeingSentWaits() throws Exception {
		provider.failure = new WaitingForGatewayElaborationException("FatturaPro Api", "sending", "<result/>");
		OrderBundleBilling obb = order(row(10.0, 0));
		process(obb);
		assertEquals(2, obb.getBilling_info().getStatus());
	}

	@Test
	void orderWithDocumentIsNotSentTwice() throws Exception {
		OrderBundleBilling obb = order(row(10.0, 0));
		obb.getBilling_info().setDocument_id("FP-1");
		process(obb);
		assertNull(provider.sent);
		assertEquals("error", obb.getBilling_info().getMessage_class());
		assertEquals(5, obb.getBilling_info().getStatus());
	}

	@Test
	void unmanagedStatusIsFatal() throws Exception {
		OrderBundleBilling obb = order(row(10.0, 0));
		obb.getBilling_info().setStatus(4);
		process(obb);
		assertNull(provider.sent);
		assertEquals("fatal", obb.getBilling_info().getMessage_class());
		assertEquals(5, obb.getBilling_info().getStatus());
	}

	@Test
	void orderWithoutBillingInfoStopsTheBatch() {
		OrderBundleBilling missing = order(row(10.0, 0));
		missing.setBilling_info(null);
		OrderBundleBilling other = order(row(10.0, 0));
		assertThrows(BillingException.class, () -> process(missing, other));
		assertNull(provider.sent);
		assertEquals("error", other.getBilling_info().getMessage_class());
	}

	@Test
	void apiInitStoresTheTokenAndReplacesThePasswordInTheGivenDefinition() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "<result><return_code>0</return_code><ade_password>TOKEN-9</ade_password></result>".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String key = SettingBillingEnum.FATTURA_PRO.buildPropertyKey(SettingSectionEnum.API_SECTION, SettingPropertyEnum.PASSWORD);
			Company_billing billing = new Company_billing();
			billing.setCode("FatturaPro");
			billing.setDefinition("[{\"key\":\"" + key + "\",\"value\":\"secret\",\"children\":[]}]");
			FatturaProDriver driver = new FatturaProDriver(new BillingDriverBundle(billing));
			URI local = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/api/api.php");
			Field field = FatturaProDriver.class.getDeclaredField("apiServer");
			field.setAccessible(true);
			// Overriding createURI points every request of this client at the local server while
			// keeping the rest of APIServer's request handling.
			field.set(driver, new APIServer() {
				@Override
				protected URI createURI(RestRequest requestParams) {
					return local;
				}
			});

			assertTrue(driver.apiInit());
			assertEquals("[password converted]", CommonUtils.searchSettingForEntity(billing.getDefinition(), key).get("value").asText());
			assertEquals("TOKEN-9", billing.getExtra_info().path("access_token").path("access_token").asText());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void driverIsFoundByItsBillingCode() {
		BillingDriverBundle bundle = new BillingDriverBundle();
		bundle.setDriverName("FatturaPro");
		assertTrue(BillingDriver.getInstance(bundle) instanceof FatturaProDriver);
		assertTrue(BillingDriver.needApiManagement("FatturaPro"));
		assertTrue(BillingDriver.getAvailableOptions("FatturaPro").size() > 0);
	}
}
