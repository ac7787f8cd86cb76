// Replacement for the unavailable Amazon MWS client library (Reports and Feeds API 2009-01-01).
package com.amazonaws.mws;

/**
 * Service URL of the reports and feeds API, e.g. https://mws-eu.amazonservices.com.
 */
public class MarketplaceWebServiceConfig {

    private String serviceURL;

    public String getServiceURL() {
        return serviceURL;
    }

    public void setServiceURL(String serviceURL) {
        this.serviceURL = serviceURL;
    }
}
