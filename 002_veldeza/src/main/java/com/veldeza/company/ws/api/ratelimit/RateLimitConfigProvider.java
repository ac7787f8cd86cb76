/*
 * Resolves and caches the @RateLimited settings for each endpoint key
 * "SimpleClassName#methodName". Limit settings and violation settings go into two separate
 * concurrent maps. The String overloads scan application beans reflectively and fill both maps at
 * once. The HandlerMethod overloads build the same key and fill each map lazily on its own.
 * Endpoints without an enabled annotation, or with no matching method, map to the shared no-limit
 * and no-violation sentinels.
 */
package com.veldeza.company.ws.api.ratelimit;

import com.veldeza.ws.annotations.RateLimited;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;
import org.springframework.web.method.HandlerMethod;

/**
 * Caches the rate-limit config associated to each endpoint in a Map<endpoint,param|violation>.
 * At runtime, reflection is only used once to populate the cache per endpoint.
 */

@Component
@Lazy
public class RateLimitConfigProvider {
	private static final Logger logger = LoggerFactory.getLogger(RateLimitConfigProvider.class.getName());
	private final ApplicationContext context;

	//per endpoint optional config
	private final Map<String, RateLimitManager.RateLimitParams> endpointParams = new ConcurrentHashMap<>();
	/**
	 * Both maps use the same key format, so either overload family can find entries the other has
	 * created.
	 */
	private final Map<String, RateLimitManager.RateLimitViolations> endpointViolations = new ConcurrentHashMap<>();

	private static final RateLimitManager.RateLimitParams NO_LIMIT = RateLimitManager.RateLimitParams.noRateLimit();
	private static final RateLimitManager.RateLimitViolations NO_VIOLATION = RateLimitManager.RateLimitViolations.noViolations();

	public RateLimitConfigProvider(ApplicationContext context) {
		this.context = context;
	}

	/**
	 * A key without exactly one '#' returns before anything is cached, so the String getters then
	 * return null. For example, "OrderController#list" gives class name "OrderController" and
	 * method name "list". If an exception is thrown, nothing is cached, so the scan runs again on
	 * the next call.
	 */
	private void initEndpointIfNeeded(String endpoint) {
		// The HandlerMethod overloads may fill only one map, so the endpoint counts as resolved
		// only when both maps hold it.
		if (endpointParams.containsKey(endpoint) && endpointViolations.containsKey(endpoint)) return;

		try {
			String[] parts = endpoint.split("#");
			if (parts.length != 2)
				return;

			String className = parts[0];
			String methodName = parts[1];

			// Find the controller bean with matching class
			for (String beanName : context.getBeanDefinitionNames()) {
				Class<?> beanType = context.getType(beanName);
				if (beanType == null) continue;

				// getUserClass strips a Spring-generated proxy subclass, so the simple name
				// compared is the declared controller class. The first bean in definition order
				// whose simple name matches is the one used.
				Class<?> userClass = ClassUtils.getUserClass(beanType);
				if (!userClass.getSimpleName().equals(className))
					continue;

				// Found a matching bean; now reflectively inspect methods
				for (Method method : userClass.getDeclaredMethods()) {
					if (!method.getName().equals(methodName))
						continue;

					//init limit params
					RateLimitManager.RateLimitParams p = initParams(method);
					RateLimitManager.RateLimitViolations v = initViolations(method);

					// cache results for both
					endpointParams.put(endpoint, p);
					endpointViolations.put(endpoint, v);
					return;
				}
			}

			// fallback — no matching method found
			endpointParams.put(endpoint, NO_LIMIT);
			endpointViolations.put(endpoint, NO_VIOLATION);

		} catch (Exception e) {
			logger.error("RateLimit init failed for " + endpoint + ": " + e.getMessage());
		}
	}

	private RateLimitManager.RateLimitParams initParams(Method method) {
		RateLimited rl = method.getAnnotation(RateLimited.class);
		if (rl != null && rl.enabled()) {

			return new RateLimitManager.RateLimitParams(
				rl.enabled(),
				rl.key(),
				rl.limit(),
				rl.limitIntervalSeconds(),
				rl.refill(),
				rl.refillIntervalSeconds());
		}

		return NO_LIMIT;
	}

	private RateLimitManager.RateLimitViolations initViolations(Method method) {
		RateLimited rl = method.getAnnotation(RateLimited.class);
		if (rl != null && rl.enabled()) {

			return new RateLimitManager.RateLimitViolations(
				rl.action(),
				rl.maxViolations(),
				rl.violationWindowSeconds(),
				rl.banDurationSeconds());
		}

		return NO_VIOLATION;
	}

	public RateLimitManager.RateLimitParams getParams(String endpoint) {
		this.initEndpointIfNeeded(endpoint);
		return endpointParams.get(endpoint);
	}

	public RateLimitManager.RateLimitViolations getViolations(String endpoint) {
		this.initEndpointIfNeeded(endpoint);
		return endpointViolations.get(endpoint);
	}

	/**
	 * computeIfAbsent fills only the params map. For that reason initEndpointIfNeeded treats a key
	 * as resolved only when both maps hold it. An entry cached first by either path wins for that
	 * key.
	 */
	public RateLimitManager.RateLimitParams getParams(HandlerMethod handlerMethod) {
		String endpoint = buildEndpoint(handlerMethod);
		return endpointParams.computeIfAbsent(endpoint, key -> initParams(handlerMethod.getMethod()));
	}

	public RateLimitManager.RateLimitViolations getViolations(HandlerMethod handlerMethod) {
		String endpoint = buildEndpoint(handlerMethod);
		return endpointViolations.computeIfAbsent(endpoint, key -> initViolations(handlerMethod.getMethod()));
	}

	private String buildEndpoint(HandlerMethod handlerMethod) {
		return handlerMethod.getBeanType().getSimpleName() + "#" + handlerMethod.getMethod().getName();
	}
}
