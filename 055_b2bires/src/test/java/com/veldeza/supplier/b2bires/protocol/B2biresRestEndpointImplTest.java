/*
 * Calls the private checkRateLimitRemaining through reflection for the articoli service. The
 * response carries an X-Rate-Limit-Remaining header of 100. The test then reads the private
 * limiterMap to confirm that no entry for that service is set far in the future. Both members are
 * reached with setAccessible, so renaming them or changing their signatures breaks this test at
 * run time, not at compile time.
 */
package com.veldeza.supplier.b2bires.protocol;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.veldeza.supplier.b2bires.protocol.B2biresRestEndpointImpl.B2biresService;
import com.veldeza.supplier.origin.cache.CacheService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.LocalDateTime;
import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.message.BasicHttpResponse;
import org.junit.jupiter.api.Test;

class B2biresRestEndpointImplTest {

	@Test
	void plentyOfRateLimitBudgetDoesNotHoldOffTheNextCall() throws Exception {
		// Casting null to CacheService picks the constructor overload that takes a cache, and the
		// test supplies none.
		B2biresRestEndpointImpl endpoint = new B2biresRestEndpointImpl("user", "secret", (CacheService) null);
		BasicHttpResponse plain = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		plain.addHeader("X-Rate-Limit-Remaining", "100");
		// BasicHttpResponse does not implement CloseableHttpResponse, so a dynamic proxy forwards
		// each call on that interface to the plain response.
		CloseableHttpResponse response = (CloseableHttpResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {CloseableHttpResponse.class}, (proxy, method, args) -> method.invoke(plain, args));
		Method check = B2biresRestEndpointImpl.class.getDeclaredMethod("checkRateLimitRemaining", B2biresService.class, CloseableHttpResponse.class);
		check.setAccessible(true);
		check.invoke(endpoint, B2biresService.articoli, response);

		Field limiter = B2biresRestEndpointImpl.class.getDeclaredField("limiterMap");
		limiter.setAccessible(true);
		// The map is read with an unchecked cast, and its entry for articoli may be absent.
		LocalDateTime deadline = ((Map<?, LocalDateTime>) limiter.get(endpoint)).get(B2biresService.articoli);
		// The check fails only when an entry exists and lies more than five seconds after now.
		// Both a missing entry and a near deadline pass.
		assertFalse(deadline != null && deadline.isAfter(LocalDateTime.now().plusSeconds(5)));
	}
}
