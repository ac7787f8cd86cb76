package com.veldeza.supplier.b2bires.origin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.veldeza.supplier.b2bires.protocol.B2biresRestEndpointImpl;
import com.veldeza.supplier.b2bires.protocol.B2biresRestEndpointImpl.B2biresService;
import com.veldeza.supplier.origin.cache.CacheService;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.message.BasicHttpResponse;
import org.junit.jupiter.api.Test;

class B2biresCsvRowConverterTest {

	@Test
	void catalogRowsGetChannelAndImageFromAltreInfo() {
		String altreInfo = "codice,img1,x,img3,a,b,c,img7\n"
				+ "A1,http://img/a1.jpg,x,http://img/a1-3.jpg,a,b,c,\n"
				+ "B2,,x,http://img/b2-3.jpg,a,b,c,\n";
		Map<String, AltreInfo> info = B2biresCsvRowConverter.translateAltreInfo(new ByteArrayInputStream(altreInfo.getBytes(StandardCharsets.UTF_8)), "3");

		String articoli = "codice,descrizione\nA1,Scarpa\nB2,Cappello\nC3,Borsa\n";
		StringBuilder out = new StringBuilder();
		B2biresCsvRowConverter.translateFromB2biresToSr("3", info, true, new ByteArrayInputStream(articoli.getBytes(StandardCharsets.UTF_8)), out);

		assertEquals("codice,descrizione,canale,immagine\n"
				+ "A1,Scarpa,3,http://img/a1.jpg\n"
				+ "B2,Cappello,3,http://img/b2-3.jpg\n"
				+ "C3,Borsa,3,\n", out.toString());
	}

	@Test
	void plentyOfRateLimitBudgetDoesNotHoldOffTheNextCall() throws Exception {
		B2biresRestEndpointImpl endpoint = new B2biresRestEndpointImpl("user", "secret", (CacheService) null);
		BasicHttpResponse plain = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		plain.addHeader("X-Rate-Limit-Remaining", "100");
		CloseableHttpResponse response = (CloseableHttpResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {CloseableHttpResponse.class}, (proxy, method, args) -> method.invoke(plain, args));
		Method check = B2biresRestEndpointImpl.class.getDeclaredMethod("checkRateLimitRemaining", B2biresService.class, CloseableHttpResponse.class);
		check.setAccessible(true);
		check.invoke(endpoint, B2biresService.articoli, response);

		Field limiter = B2biresRestEndpointImpl.class.getDeclaredField("limiterMap");
		limiter.setAccessible(true);
		LocalDateTime deadline = ((Map<?, LocalDateTime>) limiter.get(endpoint)).get(B2biresService.articoli);
		assertFalse(deadline != null && deadline.isAfter(LocalDateTime.now().plusSeconds(5)));
	}
}
