package com.veldeza.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;
import org.springframework.web.SpringServletContainerInitializer;

/**
 * The order export answers asynchronously (StreamingResponseBody): in a servlet container it
 * needs the async support that WebAppInitializer gives the dispatcher and the filters.
 */
class OrderExportStartTest {

	@Test
	void nonSrOrdersAreExportedAsCsv() throws Exception {
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		tomcat.setPort(0);
		Context context = tomcat.addContext("/sr_company_ws", null);
		// the JVM's class loader, as in WebServiceStartTest
		context.setLoader(new WebappLoader() {
			@Override
			public ClassLoader getClassLoader() {
				return OrderExportStartTest.class.getClassLoader();
			}
		});
		context.addServletContainerInitializer(new SpringServletContainerInitializer(), Set.of(WebAppInitializer.class));
		tomcat.getConnector();
		tomcat.start();
		try {
			String base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/sr_company_ws";
			HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
			client.send(HttpRequest.newBuilder(URI.create(base + "/account/auth")).header("Content-Type", "application/x-www-form-urlencoded")
					.POST(BodyPublishers.ofString("email=admin%40localhost&password=admin&remember=false&redirect=http%3A%2F%2Flocalhost%2Fdev%2Findex.html")).build(),
					BodyHandlers.ofString());

			HttpResponse<String> res = client.send(HttpRequest.newBuilder(URI.create(base + "/order/non_sr_orders/export?from=2001-01-01&to=2001-01-02")).build(),
					BodyHandlers.ofString());

			assertEquals(200, res.statusCode(), res.body());
			assertTrue(res.body().startsWith("\"Id\",\"Code\","), res.body());
		} finally {
			tomcat.stop();
			tomcat.destroy();
		}
	}
}
