/*
 * Adapts a RestRequest to the AWS SDK SignableRequest interface, so an AWS signer can read the
 * method, endpoint, path, headers, query parameters and body and write headers and parameters
 * back. Reads are derived from the wrapped request on each call, and writes go straight into it,
 * so anything the signer adds stays on the RestRequest itself. The body comes from serializing the
 * payload and can't be replaced.
 */
package com.veldeza.amazon_api.sp_api;

import com.amazonaws.ReadLimitInfo;
import com.amazonaws.SignableRequest;
import com.amazonaws.http.HttpMethodName;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.common.rest.RestRequest;
import com.veldeza.common.rest.RestUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

public class SpApiRestRequest implements SignableRequest<RestRequest> {

    private RestRequest originalRequest;

    SpApiRestRequest(RestRequest originalRequest) {
        this.originalRequest = originalRequest;
    }

    public InputStream getContent() {
        ByteArrayInputStream inputStream = null;
        if (originalRequest.getPayload() != null) {
            try {

                // A new ObjectMapper serializes the payload on every call, and the bytes use the
                // platform default charset; a null payload yields a null stream.
                String sPayload = new ObjectMapper().writeValueAsString(originalRequest.getPayload());
                inputStream = new ByteArrayInputStream(sPayload.getBytes());
            } catch (Exception e) {
                throw new RuntimeException("Unable to buffer request body", e);
            }
        }
        return inputStream;
    }

    public InputStream getContentUnwrapped() {
        return getContent();
    }

    public URI getEndpoint() {
        URI uri = null;
        try {
            uri = new URIBuilder(originalRequest.getUrlServer()).build();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }

        // Keeps only scheme and host, so any port or path in the server URL is dropped.
        return URI.create(String.format("%s://%s", uri.getScheme(), uri.getHost()));
    }

    public Map<String, String> getHeaders() {

        // Creates the list when missing so later reads and addHeader work on a non-null list.
        if(originalRequest.getHeaders() == null) {
            originalRequest.setHeaders(new ArrayList<>());
        }

        Map<String, String> res = new HashMap<>();

        // Builds a fresh copy keyed by name; if two headers share a name the later one wins, and
        // edits to the map don't reach the request.
        originalRequest.getHeaders().forEach(h -> res.put(h.getName(), h.getValue()));

        return res;
    }

    public HttpMethodName getHttpMethod() {
        return HttpMethodName.fromValue(originalRequest.getHttpMethod().toString().toUpperCase());
    }

    public Object getOriginalRequestObject() {
        return originalRequest;
    }

    public Map<String, List<String>> getParameters() {

        Map<String, List<String>> parameters = new HashMap<>();

        if(originalRequest.getQueryParams() != null) {
            try {

                originalRequest.getQueryParams().keySet()
                        .forEach(k -> {
                            // Each query value becomes a one-element list holding its toString
                            // form.
                            parameters.put(k, Collections.singletonList(originalRequest.getQueryParams().get(k).toString()));
                        });
            } catch (Exception e){
                throw new RuntimeException(e);
            }
        }
        return parameters;
    }

    public ReadLimitInfo getReadLimitInfo() {
        return null;
    }

    public String getResourcePath() {

        // Fills the path parameters into the endpoint template with RestUtils.
        String path = RestUtils.replaceParamsPlaceholder(originalRequest.getEndPoint(), originalRequest.getPathParams());

        return path;
    }

    public int getTimeOffset() {
        return 0;
    }

    public void addHeader(String name, String value) {

        if(originalRequest.getHeaders() == null) {
            originalRequest.setHeaders(new ArrayList<>());
        }

        // Works on the map copy so a repeated name replaces the old value, then rewrites the whole
        // list as BasicHeaders; header order afterwards follows HashMap iteration.
        final Map<String, String> mapHeaders = getHeaders();
        mapHeaders.put(name, value);

        originalRequest.setHeaders(new ArrayList<>());

        mapHeaders.forEach((k,v) -> originalRequest.getHeaders().add(new BasicHeader(k,v)));
    }

    public void addParameter(String name, String value) {
        if(originalRequest.getQueryParams() == null) {
            originalRequest.setQueryParams(new JSONObject());
        }

        // put on the JSONObject replaces any value already stored under the same name.
        originalRequest.getQueryParams().put(name, value);
    }

    public void setContent(InputStream content) {
        throw new UnsupportedOperationException();
    }
}
