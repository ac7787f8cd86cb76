// Replacement for the unavailable Amazon MWS client library (Sellers API 2011-07-01).
package com.amazonservices.mws.sellers;

/**
 * Service URL of the Sellers API, e.g. https://mws-eu.amazonservices.com.
 */
public class MarketplaceWebServiceSellersConfig {

    private String serviceURL;

    public String getServiceURL() {
        return serviceURL;
    }

    public void setServiceURL(String serviceURL) {
        this.serviceURL = serviceURL;
    }
}
