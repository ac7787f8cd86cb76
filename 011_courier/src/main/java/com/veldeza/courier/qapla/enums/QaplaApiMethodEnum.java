/*
 * Describes each remote API operation as an HTTP verb, a relative endpoint ending in a slash, an
 * API version, a data key and a url, and builds the versioned path from the version and the
 * endpoint.
 */
package com.veldeza.courier.qapla.enums;

import org.springframework.http.HttpMethod;

public enum QaplaApiMethodEnum {
    getShipment(HttpMethod.GET, "getShipment/", "1.3", "getShipment", ""),
    createLabel(HttpMethod.POST, "createLabel/", "1.3", "createLabel", ""),
    getLabel(HttpMethod.GET, "getLabel/", "1.2", "getLabel", ""),
    deleteLabel(HttpMethod.DELETE, "deleteLabel/", "1.2", "deleteLabel", ""),
    confirmLabel(HttpMethod.POST, "confirmLabel/", "1.3", "confirmLabel", ""),
    /**
     * Uses the same endpoint and data key as confirmLabel but version 1.2, so its full path is
     * 1.2/confirmLabel/.
     */
    confirmLabel_1_2(HttpMethod.POST, "confirmLabel/", "1.2", "confirmLabel", ""),
    deleteShipment(HttpMethod.DELETE, "deleteShipment/", "1.2", "deleteShipment", ""),;

    private final HttpMethod httpMethod;
    private final String endpoint;
    private final String dataKey;
    private final String url;
    private final String apiVersion;

    /**
     * Arguments take the version before the data key, which is the order the constants above use,
     * not the field order.
     */
    QaplaApiMethodEnum(HttpMethod httpMethod, String endpoint, String apiVersion, String dataKey, String url) {
        this.httpMethod = httpMethod;
        this.endpoint = endpoint;
        this.dataKey = dataKey;
        this.url = url;
        this.apiVersion = apiVersion;
    }

    /**
     * Joins version and endpoint without a leading slash, e.g. getShipment gives 1.3/getShipment/.
     */
    public String getFullEndPoint() {
        return apiVersion + "/" + endpoint;
    }

    public String getEndPoint() {
        return endpoint;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public String getDataKey() {
        return dataKey;
    }

    public String getUrl() {
        return url;
    }

    public String getApiVersion() {
        return apiVersion;
    }

}
