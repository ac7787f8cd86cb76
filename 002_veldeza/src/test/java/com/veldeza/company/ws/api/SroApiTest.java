/*
 * Builds a throwaway company straight in the master and company databases with JdbcTemplate, then
 * starts a Spring web context and drives it through MockMvc with the filters added by bean name.
 * v1 calls put the API key in the path; v2 calls carry a bearer token that v2() fetches once
 * through authorize and keeps in a static field for all the tests. Tests share the seeded rows and
 * that token, so a test that renews the token must store the new one, and a test that changes a
 * seeded row changes it for the tests after it.
 */
package com.veldeza.company.ws.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.boot.AOPConfig;
import com.veldeza.boot.Config;
import com.veldeza.master.spring.SrMasterDaoConfiguration;
import com.veldeza.ws.annotations.RateLimited;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.servlet.Filter;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.RequestContextFilter;

/**
 * The public API v1 and v2 through the web service's own context, filters and interceptor, on the
 * MariaDB databases of db/create-databases.sh. A company of its own (id 9101, database
 * sr_company_api_test, API key api-test-key) is made before and removed after.
 */
class SroApiTest {

	/**
	 * Also used as the id of the account, marketplace, channel and credential rows, which
	 * removeCompany deletes by this value.
	 */
	private static final long COMPANY = 9101;
	private static final String COMPANY_DB = "sr_company_api_test";
	/**
	 * Stored in the account's tokens JSON and passed as the last path segment of the v1 URLs.
	 */
	private static final String API_KEY = "api-test-key";
	/**
	 * Each code gets an sr_module row if none exists and an enabled acl row for the company.
	 */
	private static final String[] MODULES = { "sro_api", "pre_sales", "export_products", "api_products", "post_sales" };

	private static AnnotationConfigWebApplicationContext context;
	private static MockMvc mvc;
	private static JdbcTemplate db;
	/**
	 * Static because JUnit makes a new test instance per method; filled lazily by v2() and
	 * replaced by the renewal test.
	 */
	private static String accessToken;
	private static String refreshToken;

	private final ObjectMapper om = new ObjectMapper();

	/**
	 * Endpoint of this test only: the production v2 endpoints carry no @RateLimited yet.
	 */
	@RestController
	public static class RateLimitedTestController {
		/**
		 * Found by the scan of com.veldeza.company.ws because it is a static nested class in that
		 * package; with a limit of 2 per 60 seconds, the third call in a row gets 429.
		 */
		@GetMapping("/api/v2/test/rate_limited")
		@RateLimited(limit = 2, limitIntervalSeconds = 60)
		public String limited() {
			return "ok";
		}
	}

	@BeforeAll
	static void start() throws Exception {
		Properties config = new Properties();
		// The master database URL, user and password come from the classpath config.properties the
		// application itself reads.
		try (InputStream is = SroApiTest.class.getResourceAsStream("/config.properties")) {
			config.load(is);
		}
		db = new JdbcTemplate(new DriverManagerDataSource(config.getProperty("dbm.mysql.url"),
				config.getProperty("dbm.mysql.user"), config.getProperty("dbm.mysql.pass")));
		// Clears rows and the database left by an interrupted earlier run; otherwise CREATE
		// DATABASE and the inserts with fixed ids would fail.
		removeCompany();
		createCompany();

		context = new AnnotationConfigWebApplicationContext();
		// A mock servlet context lets the web context refresh without a container.
		context.setServletContext(new MockServletContext());
		context.register(Config.class, AOPConfig.class, SrMasterDaoConfiguration.class);
		context.scan("com.veldeza.company.ws", "com.veldeza.master.ws", "com.veldeza.webcommon", "com.veldeza.ws");
		context.refresh();
		// MockMvc runs the filters in the given order; RequestContextFilter goes first so the
		// request is bound to the thread before the response and logging filters run.
		mvc = MockMvcBuilders.webAppContextSetup(context)
				.addFilters(new RequestContextFilter(), context.getBean("ResponseFilter", Filter.class),
						context.getBean("ApiRestResponseFilter", Filter.class), context.getBean("ApiRestLoggingFilter", Filter.class))
				.build();
	}

	@AfterAll
	static void stop() {
		// Null when start failed before the context was made, e.g. in createCompany.
		if (context != null) {
			context.close();
		}
		removeCompany();
	}

	private static void createCompany() throws Exception {
		db.update("CREATE DATABASE " + COMPANY_DB + " CHARACTER SET utf8mb4");
		String schema;
		try (InputStream is = SroApiTest.class.getResourceAsStream("/db/company.sql")) {
			// Drops whole "--" comment lines (multiline mode) before the split; splitting on ";"
			// holds only while no statement has a semicolon inside it.
			schema = new String(is.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
		}
		for (String statement : schema.split(";")) {
			if (!statement.isBlank()) {
				// Points each table at the new database: "CREATE TABLE IF NOT EXISTS product ("
				// becomes "CREATE TABLE sr_company_api_test.product ("; statements without that
				// prefix run unchanged.
				db.execute(statement.replace("CREATE TABLE IF NOT EXISTS ", "CREATE TABLE " + COMPANY_DB + "."));
			}
		}
		// db_sr_company sends the company's data to the new database; the setting marks the
		// subscription active.
		db.update("INSERT INTO sr_master.company (id, name, email, status, archived, demo, server_sr_company, db_sr_company, setting, created, modified)"
				+ " VALUES (?, 'API test', 'api-test@localhost', 'active', 0, 0, 1, ?, ?, NOW(3), NOW(3))", COMPANY, COMPANY_DB,
				"{\"subscription\":{\"status\":\"active\"},\"data_folder\":{\"multiws\":true}}");
		// The password is stored as MD5('secret'), while authorize posts "secret" in clear; the
		// account id equals COMPANY.
		db.update("INSERT INTO sr_master.account (id, company, email, password, name, surname, role, type, status, lang, setting, tokens, created, modified)"
				+ " VALUES (?, ?, 'api-test@localhost', MD5('secret'), 'Api', 'Test', 'admin', 'web', 'active', 'en', '{}', ?, NOW(3), NOW(3))",
				COMPANY, COMPANY, "{\"values\":[{\"token\":\"" + API_KEY + "\"}]}");
		for (String module : MODULES) {
			// INSERT ... SELECT FROM DUAL WHERE NOT EXISTS adds a module only when its code is
			// absent; modules are shared and removeCompany never deletes them, only the acl rows.
			db.update("INSERT INTO sr_master.sr_module (code, name, created, modified) SELECT ?, ?, NOW(3), NOW(3) FROM DUAL"
					+ " WHERE NOT EXISTS (SELECT 1 FROM sr_master.sr_module WHERE code = ?)", module, module, module);
			db.update("INSERT INTO sr_master.acl (company, sr_module, permission, created, modified)"
					+ " SELECT ?, id, 'enabled', NOW(3), NOW(3) FROM sr_master.sr_module WHERE code = ?", COMPANY, module);
		}
		// Marketplace, channel and credential all take id COMPANY and point at each other through
		// it.
		db.update("INSERT INTO sr_master.marketplace (id, code, name, created, modified) VALUES (?, 'custom', 'Custom', NOW(3), NOW(3))", COMPANY);
		db.update("INSERT INTO sr_master.channel (id, marketplace, name, description, country, status, created, modified)"
				+ " VALUES (?, ?, 'custom', 'Custom channel', 'IT', 'active', NOW(3), NOW(3))", COMPANY, COMPANY);
		db.update("INSERT INTO sr_master.credential (id, company, channel, marketplace, email, merchant_id, status, created, modified)"
				+ " VALUES (?, ?, ?, ?, 'shop@localhost', '', 'active', NOW(3), NOW(3))", COMPANY, COMPANY, COMPANY, COMPANY);

		String c = COMPANY_DB + ".";
		// Catalog 1 holds SKU-1 (quantity 3, price 10.5) and SKU-2 (quantity 4, price 12); the
		// export and forbidden-field tests check these values.
		db.update("INSERT INTO " + c + "catalog (id, company, name, description, lang, status, created, modified)"
				+ " VALUES (1, ?, 'Shoes', 'Shoes', 'it', 'active', NOW(3), NOW(3))", COMPANY);
		db.update("INSERT INTO " + c + "product (id, catalog, sku, title, description, condition_code, quantity, price1, created, modified) VALUES"
				+ " (1, 1, 'SKU-1', 'Red shoe', 'A red shoe', 'new', 3, 10.5, NOW(3), NOW(3)),"
				+ " (2, 1, 'SKU-2', 'Green shoe', 'A green shoe', 'new', 4, 12, NOW(3), NOW(3))");
		// One post_sales shop carries orders 1 (ORD-1) and 2 (ORD-2), both accepted, each with one
		// row.
		db.update("INSERT INTO " + c + "shop (id, company, channel, credential, name, used_for, status, created, modified)"
				+ " VALUES (1, ?, ?, ?, 'Test shop', 'post_sales', 'active', NOW(3), NOW(3))", COMPANY, COMPANY, COMPANY);
		db.update("INSERT INTO " + c + "order_head (id, shop, code, marketplace_code, status, hidden, run_request, tags, price, date_order, created, modified) VALUES"
				+ " (1, 1, 'ORD-1', 'custom', 'accepted', 0, 0, '', 10.5, NOW(3), NOW(3), NOW(3)),"
				+ " (2, 1, 'ORD-2', 'custom', 'accepted', 0, 0, '', 12, NOW(3), NOW(3), NOW(3))");
		db.update("INSERT INTO " + c + "order_row (id, order_head, sku, title, quantity, price, created, modified) VALUES"
				+ " (1, 1, 'SKU-1', 'Red shoe', 1, 10.5, NOW(3), NOW(3)), (2, 2, 'SKU-2', 'Green shoe', 1, 12, NOW(3), NOW(3))");
	}

	private static void removeCompany() {
		// IF EXISTS and deletes that match nothing let this run before anything was made.
		db.update("DROP DATABASE IF EXISTS " + COMPANY_DB);
		for (String table : new String[] { "company", "marketplace", "channel", "credential" }) {
			db.update("DELETE FROM sr_master." + table + " WHERE id = ?", COMPANY);
		}
		db.update("DELETE FROM sr_master.account WHERE company = ?", COMPANY);
		db.update("DELETE FROM sr_master.acl WHERE company = ?", COMPANY);
		// Grants are keyed by account, whose id equals COMPANY.
		db.update("DELETE FROM sr_master.api_access_grant WHERE account = ?", COMPANY);
		// Removes the rate-limit rows whose scope starts with "rl#a-9101#", so a new run does not
		// start with the counts of this one.
		db.update("DELETE FROM sr_master.api_rate_limit WHERE scope LIKE ?", "rl#a-" + COMPANY + "#%");
	}

	private MockHttpServletResponse send(MockHttpServletRequestBuilder request) throws Exception {
		// Returns the response for any status, so tests assert 4xx codes as well.
		return mvc.perform(request).andReturn().getResponse();
	}

	private void authorize() throws Exception {
		MockHttpServletResponse res = send(post("/api/v2/auth/authorize").contentType(MediaType.APPLICATION_JSON)
				.content("{\"username\":\"api-test@localhost\",\"password\":\"secret\"}"));
		assertEquals(200, res.getStatus(), res.getContentAsString());
		JsonNode tokens = om.readTree(res.getContentAsString());
		// path on a missing field yields "", so a malformed reply gives empty tokens rather than
		// an exception here.
		accessToken = tokens.path("access_token").path("token").asText();
		refreshToken = tokens.path("refresh_token").path("token").asText();
	}

	private MockHttpServletRequestBuilder v2(MockHttpServletRequestBuilder request) throws Exception {
		// Signs in only once; every later v2 call reuses the stored token.
		if (accessToken == null) {
			authorize();
		}
		return request.header("Authorization", "Bearer " + accessToken);
	}

	private String productField(String sku, String column) {
		return db.queryForObject("SELECT " + column + " FROM " + COMPANY_DB + ".product WHERE catalog = 1 AND sku = ?", String.class, sku);
	}

	private String orderField(long id, String column) {
		return db.queryForObject("SELECT " + column + " FROM " + COMPANY_DB + ".order_head WHERE id = ?", String.class, id);
	}

	@Test
	void aClientGetsAccessAndRefreshTokensAndRenewsTheAccessToken() throws Exception {
		authorize();
		assertTrue(accessToken.length() > 20 && refreshToken.length() > 20);

		MockHttpServletResponse renewed = send(post("/api/v2/auth/token").contentType(MediaType.APPLICATION_JSON)
				.content("{\"refresh_token\":\"" + refreshToken + "\"}"));

		assertEquals(200, renewed.getStatus(), renewed.getContentAsString());
		String newToken = om.readTree(renewed.getContentAsString()).path("access_token").path("token").asText();
		// Sent without v2() so the old token is used: after renewal it must get 401.
		MockHttpServletResponse withOld = send(get("/api/v2/product").header("Authorization", "Bearer " + accessToken).accept(MediaType.APPLICATION_JSON));
		assertEquals(401, withOld.getStatus(), withOld.getContentAsString());
		// Stores the new token so the v2 calls of this and later tests stay authorized.
		accessToken = newToken;
		assertEquals(200, send(v2(get("/api/v2/product").accept(MediaType.APPLICATION_JSON))).getStatus());
	}

	@Test
	void aRequestWithoutTokenIsRefused() throws Exception {
		// No Authorization header at all; the body must name the missing header.
		MockHttpServletResponse res = send(get("/api/v2/product").accept(MediaType.APPLICATION_JSON));

		assertEquals(401, res.getStatus());
		assertTrue(res.getContentAsString().contains("Authorization"), res.getContentAsString());
	}

	@Test
	void aClientPastItsRateLimitIsRefused() throws Exception {
		// Each call goes through v2(), so the limit applies per signed-in client; two calls stay
		// within the limit of 2.
		assertEquals(200, send(v2(get("/api/v2/test/rate_limited"))).getStatus());
		assertEquals(200, send(v2(get("/api/v2/test/rate_limited"))).getStatus());

		MockHttpServletResponse third = send(v2(get("/api/v2/test/rate_limited")));

		assertEquals(429, third.getStatus());
		assertTrue(third.getContentAsString().contains("Rate limit exceeded"), third.getContentAsString());
	}

	@Test
	void v1CreatesAndUpdatesProducts() throws Exception {
		MockHttpServletResponse created = send(post("/api/product/" + API_KEY).contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON)
				.content("[{\"catalog\":1,\"sku\":\"V1-NEW\",\"title\":\"Blue hat\",\"quantity\":2,\"price1\":5}]"));
		assertEquals(200, created.getStatus(), created.getContentAsString());
		assertEquals("Blue hat", productField("V1-NEW", "title"));

		// A single object rather than an array; title stays "Blue hat", showing that fields not
		// sent are kept.
		MockHttpServletResponse updated = send(patch("/api/product/" + API_KEY).contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON)
				.content("{\"catalog\":1,\"sku\":\"V1-NEW\",\"quantity\":7}"));

		assertEquals(200, updated.getStatus(), updated.getContentAsString());
		// Read as text and parsed, so the check does not hang on how the numeric column renders,
		// e.g. "7" or "7.00".
		assertEquals(7.0, Double.parseDouble(productField("V1-NEW", "quantity")));
		assertEquals("Blue hat", productField("V1-NEW", "title"));
	}

	@Test
	void v2CreatesAndUpdatesProducts() throws Exception {
		// The response echoes the saved products under "data".
		MockHttpServletResponse created = send(v2(post("/api/v2/product").contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON)
				.content("[{\"catalog\":1,\"sku\":\"V2-NEW\",\"title\":\"White hat\",\"quantity\":1,\"price1\":8}]")));
		assertEquals(200, created.getStatus(), created.getContentAsString());
		assertEquals("V2-NEW", om.readTree(created.getContentAsString()).path("data").path(0).path("sku").asText());

		MockHttpServletResponse updated = send(v2(patch("/api/v2/product").contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON)
				.content("[{\"catalog\":1,\"sku\":\"V2-NEW\",\"title\":\"Black hat\"}]")));

		assertEquals(200, updated.getStatus(), updated.getContentAsString());
		assertEquals("Black hat", productField("V2-NEW", "title"));
	}

	@Test
	void aProductUpdateWithAForbiddenFieldIsRefusedWithoutSaving() throws Exception {
		// "warehouse" is refused with 400, and quantity stays at the seeded 4, so the allowed
		// quantity 9 was not saved either.
		MockHttpServletResponse res = send(v2(patch("/api/v2/product").contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON)
				.content("[{\"catalog\":1,\"sku\":\"SKU-2\",\"quantity\":9,\"warehouse\":\"W1\"}]")));

		assertEquals(400, res.getStatus(), res.getContentAsString());
		assertTrue(res.getContentAsString().contains("warehouse"), res.getContentAsString());
		assertEquals(4.0, Double.parseDouble(productField("SKU-2", "quantity")));
	}

	@Test
	void productsExportAsCsv() throws Exception {
		// The same v1 URL as the create call, but accepting CSV and sending a field list, returns
		// an export with the given separators: a "sku;title" header line, then one line per
		// product.
		MockHttpServletResponse res = send(post("/api/product/" + API_KEY).contentType(MediaType.APPLICATION_JSON).accept("application/csv")
				.content("{\"fields\":[\"sku\",\"title\"],\"catalog\":1,\"field_separator\":\";\",\"row_separator\":\"\\n\"}"));

		assertEquals(200, res.getStatus(), res.getContentAsString());
		String csv = res.getContentAsString(StandardCharsets.UTF_8);
		assertTrue(csv.startsWith("sku;title\n"), csv);
		assertTrue(csv.contains("\nSKU-1;Red shoe"), csv);
	}

	@Test
	void productsExportAsJson() throws Exception {
		// Fields go as one comma-separated parameter; the reply is a bare JSON array.
		MockHttpServletResponse res = send(v2(get("/api/v2/product").param("fields", "sku,quantity").param("catalog", "1")
				.accept(MediaType.APPLICATION_JSON)));

		assertEquals(200, res.getStatus(), res.getContentAsString());
		JsonNode products = om.readTree(res.getContentAsString(StandardCharsets.UTF_8));
		assertTrue(products.isArray(), res.getContentAsString());
		JsonNode sku1 = null;
		// Products made by other tests may also be in catalog 1 in any order, so the whole array
		// is searched for SKU-1.
		for (JsonNode product : products) {
			if ("SKU-1".equals(product.path("sku").asText())) {
				sku1 = product;
			}
		}
		assertEquals(3.0, sku1.path("quantity").asDouble(), res.getContentAsString());
	}

	@Test
	void v1ReadsOrdersAndChangesTheirStatus() throws Exception {
		// Filters by a list of codes; each order comes back with "head" and "rows".
		MockHttpServletResponse orders = send(post("/api/order/" + API_KEY).contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON)
				.content("{\"code\":[\"ORD-1\"],\"format\":\"json\"}"));
		assertEquals(200, orders.getStatus(), orders.getContentAsString());
		JsonNode read = om.readTree(orders.getContentAsString(StandardCharsets.UTF_8));
		assertEquals("ORD-1", read.path("orders").path(0).path("head").path("code").asText(), orders.getContentAsString());
		assertEquals("SKU-1", read.path("orders").path(0).path("rows").path(0).path("sku").asText());

		// Each item names the order id, the new status and the tracking code, which land in
		// order_head's columns.
		MockHttpServletResponse status = send(post("/api/order/" + API_KEY + "/status").contentType(MediaType.APPLICATION_JSON)
				.accept(MediaType.APPLICATION_JSON).content("[{\"id\":1,\"status\":\"sent\",\"tracking\":\"TRK-1\"}]"));

		assertEquals(200, status.getStatus(), status.getContentAsString());
		assertEquals("sent", orderField(1, "status"));
		assertEquals("TRK-1", orderField(1, "tracking"));
	}

	@Test
	void v2ReadsOrdersAndChangesTheirStatus() throws Exception {
		// CSV output with "|" as column separator; only the presence of the code is checked.
		MockHttpServletResponse orders = send(v2(get("/api/v2/order").param("code", "ORD-2").param("format", "csv")
				.param("column_separator", "|").accept("application/csv")));
		assertEquals(200, orders.getStatus(), orders.getContentAsString());
		assertTrue(orders.getContentAsString(StandardCharsets.UTF_8).contains("ORD-2"), orders.getContentAsString());

		// A cancellation stores the shipping_note on the order head.
		MockHttpServletResponse status = send(v2(post("/api/v2/order/status").contentType(MediaType.APPLICATION_JSON)
				.accept(MediaType.APPLICATION_JSON).content("[{\"id\":2,\"status\":\"cancelled\",\"shipping_note\":\"out of stock\"}]")));

		assertEquals(200, status.getStatus(), status.getContentAsString());
		assertEquals("cancelled", orderField(2, "status"));
		assertEquals("out of stock", orderField(2, "shipping_note"));
	}
}
