// Replacement for the unavailable Amazon MWS client library (Sellers API 2011-07-01).
package com.amazonservices.mws.sellers;

import java.util.concurrent.ExecutorService;

/**
 * Same calls as the synchronous client; the executor is accepted for the callers' sake.
 */
public class MarketplaceWebServiceSellersAsyncClient extends MarketplaceWebServiceSellersClient {

    public MarketplaceWebServiceSellersAsyncClient(String accessKey, String secretKey, String applicationName, String applicationVersion,
            MarketplaceWebServiceSellersConfig config, ExecutorService executor) {
        // The executor is unused here, unlike the real async client, which runs its calls on it.
        super(accessKey, secretKey, applicationName, applicationVersion, config);
    }
}
