/*
 * Holds one REST call's merchant prefix, version segment, endpoint, query parameters, payload and
 * HTTP method, and turns them into a URL string. The constructor fixes the method once: a
 * non-empty value is upper-cased, otherwise POST when a payload exists and GET when not.
 * buildEndpointWithParams joins prefix, version and endpoint and then appends URL-encoded
 * parameters; the custom-merchant variant replaces only the prefix.
 */
package com.veldeza.marketplace.shopify.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shopify request wrapper object: target merchant, API version, endpoint,
 * query parameters, payload and HTTP method.
 * When no method is given, POST is used if a payload is present, GET otherwise.
 */
public class ShopifyRequest {

    private static final Logger logger = LoggerFactory.getLogger(ShopifyRequest.class);
    private final String merchantId;
    private final String version;

    private final String endpoint;

    @JsonIgnore
    private final JSONObject params;

    @JsonIgnore
    private final JSONObject payload;

    private final String method;

    private boolean responeOnFile=false;

    public ShopifyRequest(String merchantId, String path, String endpoint, JSONObject params, JSONObject payload, String method) {
        this.merchantId = merchantId;
        // The path argument is stored as the version and becomes the text placed directly after
        // the merchant prefix.
        this.version = path;
        this.endpoint = endpoint;
        this.params = params;
        this.payload = payload;
        if (!Strings.isNullOrEmpty(method)) {
            this.method = method.toUpperCase();
        } else {
            if (payload != null) {
                this.method = "POST";
            } else {
                this.method = "GET";
            }
        }

    }

    public String getMerchantId() {
        return merchantId;
    }

    public boolean isResponeOnFile() {
        return responeOnFile;
    }

    public void setResponeOnFile(boolean responeOnFile) {
        this.responeOnFile = responeOnFile;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public JSONObject getParams() {
        return params;
    }

    public JSONObject getPayload() {
        return payload;
    }

    public String getMethod() {
        return method;
    }

    private String buildEndpoint(String merchantId) {
        // Endpoints starting with http are returned unchanged, so no merchant prefix, version or
        // .json suffix is added to them.
        if (endpoint.startsWith("http")) return endpoint;
        return merchantId + this.version + "/" + endpoint + ".json";
    }

    public String buildEndpointWithParams() {
        return buildEndpointWithParams(merchantId);
    }

    private String buildEndpointWithParams(String customMerchantId) {
        String sUrl = buildEndpoint(customMerchantId);
        JSONObject params = getParams();
        if (params == null) {
            return sUrl;
        }

        String qoe = "?";

        // The first parameter gets ? and each later one &, in the order names() returns them;
        // {a:1, b:"x y"} appends ?a=1&b=x+y. Parameter names are not encoded.
        for (int i = 0; i < params.length(); i++) {
            String paramName = params.names().getString(i);
            String paramEncoded = params.get(paramName).toString();
            try {
                paramEncoded = URLEncoder.encode(paramEncoded, "UTF-8");
            } catch (UnsupportedEncodingException uee) {
                // If encoding fails, the error is logged and the raw value is appended instead.
                logger.error("Error url encoding " + paramEncoded, uee);
            }
            sUrl += qoe + paramName + "=" + paramEncoded;
            qoe = "&";
        }
        return sUrl;
    }

    public String buildEndpointWithParamsWithCustomMerchantId(String customMerchantId) {
        return buildEndpointWithParams(customMerchantId);
    }

}
