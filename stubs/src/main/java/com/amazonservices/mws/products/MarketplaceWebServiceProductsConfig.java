// Replacement for the unavailable Amazon MWS client library (Products API 2011-10-01).
package com.amazonservices.mws.products;

/**
 * Service URL of the Products API, e.g. https://mws-eu.amazonservices.com.
 */
public class MarketplaceWebServiceProductsConfig {

    private String serviceURL;

    public String getServiceURL() {
        return serviceURL;
    }

    public void setServiceURL(String serviceURL) {
        this.serviceURL = serviceURL;
    }
}
