package com.veldeza.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.util.Set;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.web.SpringServletContainerInitializer;

/**
 * Starts the web service in an embedded Tomcat through WebAppInitializer, on the MariaDB databases
 * that db/create-databases.sh makes.
 */
class WebServiceStartTest {

	private static Tomcat tomcat;
	private static String base;

	private final HttpClient client = HttpClient.newHttpClient();

	@BeforeAll
	static void start() throws Exception {
		tomcat = new Tomcat();
		// A fresh temporary base directory keeps the work files of each run apart.
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		// Port 0 lets the system pick a free port. The port actually bound is read after start.
		tomcat.setPort(0);
		Context context = tomcat.addContext("/sr_company_ws", null);
		// The web service runs on this JVM's class loader, where the Spring contexts of the other
		// tests define their CGLIB proxies: under a web-app class loader of its own, its proxies of
		// the same names would clash with theirs and the context would not start.
		context.setLoader(new WebappLoader() {
			@Override
			public ClassLoader getClassLoader() {
				return WebServiceStartTest.class.getClassLoader();
			}
		});
		// WEB-INF/classes is the web service's classes folder, as under jetty:run
		WebResourceRoot resources = new StandardRoot(context);
		resources.addPreResources(new DirResourceSet(resources, "/WEB-INF/classes",
				new File(WebAppInitializer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(), "/"));
		context.setResources(resources);
		// Only WebAppInitializer is handed to Spring's initializer, so it alone sets up the web
		// service's contexts.
		context.addServletContainerInitializer(new SpringServletContainerInitializer(), Set.of(WebAppInitializer.class));
		// getConnector creates the default connector. Without this call Tomcat would start with
		// nothing listening.
		tomcat.getConnector();
		tomcat.start();
		// getLocalPort is the bound port, since 0 was asked for.
		base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/sr_company_ws";
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		return client.send(request.build(), BodyHandlers.ofString());
	}

	@Test
	void captchaCarriesTheSiteKeyOfTheGlobalSettings() throws Exception {
		HttpResponse<String> res = send(HttpRequest.newBuilder(URI.create(base + "/account/captcha")));

		assertEquals(200, res.statusCode());
		assertTrue(res.body().contains("data-sitekey=\"local-sitekey\""), res.body());
	}

	@Test
	void versionTellsTheBuildTimeBranchAndCommitOfTheWar() throws Exception {
		HttpResponse<String> res = send(HttpRequest.newBuilder(URI.create(base + "/version/ws")));

		String version = new ObjectMapper().readTree(res.body()).path("root").path("version").asText();
		// The expected form is time|branch|commit, with a hex commit of at least 7 digits and no
		// N/A placeholder.
		assertTrue(version.matches("[^|]+\\|[^|]+\\|[0-9a-f]{7,}") && !version.contains("N/A"), res.body());
	}

	/**
	 * The order export answers asynchronously (StreamingResponseBody): in a servlet container it
	 * needs the async support that WebAppInitializer gives the dispatcher and the filters.
	 */
	@Test
	void nonSrOrdersAreExportedAsCsv() throws Exception {
		// The cookie manager keeps the session cookie of the sign-in for the export request.
		HttpClient signedIn = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		// The sign-in response is not checked. A failed sign-in shows only in the export
		// assertions.
		signedIn.send(HttpRequest.newBuilder(URI.create(base + "/account/auth")).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(BodyPublishers.ofString("email=admin%40localhost&password=admin&remember=false&redirect=http%3A%2F%2Flocalhost%2Fdev%2Findex.html")).build(),
				BodyHandlers.ofString());

		HttpResponse<String> res = signedIn.send(HttpRequest.newBuilder(URI.create(base + "/order/non_sr_orders/export?from=2001-01-01&to=2001-01-02")).build(),
				BodyHandlers.ofString());

		assertEquals(200, res.statusCode(), res.body());
		// The CSV starts with its quoted header row.
		assertTrue(res.body().startsWith("\"Id\",\"Code\","), res.body());
	}
}
