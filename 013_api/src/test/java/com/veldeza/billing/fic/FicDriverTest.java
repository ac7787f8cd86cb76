/*
 * Drives FicDriver against a local HttpServer on a free port, which records every request as a
 * Call and answers the FIC paths with canned JSON. LocalFic keeps each request's path and query
 * but points it at that server, and driver() puts LocalFic into FicDriver's private apiServer
 * field through reflection. Each test first adjusts the options, the company billing data or the
 * reply fields, then runs process(). It then checks the recorded calls, the document bodies from
 * sentDocuments() and the Billing_info of each order. start() must run before driver(), because
 * the server port is read there.
 */
package com.veldeza.billing.fic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.veldeza.billing.BillingDriver;
import com.veldeza.billing.BillingDriverBundle;
import com.veldeza.billing.BillingException;
import com.veldeza.billing.OrderBundleBilling;
import com.veldeza.billing.OrdersBundleBilling;
import com.veldeza.common.model.db.company.Billing_info;
import com.veldeza.common.model.db.company.Company_billing;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.json.BillingInfoDriverInfo;
import com.veldeza.common.model.json.BillingOptions;
import com.veldeza.common.oauth.OAuthAccessToken;
import com.veldeza.common.oauth.OAuthParameters;
import com.veldeza.common.rest.RestRequest;
import com.veldeza.fic.api.APIServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * How FicDriver turns an order into the document it issues on Fatture in Cloud.
 */
class FicDriverTest {

	/**
	 * The disabled 22 rate (id 9) comes before the enabled one (id 1), so picking id 1 shows that
	 * disabled types are skipped. The two zero rates differ only by ei_type: N2.2 is id 3 and N4
	 * is id 4.
	 */
	private static final String VAT_TYPES = "{\"data\":[{\"id\":9,\"value\":22,\"is_disabled\":true},{\"id\":1,\"value\":22},{\"id\":2,\"value\":10},"
			+ "{\"id\":3,\"value\":0,\"ei_type\":\"N2.2\"},{\"id\":4,\"value\":0,\"ei_type\":\"N4\"}]}";

	/**
	 * body is null when the request had no body, as for GET calls.
	 */
	record Call(String method, String uri, String authorization, JsonNode body) {
	}

	/** Sends every call of the FIC client to the local stand-in instead of the FIC server. */
	static class LocalFic extends APIServer {
		final int port;

		LocalFic(int port) {
			this.port = port;
		}

		@Override
		protected URI createURI(RestRequest request) throws URISyntaxException {
			// Only scheme, host and port are replaced, so the recorded URI is the FIC path plus
			// query, e.g. "/c/7/issued_documents".
			return new URIBuilder(super.createURI(request)).setScheme("http").setHost("127.0.0.1").setPort(port).build();
		}
	}

	private final ObjectMapper mapper = new ObjectMapper();
	private final List<Call> calls = new ArrayList<>();
	private final BillingOptions options = new BillingOptions();
	private final Company_billing companyBilling = new Company_billing();
	private HttpServer fic;
	/**
	 * Tests change documentStatus, documentReply and clientsReply before process(), because
	 * answer() reads them on each request.
	 */
	private int documentStatus = 200;
	/**
	 * Default accepted reply: id 901 is what the driver stores as the document id, "901".
	 */
	private String documentReply = "{\"data\":{\"id\":901,\"date\":\"2024-03-15\"}}";
	private String clientsReply = "{\"data\":[],\"last_page\":1}";
	/**
	 * Kept from the last driver() call so a test can check whether the company billing data was
	 * marked as modified.
	 */
	private BillingDriverBundle bundle;

	@BeforeEach
	void start() throws IOException {
		// Port 0 lets the system pick a free port; driver() reads it back from getAddress().
		fic = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A single context on "/" receives every path, so unknown paths reach the default branch
		// of answer().
		fic.createContext("/", this::answer);
		fic.start();
		// Billing company id 7 is the "7" in every /c/7/... path that answer() matches.
		options.setBillingCompanyId(7L);
		companyBilling.setCode("Fic");
		companyBilling.setDefinition("[]");
		// tok-1 has no expiration date, so it is sent as is. Payment account 12 is the one a paid
		// order is expected to use.
		companyBilling.setExtra_info("{\"access_token\":{\"access_token\":\"tok-1\"},\"billing_payment_accounts\":[{\"id\":12,\"name\":\"Banca\"}]}");
	}

	@AfterEach
	void stop() {
		fic.stop(0);
	}

	/** Takes the place of FIC: keeps every call and answers like it. */
	private void answer(HttpExchange exchange) throws IOException {
		// The body is read before the reply is sent. An empty body is stored as null rather than
		// parsed, since an empty string is not valid JSON.
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		calls.add(new Call(exchange.getRequestMethod(), exchange.getRequestURI().toString(), exchange.getRequestHeaders().getFirst("Authorization"),
				body.isEmpty() ? null : mapper.readTree(body)));
		// Matching uses the path without the query, so GET clients with a vat_number filter still
		// hits the clients case.
		String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
		int status = 200;
		String reply = switch (call) {
			case "GET /c/7/info/vat_types" -> VAT_TYPES;
			case "POST /oauth/token" -> "{\"token_type\":\"bearer\",\"access_token\":\"tok-2\",\"refresh_token\":\"ref-2\",\"expires_in\":86400}";
			case "GET /c/7/entities/clients" -> clientsReply;
			case "POST /c/7/entities/clients" -> "{\"data\":{\"id\":55}}";
			case "POST /c/7/issued_documents" -> {
				// Only issued_documents takes its status from the test, which lets a test simulate
				// FIC refusing a document, e.g. with 422.
				status = documentStatus;
				yield documentReply;
			}
			default -> {
				// Any unexpected call gets 404 and "{}" instead of failing here, so the driver's
				// own error handling shows in the results.
				status = 404;
				yield "{}";
			}
		};
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		// The length is the UTF-8 byte count, not the character count, so non-ASCII replies are
		// not cut short.
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/**
	 * A new bundle and driver on every call, built from the fields the test has just set. The
	 * empty country map means no country mapping is applied.
	 */
	private FicDriver driver() throws Exception {
		bundle = new BillingDriverBundle(companyBilling);
		bundle.setBillingOptions(options);
		bundle.setMapCountries(Map.of());
		FicDriver driver = new FicDriver(bundle);
		// apiServer must be replaced after construction and before any call, or requests would go
		// to the real FIC host.
		Field field = FicDriver.class.getDeclaredField("apiServer");
		field.setAccessible(true);
		field.set(driver, new LocalFic(fic.getAddress().getPort()));
		return driver;
	}

	/**
	 * total is the row's gross total for all units, not the unit price. no_vat 0 means the row is
	 * taxed at vat.
	 */
	private Order_row row(double total, int quantity, double vat) {
		Order_row or = new Order_row();
		or.setTitle("Lamp");
		or.setSku("LAMP-1");
		or.setQuantity(quantity);
		or.setPrice_total(total);
		or.setVat_perc(vat);
		or.setNo_vat(0);
		return or;
	}

	/**
	 * Head price 24.40 matches one 24.40 row. Status 1 and document type invoice make the order
	 * one the driver sends; tests change either field to test the other paths.
	 */
	private OrderBundleBilling order(Order_row... rows) {
		Order_head oh = new Order_head();
		oh.setId(42L);
		oh.setCode("ORD-42");
		oh.setBuyer_name("Mario Rossi");
		oh.setBuyer_country("IT");
		oh.setPrice(24.40);
		OrderBundleBilling obb = new OrderBundleBilling();
		obb.setOrder_head(oh);
		obb.setOrder_rows(new ArrayList<>(List.of(rows)));
		Billing_info info = obb.buildBillingInfo();
		info.setStatus(1);
		info.setDocument_type("invoice");
		return obb;
	}

	/**
	 * All given orders go to the driver as one batch, in the order given.
	 */
	private void process(OrderBundleBilling... orders) throws Exception {
		driver().processOrders(new OrdersBundleBilling(List.of(orders)));
	}

	private List<JsonNode> sentDocuments() {
		// Keeps only issued-document calls, in request order, and unwraps the document from the
		// request's data key.
		return calls.stream().filter(c -> c.uri().equals("/c/7/issued_documents")).map(c -> c.body().get("data")).toList();
	}

	private JsonNode sentItem(int index) {
		// Always reads from the first sent document.
		return sentDocuments().get(0).get("items_list").get(index);
	}

	@Test
	void rowIsSentAtUnitGrossPriceWithTheEnabledVatTypeOfItsRate() throws Exception {
		process(order(row(24.40, 2, 22)));
		JsonNode document = sentDocuments().get(0);
		assertTrue(document.get("use_gross_prices").asBoolean());
		assertEquals(1, document.get("items_list").size());
		assertEquals(2.0, sentItem(0).get("qty").asDouble());
		assertEquals(12.2, sentItem(0).get("gross_price").asDouble());
		assertEquals(1, sentItem(0).get("vat").get("id").asInt());
	}

	@Test
	void rowWithoutVatTakesAZeroRateVatType() throws Exception {
		Order_row or = row(10.0, 1, 22);
		// no_vat 1 wins over the 22 rate; the expected id 3 is the N2.2 zero rate, not the N4 one.
		or.setNo_vat(1);
		process(order(or));
		assertEquals(3, sentItem(0).get("vat").get("id").asInt());
	}

	@Test
	void defaultVatCodeOverridesRowsAndShipping() throws Exception {
		// A vatCode of N4 sends id 4 both for the product row (item 0) and for the shipping row
		// (item 1).
		options.setVatCode("N4");
		OrderBundleBilling obb = order(row(10.0, 1, 22));
		obb.getOrder_head().setShipping_price(5.0);
		process(obb);
		assertEquals(4, sentItem(0).get("vat").get("id").asInt());
		assertEquals(4, sentItem(1).get("vat").get("id").asInt());
	}

	@Test
	void shippingIsARowAt22PercentByDefault() throws Exception {
		// The product row is at 10 (id 2), yet shipping goes to item 1 at 22 (id 1). Shipping
		// keeps its gross 12.20 and an Italian name built from the order code.
		OrderBundleBilling obb = order(row(10.0, 1, 10));
		obb.getOrder_head().setShipping_price(12.20);
		process(obb);
		assertEquals("Spese di spedizione per ordine ORD-42", sentItem(1).get("name").asText());
		assertEquals(12.2, sentItem(1).get("gross_price").asDouble());
		assertEquals(1, sentItem(1).get("vat").get("id").asInt());
	}

	@Test
	void cashOnDeliveryFeeIsARowAtShippingVat() throws Exception {
		// shippingVat "10" puts the cash-on-delivery fee of 3.5 on VAT id 2, the 10 rate, even
		// though the product row is at 22.
		options.setShippingVat("10");
		OrderBundleBilling obb = order(row(10.0, 1, 22));
		obb.getOrder_head().setCod_price(3.5);
		process(obb);
		assertEquals(3.5, sentItem(1).get("gross_price").asDouble());
		assertEquals(2, sentItem(1).get("vat").get("id").asInt());
	}

	@Test
	void buyerWithVatNumberIsTheCompanyClientOfTheDocument() throws Exception {
		OrderBundleBilling obb = order(row(10.0, 1, 22));
		Order_head oh = obb.getOrder_head();
		oh.setBuyer_vat("IT01234567890");
		oh.setBuyer_address1("Via Roma 1");
		oh.setBuyer_address2("Scala B");
		oh.setBuyer_invoice_ecode("ABC1234");
		process(obb);
		JsonNode entity = sentDocuments().get(0).get("entity");
		assertEquals("company", entity.get("type").asText());
		assertEquals("Mario Rossi", entity.get("name").asText());
		assertEquals("IT01234567890", entity.get("vat_number").asText());
		assertEquals("Via Roma 1, Scala B", entity.get("address_street").asText());
		assertEquals("IT", entity.get("country_iso").asText());
		assertEquals("ABC1234", entity.get("ei_code").asText());
	}

	@Test
	void orderIdReferenceIsTheVisibleSubject() throws Exception {
		// The reference uses the head id 42, not the code ORD-42.
		options.setReference("order_id");
		process(order(row(10.0, 1, 22)));
		assertEquals("Ordine 42", sentDocuments().get(0).get("visible_subject").asText());
	}

	@Test
	void onlyInvoicesAreElectronicWithThePaymentMethod() throws Exception {
		options.setPaymentMethod("MP08");
		OrderBundleBilling receipt = order(row(10.0, 1, 22));
		receipt.getBilling_info().setDocument_type("receipt");
		process(order(row(10.0, 1, 22)), receipt);
		assertTrue(sentDocuments().get(0).get("e_invoice").asBoolean());
		assertEquals("MP08", sentDocuments().get(0).get("ei_data").get("payment_method").asText());
		assertEquals("receipt", sentDocuments().get(1).get("type").asText());
		assertFalse(sentDocuments().get(1).has("e_invoice"));
	}

	@Test
	void paidOrderIsPaidOnTheFirstPaymentAccount() throws Exception {
		OrderBundleBilling obb = order(row(24.40, 1, 22));
		obb.getOrder_head().setDate_payment(new Date());
		process(obb);
		JsonNode payment = sentDocuments().get(0).get("payments_list").get(0);
		assertEquals("paid", payment.get("status").asText());
		assertEquals(24.40, payment.get("amount").asDouble());
		assertEquals(12, payment.get("payment_account").get("id").asInt());
	}

	@Test
	void createClientAddsAMissingBuyerToTheRegistry() throws Exception {
		options.setCreateClient(true);
		OrderBundleBilling obb = order(row(10.0, 1, 22));
		obb.getOrder_head().setBuyer_vat("IT01234567890");
		process(obb);
		assertTrue(calls.stream().anyMatch(c -> c.method().equals("GET") && c.uri().contains("vat_number")));
		assertEquals(55, sentDocuments().get(0).get("entity").get("id").asInt());
	}

	@Test
	void createClientReusesTheRegistryClientWithTheSameVatNumber() throws Exception {
		options.setCreateClient(true);
		clientsReply = "{\"data\":[{\"id\":77,\"name\":\"Mario Rossi\"}],\"last_page\":1}";
		OrderBundleBilling obb = order(row(10.0, 1, 22));
		obb.getOrder_head().setBuyer_vat("IT01234567890");
		process(obb);
		assertFalse(calls.stream().anyMatch(c -> c.method().equals("POST") && c.uri().endsWith("/entities/clients")));
		assertEquals(77, sentDocuments().get(0).get("entity").get("id").asInt());
	}

	@Test
	void acceptedDocumentTakesFicIdAndIsProcessed() throws Exception {
		// An accepted document stores FIC id 901, status 3 and message class none. The numeration
		// "/A" is sent and also added to history_numeration in extra_info.
		options.setNumeration("/A");
		OrderBundleBilling obb = order(row(10.0, 1, 22));
		process(obb);
		Billing_info info = obb.getBilling_info();
		assertEquals("Bearer tok-1", calls.get(calls.size() - 1).authorization());
		assertEquals("/A", sentDocuments().get(0).get("numeration").asText());
		assertEquals("901", info.getDocument_id());
		assertEquals(3, info.getStatus());
		assertEquals("none", info.getMessage_class());
		assertEquals("Fic", info.extractDriverInfoField(BillingInfoDriverInfo.Property.DRIVER_NAME));
		assertEquals("/A", companyBilling.getExtra_info().get("history_numeration").get(0).asText());
	}

	@Test
	void documentRefusedByFicFailsTheOrder() throws Exception {
		// A 422 refusal sets status 5 and message class error, and the FIC error message ends up
		// in the message content.
		documentStatus = 422;
		documentReply = "{\"error\":{\"message\":\"Invalid client\"}}";
		OrderBundleBilling obb = order(row(10.0, 1, 22));
		process(obb);
		assertEquals(5, obb.getBilling_info().getStatus());
		assertEquals("error", obb.getBilling_info().getMessage_class());
		assertTrue(obb.getBilling_info().getMessage_content().contains("Invalid client"));
	}

	@Test
	void orderWithDocumentIsNotSentTwice() throws Exception {
		OrderBundleBilling obb = order(row(10.0, 1, 22));
		// An order that already has a document id is not sent again and ends in status 5.
		obb.getBilling_info().setDocument_id("900");
		process(obb);
		assertTrue(sentDocuments().isEmpty());
		assertEquals(5, obb.getBilling_info().getStatus());
	}

	@Test
	void salesReceiptIsNotIssued() throws Exception {
		OrderBundleBilling obb = order(row(10.0, 1, 22));
		// sales_receipt is never sent and is marked as an error.
		obb.getBilling_info().setDocument_type("sales_receipt");
		process(obb);
		assertTrue(sentDocuments().isEmpty());
		assertEquals("error", obb.getBilling_info().getMessage_class());
	}

	@Test
	void unmanagedStatusIsFatal() throws Exception {
		OrderBundleBilling obb = order(row(10.0, 1, 22));
		// Status 4 stops the order before any HTTP call, not even a VAT-type read, and marks it
		// fatal with status 5.
		obb.getBilling_info().setStatus(4);
		process(obb);
		assertTrue(calls.isEmpty());
		assertEquals("fatal", obb.getBilling_info().getMessage_class());
		assertEquals(5, obb.getBilling_info().getStatus());
	}

	@Test
	void orderWithoutBillingInfoStopsTheBatch() {
		OrderBundleBilling missing = order(row(10.0, 1, 22));
		// A missing Billing_info fails the whole batch with BillingException. Nothing is sent, and
		// the other order is marked as an error.
		missing.setBilling_info(null);
		OrderBundleBilling other = order(row(10.0, 1, 22));
		assertThrows(BillingException.class, () -> process(missing, other));
		assertTrue(calls.isEmpty());
		assertEquals("error", other.getBilling_info().getMessage_class());
	}

	@Test
	void expiredTokenIsRefreshedBeforeSendingAndKept() throws Exception {
		// expiration_date 1000 makes tok-1 expired, so the first call is a refresh with ref-1. The
		// document then goes out with tok-2, which is written back to extra_info, and the bundle
		// is flagged as modified.
		companyBilling.setExtra_info("{\"access_token\":{\"access_token\":\"tok-1\",\"refresh_token\":\"ref-1\",\"expiration_date\":1000}}");
		process(order(row(10.0, 1, 22)));
		JsonNode refresh = calls.get(0).body();
		assertEquals("refresh_token", refresh.get("grant_type").asText());
		assertEquals("ref-1", refresh.get("refresh_token").asText());
		assertEquals("Bearer tok-2", calls.get(calls.size() - 1).authorization());
		assertEquals("tok-2", companyBilling.getExtra_info().get("access_token").get("access_token").asText());
		assertTrue(bundle.getCompanyBillingModified());
	}

	@Test
	void authorizationCodeIsTradedForTokens() throws Exception {
		// The client id comes from a system property; clearing it in finally keeps it from leaking
		// into other tests.
		System.setProperty(FicDriver.CLIENT_ID, "app-1");
		try {
			OAuthParameters params = new OAuthParameters();
			params.setCode("code-1");
			OAuthAccessToken token = driver().clientAuthentication(params);
			JsonNode sent = calls.get(0).body();
			assertEquals("authorization_code", sent.get("grant_type").asText());
			assertEquals("code-1", sent.get("code").asText());
			assertEquals("app-1", sent.get("client_id").asText());
			assertEquals("tok-2", token.getAccessToken());
			assertEquals("ref-2", token.getRefreshToken());
			// The reply's expires_in of 86400 seconds puts the expiration date after the current
			// time.
			assertTrue(token.getExpirationDate().after(new Date()));
		} finally {
			System.clearProperty(FicDriver.CLIENT_ID);
		}
	}

	@Test
	void driverIsFoundByItsBillingCode() {
		assertTrue(BillingDriver.getInstance(new BillingDriverBundle(companyBilling)) instanceof FicDriver);
		assertTrue(BillingDriver.needApiAuthorization("Fic"));
		assertTrue(BillingDriver.needApiManagement("Fic"));
	}
}
