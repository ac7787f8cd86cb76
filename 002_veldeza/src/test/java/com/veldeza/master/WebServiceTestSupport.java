package com.veldeza.master;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.boot.AOPConfig;
import com.veldeza.boot.Config;
import com.veldeza.master.spring.SrMasterDaoConfiguration;
import com.veldeza.stubs.ServiceStandIns;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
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
 * Hubspot, reCAPTCHA, Stripe and PayPal calls go to the stand-ins of stubs/services, started here
 * (HTTP on a free port; mail on the seed's SMTP port 3025: stop a running stand-in first), through
 * the settings hubspot.api.url, recaptcha.verify.url, stripe.api.url and paypal.api.url.
 */
@ExtendWith(SpringExtension.class)
@WebAppConfiguration
@ContextConfiguration(classes = WebServiceTestSupport.WebService.class)
public abstract class WebServiceTestSupport {

	/** Seeded admin account of company 1 (db/seed.sql). */
	protected static final String ADMIN_EMAIL = "admin@localhost";
	/**
	 * Password of the seeded admin.
	 */
	protected static final String ADMIN_PASSWORD = "admin";
	protected static final long COMPANY = 1L;
	/** Login page address for which sign-in skips the reCAPTCHA check. */
	protected static final String DEV_REDIRECT = "http://localhost/dev/index.html";

	protected static final ServiceStandIns STAND_INS = startStandIns();

	/** A reCAPTCHA token that the siteverify stand-in accepts: any but an empty one. */
	protected static final String ACCEPTED_CAPTCHA = "accepted-token";

	/**
	 * Bean names of the filters, in the order the filters are applied.
	 */
	private static final String[] FILTERS = { "ResponseFilter", "ApiRestResponseFilter", "ApiRestLoggingFilter" };

	@Configuration
	@Import({ Config.class, AOPConfig.class, SrMasterDaoConfiguration.class })
	@ComponentScan({ "com.veldeza.company.ws", "com.veldeza.master.ws", "com.veldeza.webcommon", "com.veldeza.ws" })
	static class WebService {
		static {
			// Runs when the configuration class is initialized, so the scripts are applied at most
			// once per JVM.
			prepareDatabase();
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
		// Filters are looked up by bean name each time, from the context that the test framework
		// may share between test classes.
		Filter[] filters = new Filter[FILTERS.length];
		for (int i = 0; i < FILTERS.length; i++) {
			filters[i] = context.getBean(FILTERS[i], Filter.class);
		}
		mvc = MockMvcBuilders.webAppContextSetup(context).addFilters(filters).build();
		// Unqualified table names in tests resolve against this data source's database, the master
		// one.
		jdbc = new JdbcTemplate(masterDataSource);
		// Config copied config.properties' addresses into the system properties at the context's start
		System.setProperty("hubspot.api.url", STAND_INS.url() + "/hubspot/");
		System.setProperty("recaptcha.verify.url", STAND_INS.url() + "/recaptcha/api/siteverify");
		System.setProperty("stripe.api.url", STAND_INS.url() + "/stripe");
		System.setProperty("paypal.api.url", STAND_INS.url() + "/paypal/");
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
		// A refused sign-in redirects elsewhere with a message, so this equality fails for it.
		assertEquals(DEV_REDIRECT, result.getResponse().getRedirectedUrl());
		Map<String, Cookie> kept = new LinkedHashMap<>();
		for (Cookie cookie : result.getResponse().getCookies()) {
			// A max-age of 0 deletes the cookie of that name. The LinkedHashMap keeps the order in
			// which names were first set.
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

	private static ServiceStandIns startStandIns() {
		// Port 0 lets the system pick a free HTTP port. A process already on 3025 makes the start
		// fail.
		try {
			// mail on the seed's smtp-port
			return new ServiceStandIns(0, 3025);
		} catch (IOException e) {
			// A static field initializer cannot throw a checked exception; this one then fails the
			// class initialization.
			throw new UncheckedIOException(e);
		}
	}

	private static void prepareDatabase() {
		// The connection settings are the ones the application itself reads from
		// config.properties.
		try (InputStream in = new ClassPathResource("config.properties").getInputStream()) {
			Properties config = new Properties();
			config.load(in);
			try (Connection connection = DriverManager.getConnection(config.getProperty("dbm.mysql.url"),
					config.getProperty("dbm.mysql.user"), config.getProperty("dbm.mysql.pass"));
					Statement statement = connection.createStatement()) {
				// Order matters. Master and session come first; then sr_company_1 is created and
				// selected so that company.sql's unqualified tables land in it; the seed runs
				// last, after every table it could fill exists.
				ScriptUtils.executeSqlScript(connection, new ClassPathResource("db/master.sql"));
				ScriptUtils.executeSqlScript(connection, new ClassPathResource("db/session.sql"));
				statement.execute("CREATE DATABASE IF NOT EXISTS sr_company_1 CHARACTER SET utf8mb4");
				statement.execute("USE sr_company_1");
				ScriptUtils.executeSqlScript(connection, new ClassPathResource("db/company.sql"));
				ScriptUtils.executeSqlScript(connection, new ClassPathResource("db/seed.sql"));
			}
		} catch (Exception e) {
			// Any failure here stops every test that needs the context.
			throw new IllegalStateException("Unable to prepare the test database", e);
		}
	}
}
