package com.veldeza.supplier.cassanova.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.supplier.cassanova.enums.APIMethodEnum;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.Response;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Manage the access to the Cassanova's API Server
 *
 */
public class APIServer {

    //API server address
    private final String urlApiServer = "https://api.cassanova.com/";

    /**
     * Get a session token identifying the API consumer in all subsequent calls.
     *
     * @param apiKey API Key
     * @return The token response
     * @throws Exception Exception throws if get token fails.
     */
    public TokenResponse getToken(String apiKey) throws Exception {

        // The key is sent as a JSON body, because getToken is a POST and createPostRequest
        // serializes params as the entity.
        JSONObject params = new JSONObject();
        params.put("apiKey", apiKey);

        // headers:
        List<Header> headers = new ArrayList<>();
        headers.add(new BasicHeader("Content-Type", "application/json"));
        headers.add(new BasicHeader("X-Requested-With", "*"));

        // Returns only on HTTP 200; any other status throws, so the parse below never sees an
        // error body.
        String jsonContent = callService(APIMethodEnum.getToken, headers, params);

        //parse json content into a TokenResponse:
        TokenResponse tokenResponse;

        tokenResponse = new ObjectMapper().readValue(jsonContent, TokenResponse.class);

        return tokenResponse;
    }

    /**
     * Get the products matching the given request parameters
     *
     *
     * @param reqParams
     * @return the products response.
     * @throws Exception Exception throws if get products fails.
     */
    public ProductsResponse getProducts(RequestParameters reqParams) throws Exception {

        // headers:
        List<Header> headers = new ArrayList<>();
        headers.add(new BasicHeader("Content-Type", "application/json"));
        headers.add(new BasicHeader("X-Version", "1.0.0"));
        headers.add(new BasicHeader("Authorization", "Bearer " + reqParams.getToken()));

        // query parameters
        JSONObject params = new JSONObject(new ObjectMapper().writeValueAsString(reqParams));

        String jsonContent = callService(APIMethodEnum.getProducts, headers, params);

        //parse json content into a ProductsResponse:
        ProductsResponse productsResponse;
        productsResponse = new ObjectMapper().readValue(jsonContent, ProductsResponse.class);

        return productsResponse;
    }

    /**
     * Get the stock of the sales point given by reqParams.getIdSalesPoint(), which fills the "%d"
     * in the endpoint.
     */
    public StockResponse getStock(RequestParameters reqParams) throws Exception {

        // headers:
        List<Header> headers = new ArrayList<>();
        headers.add(new BasicHeader("Content-Type", "application/json"));
        headers.add(new BasicHeader("X-Version", "1.0.0"));
        headers.add(new BasicHeader("Authorization", "Bearer " + reqParams.getToken()));

        // query parameters
        JSONObject params = new JSONObject(new ObjectMapper().writeValueAsString(reqParams));

        // For example, sales point 42 gives "stocks/42"; a null id would make "%d" formatting fail
        // with an exception.
        String endpoint = String.format(APIMethodEnum.getStock.getEndPoint(), reqParams.getIdSalesPoint());
        
        // Calls the string overload directly, because the enum's raw endpoint still contains the
        // "%d" placeholder.
        String jsonContent = callService(APIMethodEnum.getStock.getHttpMethod(), endpoint, headers, params);

        //parse json content into a StockResponse:
        StockResponse stocksResponse;
        stocksResponse = new ObjectMapper().readValue(jsonContent, StockResponse.class);

        return stocksResponse;
    }
            
    //---------------------------------------------------------------------------------------------
    /**
     * Call an API service
     *
     * @param method The API service to call
     * @param headers The headers to pass to the service
     * @param params The parameters to pass to the service
     * @return The service response
     * @throws Exception Exception thrown in case of errors
     */
    private String callService(APIMethodEnum method, List<Header> headers, JSONObject params) throws Exception {
        return callService(method.getHttpMethod(), method.getEndPoint(), headers, params);
    }

    /**
     * Call an API service
     *
     * @param method The name of the HTTP method to use to invoke the service
     * @param endPoint The API service endpoint
     * @param headers The headers to pass to the service
     * @param params The parameters to pass to the service
     * @return The service response
     * @throws Exception Exception thrown in case of errors
     */
    private String callService(String method, String endPoint, List<Header> headers, JSONObject params) throws Exception {

        // Every failure, including a non-200 status, is rethrown as a plain Exception carrying
        // only the message, so the original exception type and cause are lost.
        try {

            // A new client is created and closed for every call, so no connection is reused
            // between requests.
            try (CloseableHttpClient httpclient = HttpClients.createDefault()) {

                // build the request based on the httpMethod 
                HttpUriRequest request = buildRequest(method, endPoint, headers, params);

                try (CloseableHttpResponse response = httpclient.execute(request)) {

                    // verify the response
                    if (response.getStatusLine().getStatusCode() == Response.Status.OK.getStatusCode()) {

                        //extract the response content
                        String jsonContent = EntityUtils.toString(response.getEntity());

                        return jsonContent;

                    } else {
                        throwException("Cassanova " + method.toString() + " request failed:\n" + formatErrors(response));
                    }

                }
            } 

        } catch (Exception e) {
            throwException(e.getMessage());
        }

        // Reached only by the compiler's view; every path above either returns or throws.
        return null;
    }

    /**
     * Build an HTTP request
     *
     * @param httpMethod GET or POST
     * @param endPoint The endpoint of the API service to call
     * @param headers The headers to pass as paramter
     * @param params The parameters to pass as paramter
     * @return The HTTP request
     * @throws Exception Exception thrown in case of errors
     */
    private HttpUriRequest buildRequest(String httpMethod, String endPoint, List<Header> headers, JSONObject params) throws Exception {

        // Method names are matched case-sensitively, so "get" falls into the default branch and
        // throws.
        switch (httpMethod) {
            case "GET":
                return createGetRequest(endPoint, headers, params);

            case "POST":
                return createPostRequest(endPoint, headers, params);

            default:
                // throwException always throws; the return below only satisfies the compiler.
                throwException("Unknown HTTP method name: " + httpMethod);
                return null;
        }

    }

    /**
     * Create an HTTP GET request
     *
     * @param endPoint The service endpoint to which to send the request to
     * @param headers The headers to pass to the service
     * @param params The parameters to pass to the service
     * @return The HTTP request
     * @throws Exception Exception thrown in case of errors
     */
    private HttpUriRequest createGetRequest(String endPoint, List<Header> headers, JSONObject params) throws Exception {

        // build URI:
        URIBuilder uriBuilder = new URIBuilder(urlApiServer)
                .setPath("/" + endPoint);

        if (params != null) {
            // Values are stringified with toString, so nested objects or arrays are sent as their
            // JSON text in a single parameter.
            params.keySet().forEach(key -> {
                uriBuilder.addParameter(key, params.get(key).toString());

            });
        }

        HttpGet request = new HttpGet(uriBuilder.build());

        if (headers != null) {
            request.setHeaders(headers.toArray(new Header[]{}));
        }

        return request;

    }

    /**
     * Create an HTTP POST request
     *
     * @param endPoint The service endpoint to which to send the request to
     * @param headers The headers to pass to the service
     * @param params The parameters to pass to the service
     * @return The HTTP request
     * @throws Exception Exception thrown in case of errors
     */
    private HttpUriRequest createPostRequest(String endPoint, List<Header> headers, JSONObject params) throws Exception {

        // build URI:
        URIBuilder uriBuilder = new URIBuilder(urlApiServer)
                .setPath("/" + endPoint);

        // The endpoint is appended after a "/" to the base URL's path, so endpoints must not start
        // with a slash.
        HttpPost request = new HttpPost(uriBuilder.build());

        if (params != null) {  // add optional parameters
            // StringEntity is built in UTF-8; the Content-Type header supplied by the caller is
            // what declares JSON.
            HttpEntity entity = new StringEntity(params.toString(), "UTF-8");
            request.setEntity(entity);

        }

        if (headers != null) {
            request.setHeaders(headers.toArray(new Header[]{}));
        }

        return request;
    }

    /**
     * @return Format the HTTP response for the user
     *
     * @param response
     */
    private String formatErrors(HttpResponse response) {

        // The error text holds the status line, then the body if it can be read, then the response
        // object itself.
        String message = response.getStatusLine() + "\n";

        // If reading the body fails, the exception is dropped and the message keeps only the
        // status line and response.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()))) {

            StringBuffer sb = new StringBuffer("");

            String line = "";
            while ((line = in.readLine()) != null) {
                sb.append(line + "\n");
            }

            message += sb.toString();

        } catch (Exception e) {
        }
        message += response;

        return message;
    }

    /**
     * Generate Exception.
     *
     * @param msg
     * @throws Exception
     */
    private void throwException(String msg) throws Exception {
        throw new Exception(msg);
    }

}
