// Replacement for the unavailable Amazon MWS client library (Finances API 2015-05-01).
package com.amazon.mws.finances._2015_05_01;

/**
 * Service URL of the Finances API, e.g. https://mws-eu.amazonservices.com.
 */
public class MWSFinancesServiceConfig {

    private String serviceURL;

    public String getServiceURL() {
        return serviceURL;
    }

    public void setServiceURL(String serviceURL) {
        this.serviceURL = serviceURL;
    }
}
