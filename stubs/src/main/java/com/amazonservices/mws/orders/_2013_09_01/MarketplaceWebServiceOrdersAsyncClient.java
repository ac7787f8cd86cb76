// Replacement for the unavailable Amazon MWS client library (Orders API 2013-09-01).
package com.amazonservices.mws.orders._2013_09_01;

import java.util.concurrent.ExecutorService;

/**
 * Same calls as the synchronous client; the executor is accepted for the callers' sake.
 */
public class MarketplaceWebServiceOrdersAsyncClient extends MarketplaceWebServiceOrdersClient {

    public MarketplaceWebServiceOrdersAsyncClient(String accessKey, String secretKey, String applicationName, String applicationVersion,
            MarketplaceWebServiceOrdersConfig config, ExecutorService executor) {
        // The executor is ignored in this stub; the library's async client runs its ...Async calls
        // on it.
        super(accessKey, secretKey, applicationName, applicationVersion, config);
    }
}
