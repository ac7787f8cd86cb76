package com.veldeza.master;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.veldeza.boot.AOPConfig;
import com.veldeza.boot.Config;
import com.veldeza.master.spring.SrMasterDaoConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.http.Cookie;
import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit.jupiter.SpringExtension;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The web service as WebAppInitializer builds it (same configuration classes, same scanned
 * packages, its three filters before the dispatcher), on this machine's MariaDB as
 * config.properties names it. The schema and seed of src/main/resources/db are applied first
 * (they only add what is missing); the database user must exist (db/create-databases.sh).
 * Hubspot and reCAPTCHA calls go to a stand-in on this machine through the settings
 * hubspot.api.url and recaptcha.verify.url.
 */
@ExtendWith(SpringExtension.class)
@WebAppConfiguration
@ContextConfiguration(classes = WebServiceTestSupport.WebService.class)
public abstract class WebServiceTestSupport {

	/** Seeded admin account of company 1 (db/seed.sql). */
	protected static final String ADMIN_EMAIL = "admin@localhost";
	protected static final String ADMIN_PASSWORD = "admin";
	protected static final long COMPANY = 1L;
	/** Login page address for which sign-in skips the reCAPTCHA check. */
	protected static final String DEV_REDIRECT = "http://localhost/dev/index.html";

	/** The one reCAPTCHA token that the siteverify stand-in accepts. */
	protected static final String ACCEPTED_CAPTCHA = "accepted-token";

	private static final String[] FILTERS = { "ResponseFilter", "ApiRestResponseFilter", "ApiRestLoggingFilter" };

	@Configuration
	@Import({ Config.class, AOPConfig.class, SrMasterDaoConfiguration.class })
	@ComponentScan({ "com.veldeza.company.ws", "com.veldeza.master.ws", "com.veldeza.webcommon", "com.veldeza.ws" })
	static class WebService {
		static {
			prepareDatabase();
			startHubspotStandIn();
		}
	}

	@Autowired
	protected WebApplicationContext context;

	@Autowired
	@Qualifier("sr_master_datasource_rw")
	private DataSource masterDataSource;

	protected MockMvc mvc;
	protected JdbcTemplate jdbc;
	protected final ObjectMapper mapper = new ObjectMapper();

	@BeforeEach
	void setUpWebService() {
		Filter[] filters = new Filter[FILTERS.length];
		for (int i = 0; i < FILTERS.length; i++) {
			filters[i] = context.getBean(FILTERS[i], Filter.class);
		}
		mvc = MockMvcBuilders.webAppContextSetup(context).addFilters(filters).build();
		jdbc = new JdbcTemplate(masterDataSource);
	}

	/**
	 * Signs in through POST /account/auth and returns the cookies of the new session as a browser
	 * keeps them (a later cookie of a name replaces an earlier one, max-age 0 deletes it); a
	 * refused sign-in redirects with a message and fails here.
	 */
	protected Cookie[] signIn(String email, String password) throws Exception {
		MvcResult result = mvc.perform(post("/account/auth")
				.param("email", email)
				.param("password", password)
				.param("remember", "false")
				.param("redirect", DEV_REDIRECT))
				.andReturn();
		assertEquals(DEV_REDIRECT, result.getResponse().getRedirectedUrl());
		Map<String, Cookie> kept = new LinkedHashMap<>();
		for (Cookie cookie : result.getResponse().getCookies()) {
			if (cookie.getMaxAge() == 0) {
				kept.remove(cookie.getName());
			} else {
				kept.put(cookie.getName(), cookie);
			}
		}
		return kept.values().toArray(new Cookie[0]);
	}

	protected JsonNode json(ResultActions actions) throws Exception {
		return mapper.readTree(actions.andReturn().getResponse().getContentAsString());
	}

	/**
	 * Answers every Hubspot call as a successful contact create or update, and reCAPTCHA checks.
	 */
	private static void startHubspotStandIn() {
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", exchange -> {
				byte[] body = "{\"id\":\"1\",\"vid\":1}".getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().add("Content-Type", "application/json");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream os = exchange.getResponseBody()) {
					os.write(body);
				}
			});
			// reCAPTCHA siteverify: only the token ACCEPTED_CAPTCHA passes
			server.createContext("/siteverify", exchange -> {
				String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				byte[] body = ("{\"success\":" + form.contains("response=" + ACCEPTED_CAPTCHA) + "}").getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream os = exchange.getResponseBody()) {
					os.write(body);
				}
			});
			// started from a daemon thread, whose daemon status the server's dispatcher thread
			// inherits, so the stand-in does not keep the JVM alive after the tests
			Thread starter = new Thread(server::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
			System.setProperty("hubspot.api.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
			System.setProperty("recaptcha.verify.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/siteverify");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}
	}

	private static void prepareDatabase() {
		try (InputStream in = new ClassPathResource("config.properties").getInputStream()) {
			Properties config = new Properties();
			config.load(in);
			try (Connection connection = DriverManager.getConnection(config.getProperty("dbm.mysql.url"),
					config.getProperty("dbm.mysql.user"), config.getProperty("dbm.mysql.pass"));
					Statement statement = connection.createStatement()) {
				ScriptUtils.executeSqlScript(connection, new ClassPathResource("db/master.sql"));
				ScriptUtils.executeSqlScript(connection, new ClassPathResource("db/session.sql"));
				statement.execute("CREATE DATABASE IF NOT EXISTS sr_company_1 CHARACTER SET utf8mb4");
				statement.execute("USE sr_company_1");
				ScriptUtils.executeSqlScript(connection, new ClassPathResource("db/company.sql"));
				ScriptUtils.executeSqlScript(connection, new ClassPathResource("db/seed.sql"));
			}
		} catch (Exception e) {
			throw new IllegalStateException("Unable to prepare the test database", e);
		}
	}
}
