// Replacement for the unavailable Amazon MWS client library: signed HTTP calls to an MWS service.
package com.amazonservices.mws.client;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Element;

/**
 * Sends MWS requests (signature version 2, HmacSHA256) with POST to serviceUrl + path and reads
 * the answer. A non 2xx answer becomes an MwsException carrying the ErrorResponse code.
 */
public class MwsConnection {

    private final String serviceUrl;
    private final String accessKey;
    private final String secretKey;
    private final String userAgent;

    public MwsConnection(String serviceUrl, String accessKey, String secretKey, String applicationName, String applicationVersion) {
        if (serviceUrl == null || serviceUrl.isEmpty()) {
            throw new IllegalArgumentException("MWS service URL is not set");
        }
        this.serviceUrl = serviceUrl.endsWith("/") ? serviceUrl.substring(0, serviceUrl.length() - 1) : serviceUrl;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.userAgent = applicationName + "/" + applicationVersion + " (Language=Java)";
    }

    /**
     * Plain call: parameters in the form body, XML answer bound onto responseClass.
     */
    public <T extends MwsResponse> T call(String path, String version, MwsRequest request, Class<T> responseClass) {
        Result res = execute(path, version, request, null, null, null);
        T obj = MwsXml.bind(res.body, responseClass);
        obj.setXML(res.body);
        obj.setHeaders(res.headers);
        return obj;
    }

    /**
     * Call whose answer is a document: it is copied to out and the headers are returned. With a
     * body (feed upload) the parameters go in the query string.
     */
    public Result execute(String path, String version, MwsRequest request, InputStream body, String contentMd5, OutputStream out) {
        Map<String, String> params = new TreeMap<>(request.toParameters());
        params.put("AWSAccessKeyId", accessKey);
        params.put("SignatureMethod", "HmacSHA256");
        params.put("SignatureVersion", "2");
        params.put("Version", version);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        params.put("Timestamp", sdf.format(new Date()));
        URI uri = URI.create(serviceUrl + path);
        params.put("Signature", sign("POST\n" + uri.getHost().toLowerCase() + "\n" + (uri.getRawPath().isEmpty() ? "/" : uri.getRawPath()) + "\n"
                + canonicalize(params)));
        String query = canonicalize(params);

        RequestConfig config = RequestConfig.custom().setConnectTimeout(60000).setConnectionRequestTimeout(60000).setSocketTimeout(900000).build();
        // A new HTTP client is built and closed for every call, so connections are not reused
        // between calls, unlike the library's connection, which keeps one pooled client for all
        // its calls.
        try (CloseableHttpClient client = HttpClientBuilder.create().setDefaultRequestConfig(config).setUserAgent(userAgent).build()) {
            HttpPost post;
            if (body != null) {
                post = new HttpPost(serviceUrl + path + "?" + query);
                post.setHeader("Content-MD5", contentMd5);
                post.setEntity(new InputStreamEntity(body, ContentType.APPLICATION_OCTET_STREAM));
            } else {
                post = new HttpPost(serviceUrl + path);
                post.setEntity(new StringEntity(query, ContentType.create("application/x-www-form-urlencoded", StandardCharsets.UTF_8)));
            }
            try (CloseableHttpResponse response = client.execute(post)) {
                Result res = new Result();
                res.status = response.getStatusLine().getStatusCode();
                for (Header h : response.getAllHeaders()) {
                    res.headers.computeIfAbsent(h.getName(), k -> new ArrayList<>()).add(h.getValue());
                }
                HttpEntity entity = response.getEntity();
                // Any status outside 200 to 299 is thrown at once, unlike the library's
                // connection, which retries 500 and 503 answers before failing.
                if (res.status < 200 || res.status > 299) {
                    throw error(res.status, entity != null ? EntityUtils.toString(entity, StandardCharsets.UTF_8) : "");
                }
                if (out != null) {
                    if (entity != null) {
                        entity.writeTo(out);
                    }
                    res.body = "";
                } else {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    if (entity != null) {
                        entity.writeTo(bos);
                    }
                    res.body = bos.toString(StandardCharsets.UTF_8.name());
                }
                return res;
            }
        } catch (MwsException e) {
            throw e;
        } catch (Exception e) {
            throw new MwsException(e);
        }
    }

    private static MwsException error(int status, String xml) {
        String code = null, type = null, message = "HTTP " + status, requestId = null;
        try {
            Element root = MwsXml.parse(xml);
            Element err = MwsXml.child(root, "Error");
            if (err != null) {
                code = text(err, "Code");
                type = text(err, "Type");
                message = text(err, "Message");
            }
            requestId = text(root, "RequestID") != null ? text(root, "RequestID") : text(root, "RequestId");
        } catch (Exception e) {
            message = message + ": " + xml;
        }
        return new MwsException(status, message, code, type, requestId, xml);
    }

    private static String text(Element el, String name) {
        Element c = MwsXml.child(el, name);
        return c != null ? c.getTextContent() : null;
    }

    private String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new MwsException(e);
        }
    }

    private static String canonicalize(Map<String, String> params) {
        return new TreeMap<>(params).entrySet().stream().map(e -> urlEncode(e.getKey()) + "=" + urlEncode(e.getValue()))
                .collect(Collectors.joining("&"));
    }

    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (Exception e) {
            throw new MwsException(e);
        }
    }

    /**
     * HTTP status, headers and (for XML answers) body of a call.
     */
    public static class Result {
        public int status;
        public String body;
        public Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }
}
