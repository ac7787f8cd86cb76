/*
 * Calls the supplier's HTTP API through one RestTemplate: login trades a client id and secret for
 * a token, and getStock and getProduct send that token to list stock items or fetch one product.
 * Every request goes through throttle, which draws on a RateLimiter shared per client id and kept
 * in a size- and time-bounded map, so all calls for one client share one budget. Replies arrive
 * wrapped in ItaljapanResponse, and getResponse unwraps only a 200 reply. It turns 401 into the
 * checked ItaljapanUnauthorizedException and any other status into IllegalStateException.
 */
package com.veldeza.supplier.italjapan.rest;

import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.RateLimiter;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

public class ItaljapanRestClient {

    private static final Logger logger = LoggerFactory.getLogger(ItaljapanRestClient.class);

    /**
     * One template shared by every request; getClient hands out this same instance.
     */
    private RestTemplate client = new RestTemplate();

    // One rate limiter per client id, dropped after 15 seconds without use
    private Map limiterMap = CacheBuilder.newBuilder()
                    .maximumSize(1000)
                    .expireAfterAccess(15, TimeUnit.SECONDS)
                    .build()
                    .asMap();

    /**
     * Base URL prefixed to every endpoint path; the package-private constructor replaces it.
     */
    private String serverUrl = "https://api.italjapan.it";

    public ItaljapanRestClient() {

    }

    ItaljapanRestClient(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * Returns the live template, so changes made through it affect all later requests.
     */
    RestTemplate getClient() {
        return client;
    }

    /**
     * Sends the request once a permit is granted for clientId, retrying up to 10 times. Worst case
     * is about 10 × (1 s wait + 1.1 s sleep) ≈ 21 s before it gives up.
     */
    private <T> ResponseEntity<T> throttle(String clientId, Supplier<ResponseEntity<T>> toBeThrottled) {
        // putIfAbsent keeps the first limiter for a client so concurrent callers share it; a new
        // limiter is still built here on every call and dropped if one exists. At 0.8 permits per
        // second, calls for one client are spaced about 1.25 s apart.
        limiterMap.putIfAbsent(clientId, RateLimiter.create(0.8));

        // The cast is needed because the map is raw.
        var rateLimiter = (RateLimiter) limiterMap.get(clientId);

        for (int i = 0; i < 10; i++) {
            if (rateLimiter.tryAcquire(1, Duration.ofSeconds(1))) {
                try {
                    return toBeThrottled.get();
                } catch (HttpClientErrorException.Unauthorized e) {
                    // A 401 thrown by RestTemplate becomes a plain 401 response so getResponse can
                    // raise the checked exception; other client errors propagate unchanged.
                    return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
                }
            } else {
                try {
                    // Waits a little longer than the 1 s acquire window before the next attempt.
                    Thread.sleep(1100);
                } catch (InterruptedException e) {
                    throw new RuntimeException("Cannot throttle call for client %s".formatted(clientId), e);
                }
            }
        }

        // Reached after 10 failed acquisitions; the request was never sent.
        throw new RuntimeException("Max number of attempts reached throttling call for client %s".formatted(clientId));
    }

    public String login(String clientId, String secret) throws ItaljapanUnauthorizedException {
        logger.info("Logging in client id {}", clientId);

        HttpHeaders headers = new HttpHeaders();
        // Credentials go in as the literal text "basic: id:secret", with no encoding applied here.
        headers.add("Authorization", "basic: %s:%s".formatted(clientId, secret));

        var typeReference = new ParameterizedTypeReference<ItaljapanResponse<String>>() {};

        return getResponse(
                        throttle(clientId, () -> client.exchange(serverUrl + "/get_token",
                                        HttpMethod.GET,
                                        new HttpEntity<>(headers),
                                        typeReference)),
                        String.format("Cannot get token from server for client Id %s", clientId))
                        .getResult();
    }

    public List<ItaljapanStockProduct> getStock(String clientId, String token) throws ItaljapanUnauthorizedException {
        logger.info("Get stock for client id {}", clientId);

        var typeReference = new ParameterizedTypeReference<ItaljapanResponse<ItaljapanStock>>() {};

        // Unwraps two levels, the wrapper's result and then its items list.
        return getResponse(
                        throttle(clientId, () -> client.exchange(serverUrl + "/get_products",
                                        HttpMethod.GET,
                                        authHeader(token),
                                        typeReference)),
                        "Cannot get products from server")
                        .getResult()
                        .getItems();
    }

    public ItaljapanProduct getProduct(String clientId, String token, String itemCode)
                    throws ItaljapanUnauthorizedException {
        logger.info("Client id {} -- get product {}", clientId, itemCode);

        var typeReference = new ParameterizedTypeReference<ItaljapanResponse<ItaljapanProduct>>() {};

        // itemCode is passed as a URI variable, so RestTemplate expands and encodes it into
        // {itemCode}.
        return getResponse(
                        throttle(clientId, () -> client.exchange(serverUrl + "/get_product/{itemCode}",
                                        HttpMethod.GET,
                                        authHeader(token),
                                        typeReference,
                                        itemCode)),
                        "Cannot get product %s from server".formatted(itemCode))
                        .getResult();
    }

    private HttpEntity authHeader(String token) {
        HttpHeaders headers = new HttpHeaders();
        // Stock and product calls both send the token with this same "token: " prefix.
        headers.add("Authorization", "token: %s".formatted(token));

        return new HttpEntity<>(headers);
    }

    private <T> T getResponse(ResponseEntity<T> responseEntity, String errorMessage)
                    throws ItaljapanUnauthorizedException {
        // Reached only for statuses the RestTemplate does not itself throw on; with its default
        // error handler, 4xx and 5xx replies fail inside exchange, except 401, which throttle
        // turns into a response.
        if (responseEntity.getStatusCode() == HttpStatus.OK) {
            return responseEntity.getBody();
        } else if (responseEntity.getStatusCode() == HttpStatus.UNAUTHORIZED) {
            throw new ItaljapanUnauthorizedException();
        } else {
            throw new IllegalStateException(
                            "%s - %s - %s".formatted(errorMessage, responseEntity.getStatusCode(), responseEntity.getBody()));
        }
    }
}
