// Replacement for the unavailable Amazon MWS client library (Products API 2011-10-01).
package com.amazonservices.mws.products;

import java.util.concurrent.ExecutorService;

/**
 * Same calls as the synchronous client; the executor is accepted for the callers' sake.
 */
public class MarketplaceWebServiceProductsAsyncClient extends MarketplaceWebServiceProductsClient {

    public MarketplaceWebServiceProductsAsyncClient(String accessKey, String secretKey, String applicationName, String applicationVersion,
            MarketplaceWebServiceProductsConfig config, ExecutorService executor) {
        // The executor is ignored in this stub; the library's async client runs its ...Async calls
        // on it.
        super(accessKey, secretKey, applicationName, applicationVersion, config);
    }
}
