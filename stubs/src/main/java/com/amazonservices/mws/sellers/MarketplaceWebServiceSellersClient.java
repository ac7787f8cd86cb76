// Replacement for the unavailable Amazon MWS client library (Sellers API 2011-07-01).
package com.amazonservices.mws.sellers;

import com.amazonservices.mws.client.MwsConnection;
import com.amazonservices.mws.sellers.model.GetServiceStatusRequest;
import com.amazonservices.mws.sellers.model.GetServiceStatusResponse;

/**
 * Sellers API calls, each a signed POST to serviceURL/Sellers/2011-07-01.
 */
public class MarketplaceWebServiceSellersClient {

    private final MwsConnection connection;

    public MarketplaceWebServiceSellersClient(String accessKey, String secretKey, String applicationName, String applicationVersion,
            MarketplaceWebServiceSellersConfig config) {
        this.connection = new MwsConnection(config.getServiceURL(), accessKey, secretKey, applicationName, applicationVersion);
    }

    public GetServiceStatusResponse getServiceStatus(GetServiceStatusRequest request) {
        return connection.call("/Sellers/2011-07-01", "2011-07-01", request, GetServiceStatusResponse.class);
    }
}
