/*
 * Logs in to the Italjapan REST service with credentials from the job parameters, loads the stock
 * list and then fetches full product details one stock entry at a time. Subclasses must call
 * getUserAndPassword, then getStock, then getItaljapanProduct for each entry. getStock stores the
 * service token in a field that the product calls reuse and that a retry replaces. Each returned
 * product carries the quantity and price from its stock entry, not from the product call.
 */
package com.veldeza.supplier.italjapan;

import com.veldeza.supplier.italjapan.rest.ItaljapanProduct;
import com.veldeza.supplier.italjapan.rest.ItaljapanRestClient;
import com.veldeza.supplier.italjapan.rest.ItaljapanStockProduct;
import com.veldeza.supplier.italjapan.rest.ItaljapanUnauthorizedException;

import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.HttpClientErrorException;

public class BaseProductsWalker {
    private static final Logger logger = LoggerFactory.getLogger(BaseProductsWalker.class);
    private final ItaljapanRestClient restClient;

    private final JSONObject params;

    /**
     * Set by getStock and replaced after a failed product call; null until getStock has run.
     */
    private String serviceToken;

    public BaseProductsWalker(ItaljapanRestClient restClient,  JSONObject params) {
        this.restClient = restClient;
        this.params = params;
    }

    protected UserAndPassword getUserAndPassword() {
        // The plain key wins, and the catalog- key is read only when the plain key is absent; if
        // both are absent the value is an empty string, which the checks below reject.
        String username = params.optString("username", params.optString("catalog-username"));
        String password = params.optString("password", params.optString("catalog-password"));
        if (username == null || username.length() == 0) {
            throw new IllegalArgumentException("username is missing");
        }
        if (password == null || password.length() == 0) {
            throw new IllegalArgumentException("password is missing");
        }
        logger.info("ItalJapan driver username [{}]", username);

        return new UserAndPassword(username, password);
    }

    protected List<ItaljapanStockProduct> getStock(UserAndPassword up) {
        try {
            this.serviceToken = restClient.login(up.getUsername(), up.getPassword());
            List<ItaljapanStockProduct> stock = restClient.getStock(up.getUsername(), serviceToken);
            return stock;
        } catch (ItaljapanUnauthorizedException e) {
            throw new RuntimeException("Cannot get products for user %s: unauthorized".formatted(up.getUsername()));
        }
    }

    protected ItaljapanProduct getItaljapanProduct(UserAndPassword up, ItaljapanStockProduct stockProduct) {
        ItaljapanProduct product;
        try {
            product = restClient.getProduct(up.getUsername(), serviceToken, stockProduct.getItemCode());
        } catch (ItaljapanUnauthorizedException | HttpClientErrorException.TooManyRequests |
                 HttpClientErrorException.Unauthorized e) {
            // wait, log in again and retry once
            try {
                // The 11-second pause comes before the new login; a second failure is not retried,
                // and a repeated rate-limit or 401 response propagates unchanged.
                Thread.sleep(11_000);
                // The new token also serves every later product call in this walk.
                this.serviceToken = restClient.login(up.getUsername(), up.getPassword());
                product = restClient.getProduct(up.getUsername(), serviceToken, stockProduct.getItemCode());
            } catch (ItaljapanUnauthorizedException | InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
        // Stock values overwrite whatever the product call returned.
        product.setQuantity(stockProduct.getQuantity());
        product.setPrice(stockProduct.getPrice());
        return product;
    }
}
