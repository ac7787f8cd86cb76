// Replacement for the unavailable Amazon MWS client library (Orders API 2013-09-01).
package com.amazonservices.mws.orders._2013_09_01;

/**
 * Service URL of the Orders API, e.g. https://mws-eu.amazonservices.com.
 */
public class MarketplaceWebServiceOrdersConfig {

    /**
     * Only the service URL is kept here; the library's config has more settings.
     */
    private String serviceURL;

    public String getServiceURL() {
        return serviceURL;
    }

    public void setServiceURL(String serviceURL) {
        this.serviceURL = serviceURL;
    }
}
