/*
 * Captures an HTTP request and its response as text for error reporting, built from Apache
 * HttpClient request and response objects or from an HttpURLConnection. Each constructor reads
 * URL, method, protocol, headers, status and body, wrapping each read in its own try so that a
 * failure is logged and replaced by a placeholder such as "N/A" or -1. Large payloads go through
 * storePayload, which writes them to temporary files and keeps only a reference string.
 * printErrorMessage reads such a file back before formatting, and printAsHttpErrorMessage renders
 * everything as a report shaped like a raw HTTP exchange.
 */
package com.veldeza.common;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.google.common.io.CharStreams;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SrHttpError {
    private static final Logger logger = LoggerFactory.getLogger(SrHttpError.class);

    private final String url;
    private final String requestMethod;
    /**
     * Request headers by name with all their values. After masking in the four-argument
     * HttpRequestBase constructor, each hidden value reads "...".
     */
    private final Map<String, List<String>> reqHeaderFields;
    private final String requestProtocol;
    private final String requestPayload;
    private final int responseCode;
    private final String responseMessage;
    /**
     * Response headers in the same name-to-values shape, wrapped unmodifiable by most
     * constructors.
     */
    private final Map<String, List<String>> headerFields;
    /**
     * Holds the body text, a placeholder explaining why the body is missing, or a file reference
     * produced by storePayload.
     */
    private final String response;
    /**
     * Shared placeholder with response code -1 and "N/A" texts. It goes through the public
     * six-argument constructor, so its protocol and payload are also "N/A" and its request headers
     * are empty.
     */
    public static final SrHttpError EMPTY = new SrHttpError("N/A", "N/A", -1, "N/A", new HashMap<>(), "N/A");

    /**
     * Limit in UTF-8 bytes that storePayload checks against the bytes this instance has already
     * written to files.
     */
    private static final int MAX_PAYLOAD_LENGTH = 30_000;
    /**
     * Counts only bytes moved to files; payloads returned inline don't add to it. Field
     * initializers run before constructor bodies, so each instance starts at zero when its
     * constructors call storePayload.
     */
    private int currentPayloadLength = 0;
    /**
     * Reference strings created by this instance. printErrorMessage reads a response back from
     * disk only when the response is one of these.
     */
    private final Set<String> storedPayloadReferences = new HashSet<>();


    /**
     * Builds an error without request details: protocol and payload default to "N/A", and request
     * headers default to an empty unmodifiable map.
     */
    public SrHttpError(String url, String requestMethod, int responseCode, String responseMessage, Map<String, List<String>> headerFields, String response) {
        this(url, requestMethod, responseCode, responseMessage, headerFields, response, "N/A", "N/A", Collections.unmodifiableMap(new HashMap<>()));
    }

    /**
     * Only the response passes through storePayload here; requestPayload and reqHeaderFields are
     * kept as given. headerFields is wrapped with Collections.unmodifiableMap, which throws on
     * null, so it must be non-null.
     */
    protected SrHttpError(String url, String requestMethod, int responseCode, String responseMessage, Map<String, List<String>> headerFields, String response, String requestProtocol, String requestPayload, Map<String, List<String>> reqHeaderFields) {
        this.url = url;
        this.requestMethod = requestMethod;
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.headerFields = Collections.unmodifiableMap(headerFields);
        this.response = storePayload(response, "SrHttpError_response");;
        this.requestProtocol = requestProtocol;
        this.requestPayload = requestPayload;
        this.reqHeaderFields = reqHeaderFields;
    }


    /**
     * Masks no header and records the request payload as "N/A".
     */
    public SrHttpError(HttpRequestBase request, CloseableHttpResponse response) {
        this(request, response, "N/A", Set.of());
    }

    /**
     * A null node becomes a null payload. storePayload passes it through, and the report leaves it
     * out because it is blank.
     */
    public SrHttpError(HttpRequestBase request, CloseableHttpResponse response, ObjectNode requestPayload) {
        this(request, response, requestPayload == null ? null : requestPayload.toPrettyString(), Set.of());
    }

    public SrHttpError(HttpRequestBase request, CloseableHttpResponse response, String requestPayload) {
        this(request, response, requestPayload, Set.of());
    }

    /**
     * For a request that produced no usable response: code -1, message "N/A", an empty mutable
     * header map, and responsePayload kept as given without going through storePayload.
     */
    public SrHttpError(HttpRequestBase request, String requestPayload, String responsePayload) {
        this.url = extractUrl(request);
        this.requestMethod = extractRequestMethod(request);
        this.requestProtocol = extractRequestProtocol(request);
        this.requestPayload = storePayload(requestPayload, "SrHttpError_request");
        this.reqHeaderFields = Collections.unmodifiableMap(extractReqHeaderFields(request));
        this.responseCode = -1;
        this.responseMessage = "N/A";
        this.headerFields = new HashMap<>();
        this.response = responsePayload;
    }

    /**
     * Masked headers keep their number of values, each replaced by "...". Matching uses exact,
     * case-sensitive names from headerToNotLog. Example: with headerToNotLog {Authorization} and a
     * request header Authorization: Bearer x, the report shows Authorization: ... .
     */
    public SrHttpError(HttpRequestBase request, CloseableHttpResponse response, String requestPayload, Set<String> headerToNotLog) {
        this.url = extractUrl(request);
        this.requestMethod = extractRequestMethod(request);
        this.requestProtocol = extractRequestProtocol(request);
        this.requestPayload = storePayload(requestPayload, "SrHttpError_request");
        this.reqHeaderFields = Collections.unmodifiableMap(extractReqHeaderFields(request).entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey,
                        e -> headerToNotLog.contains(e.getKey())
                                ? e.getValue().stream().map(v -> "...").collect(Collectors.toList())
                                : e.getValue())));
        // Each part of the status line is read in its own try, so a failure on one still leaves
        // the others recorded.
        int _responseCode;
        try {
            _responseCode = response.getStatusLine().getStatusCode();
        } catch (Exception e) {
            logger.error("Error reading responseCode from connection {}", this.url, e);
            _responseCode = -1;
        }
        this.responseCode = _responseCode;

        String _responseMessage;
        try {
            _responseMessage = "" + response.getStatusLine().getReasonPhrase();
        } catch (Exception e) {
            logger.error("Error reading responseMessage from connection {}", this.url, e);
            _responseMessage = "N/A";
        }
        this.responseMessage = _responseMessage;
        Map<String, List<String>> _headerFields;
        try {
            // Repeated response headers are grouped under one name in arrival order, and masked
            // values show as "...".
            _headerFields = Stream.of(response.getAllHeaders())
                    .collect(
                            Collectors.groupingBy(Header::getName, Collectors.mapping(
                                            h -> {
                                                if (headerToNotLog.contains(h.getName()))
                                                    return "...";
                                                else
                                                    return h.getValue();
                                            },
                                            Collectors.toList()
                                    )
                            )
                    );
        } catch (Exception e) {
            logger.error("Error reading headerFields from connection {}", this.url, e);
            _headerFields = new HashMap<>();
        }
        this.headerFields = Collections.unmodifiableMap(_headerFields);
        String _response;
        try {
            // The body is read only for status 400 and above; a successful response records an
            // empty string. The status line is read again here, so if it failed above, the outer
            // catch records the exception text with its stack trace.
            if (response.getStatusLine().getStatusCode() >= 400) {
                if (response.getEntity() == null)
                    _response = "No response";
                else {
                    // try-with-resources closes the entity stream after reading. The body is
                    // decoded as UTF-8 whatever charset the response declares.
                    try (InputStream es = response.getEntity().getContent()) //read from the server
                    {
                        if (es == null)
                            _response = "No useful errors sent by the server";
                        else
                            _response = storePayload(CharStreams.toString(new InputStreamReader(es, Charsets.UTF_8)), "SrHttpError_response");
                    } catch (IOException e) {
                        logger.error("error during read of error stream", e);
                        _response = "N/A cause " + e.getMessage();
                    }
                }
            } else {
                _response = "";
            }
        } catch (Exception e) {
            logger.error("Error reading responseCode from connection {}", this.url, e);
            _response = "N/A cause " + e.getMessage() + '.' + Throwables.getStackTraceAsString(e);
        }
        this.response = _response;
    }

    /**
     * Shared by the Apache-based constructors; like the helpers below it, it returns placeholder
     * text instead of throwing.
     */
    private static String extractRequestMethod(HttpUriRequest request) {
        String _requestMethod;
        try {
            _requestMethod = request.getMethod();
        } catch (Exception e) {
            logger.error("Error reading requestMethod from connection ", e);
            _requestMethod = "requestMethod N/A";
        }
        return _requestMethod;
    }

    private static String extractUrl(HttpUriRequest request) {
        String _url;
        try {
            _url = request.getURI().toString();
        } catch (Exception e) {
            logger.error("Error reading url from connection ", e);
            _url = "url N/A";
        }
        return _url;
    }

    private static String extractRequestProtocol(HttpUriRequest request) {
        String _requestProtocol;
        try {
            _requestProtocol = request.getProtocolVersion().toString();
        } catch (Exception e) {
            logger.error("Error reading requestProtocol from HttpRequestBase ", e);
            _requestProtocol = "requestProtocol N/A";
        }
        return _requestProtocol;
    }

    /**
     * Groups repeated headers under one name in order. In the catch, the request URI is read again
     * for the log message.
     */
    private static Map<String, List<String>> extractReqHeaderFields(HttpUriRequest request) {
        Map<String, List<String>> _reqHeaderFields;
        try {
            _reqHeaderFields = Stream.of(request.getAllHeaders())
                    .collect(
                            Collectors.groupingBy(Header::getName, Collectors.mapping(
                                            h -> h.getValue(),
                                            Collectors.toList()
                                    )
                            )
                    );
        } catch (Exception e) {
            logger.error("Error reading reqHeaderFields from connection {}", request.getURI().toString(), e);
            _reqHeaderFields = new HashMap<>();
        }
        return _reqHeaderFields;
    }

    /**
     * Passes an empty, non-null responsePayload, so the error stream is never read. A null
     * requestProperties makes the constructor fall back to the connection's own request
     * properties.
     */
    public SrHttpError(HttpURLConnection conn, Map<String, List<String>> requestProperties) {
        this(conn, "N/A", requestProperties, "");
    }

    /**
     * A non-null responsePayload is used as the body; null makes the constructor read the
     * connection's error stream. A null reqHeaderFields falls back to conn.getRequestProperties(),
     * which throws IllegalStateException once connected; the catch then records an empty map. The
     * connection is disconnected at the end.
     */
    public SrHttpError(HttpURLConnection conn, String requestPayload, Map<String, List<String>> reqHeaderFields, String responsePayload) {
        String _url;
        try {
            _url = conn.getURL().toString();
        } catch (Exception e) {
            logger.error("Error reading url from connection ", e);
            _url = "url N/A";
        }

        this.url = _url;
        String _requestMethod;
        try {
            _requestMethod = conn.getRequestMethod();
        } catch (Exception e) {
            logger.error("Error reading requestMethod from connection ", e);
            _requestMethod = "requestMethod N/A";
        }
        this.requestMethod = _requestMethod;
        // The protocol here is the URL scheme, such as "https", not an HTTP version as in the
        // Apache-based constructors.
        String _requestProtocol = "N/A";
        {
            try {
                _requestProtocol = conn.getURL().getProtocol();
            } catch (Exception e) {
                logger.error("Error reading _requestProtocol from connection ", e);
                _requestMethod = "_requestProtocol N/A";
            }
            this.requestProtocol = _requestProtocol;
            this.requestPayload = storePayload(requestPayload, "SrHttpError_request");
        }
        if (reqHeaderFields == null) {
            Map<String, List<String>> _reqHeaderFields;
            try {
                _reqHeaderFields = conn.getRequestProperties();
            } catch (Exception e) {
                logger.error("Error reading reqHeaderFields from connection {}", this.url, e);
                _reqHeaderFields = new HashMap<>();
            }
            this.reqHeaderFields = Collections.unmodifiableMap(_reqHeaderFields);
        } else {
            this.reqHeaderFields = Collections.unmodifiableMap(reqHeaderFields);
        }
        int _responseCode;
        try {
            // HttpURLConnection.getResponseCode connects and sends the request if that has not
            // happened yet.
            _responseCode = conn.getResponseCode();
        } catch (Exception e) {
            logger.error("Error reading responseCode from connection {}", this.url, e);
            _responseCode = -1;
        }
        this.responseCode = _responseCode;

        String _responseMessage;
        try {
            _responseMessage = "" + conn.getResponseMessage();
        } catch (Exception e) {
            logger.error("Error reading responseMessage from connection {}", this.url, e);
            _responseMessage = "N/A";
        }
        this.responseMessage = _responseMessage;
        Map<String, List<String>> _headerFields;
        try {
            _headerFields = conn.getHeaderFields();
        } catch (Exception e) {
            logger.error("Error reading headerFields from connection {}", this.url, e);
            _headerFields = new HashMap<>();
        }
        this.headerFields = Collections.unmodifiableMap(_headerFields);

        if (responsePayload != null)
            this.response = storePayload(responsePayload, "SrHttpError_response");
        else {
            String _response;
            try {
                // getErrorStream returns null when the server sent no error body, which leads to a
                // fixed text instead of a read.
                if (conn.getErrorStream() != null) {
                    try (InputStream errorStream = conn.getErrorStream()) //read from the server
                    {
                        if (errorStream != null) {
                            // When the first Content-Encoding value is gzip, the body is
                            // decompressed before UTF-8 decoding. isZipped reads headerFields,
                            // which is already set at this point.
                            try (InputStream is = isZipped() ? new GZIPInputStream(conn.getErrorStream()) : errorStream) //read from the server
                            {
                                _response = storePayload(CharStreams.toString(new InputStreamReader(is, Charsets.UTF_8)), "SrHttpError_response");
                            } catch (IOException e) {
                                logger.error("error during read of error stream", e);
                                _response = "N/A cause " + e.getMessage();
                            }
                        } else {
                            _response = "No useful errors sent by the server";
                        }
                    } catch (Exception ex) {
                        _response = "Response not readable cause (%s)".formatted(ex.getMessage());
                    }
                } else {
                    _response = "Response not available cause";
                }
            } catch (Exception e) {
                logger.error("Error reading responseCode from connection {}", this.url, e);
                _response = "N/A cause " + e.getMessage() + '.' + Throwables.getStackTraceAsString(e);
            }
            this.response = _response;
        }


        // Disconnects only after every read above has finished, since each read needs the open
        // connection.
        conn.disconnect();
    }

    /**
     * An empty responsePayload makes the delegate read the response entity.
     */
    public SrHttpError(HttpUriRequest request, HttpResponse response) {
        this(request, response, "");
    }

    /**
     * A null request fills every request field with "N/A" and an empty map. Each response read
     * below is guarded, so a null or broken response yields code -1 and placeholder texts instead
     * of an exception.
     */
    public SrHttpError(HttpUriRequest request, HttpResponse response, String responsePayload) {
        if (request == null) {
            this.url = "N/A";
            this.requestMethod = "N/A";
            this.reqHeaderFields = new HashMap<>();
            this.requestProtocol = "N/A";
            this.requestPayload = "N/A";
        } else {
            this.url = extractUrl(request);
            this.requestMethod = extractRequestMethod(request);
            this.reqHeaderFields = Collections.unmodifiableMap(extractReqHeaderFields(request));
            this.requestProtocol = extractRequestProtocol(request);
            // A payload is captured only for requests that carry an entity, such as HttpPost or
            // HttpPut; others record "N/A".
            if (request instanceof HttpEntityEnclosingRequest) {
                String _requestPayload = "N/A";
                try {
                    HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) request;
                    if (entityRequest.getEntity() != null) {
                        // Multipart bodies are not read; only their content type is recorded. The
                        // match is by simple class name.
                        if (entityRequest.getEntity().getClass().getSimpleName().equals("MultipartFormEntity")) {
                            System.out.println();
                            _requestPayload = "request payload is " + entityRequest.getEntity().getContentType();
                        } else {
                            if (entityRequest.getEntity().getContent() != null) {
                                ObjectMapper om = new ObjectMapper();
                                // The entity content is read with the platform's default charset.
                                String strRequestPayload = IOUtils.toString(entityRequest.getEntity().getContent(), Charset.defaultCharset());
                                // The lookup uses the exact key "Content-Type" and only its first
                                // value. Form bodies are URL-decoded and each & becomes a line
                                // break: a=1&b=x%20y turns into the two lines a=1 and b=x y.
                                if (this.reqHeaderFields.containsKey("Content-Type")
                                        && this.reqHeaderFields.get("Content-Type").get(0).contains("x-www-form-urlencoded")) {
                                    _requestPayload = URLDecoder.decode(strRequestPayload, StandardCharsets.UTF_8.toString())
                                            .replaceAll("&", System.lineSeparator());
                                } else {
                                    // Any other body is parsed as JSON and pretty-printed. Text
                                    // that is not JSON makes readValue throw, and the catch
                                    // records the internal-error message instead of the raw body.
                                    Object json = om.readValue(strRequestPayload, Object.class);
                                    _requestPayload = om.writerWithDefaultPrettyPrinter().writeValueAsString(json);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    _requestPayload = "[internal error while getting request payload]" + e.getMessage();
                }
                this.requestPayload = storePayload(_requestPayload, "SrHttpError_request");
            } else {
                this.requestPayload = "N/A";
            }
        }

        int _responseCode;
        try {
            _responseCode = response.getStatusLine().getStatusCode();
        } catch (Exception e) {
            logger.error("Error reading responseCode from connection {}", this.url, e);
            _responseCode = -1;
        }
        this.responseCode = _responseCode;

        String _responseMessage;
        try {
            _responseMessage = "" + response.getStatusLine().getReasonPhrase();
        } catch (Exception e) {
            logger.error("Error reading responseMessage from connection {}", this.url, e);
            _responseMessage = "N/A";
        }
        this.responseMessage = _responseMessage;
        Map<String, List<String>> _headerFields;
        try {
            _headerFields = Stream.of(response.getAllHeaders())
                    .collect(
                            Collectors.groupingBy(Header::getName, Collectors.mapping(
                                            h -> h.getValue(),
                                            Collectors.toList()
                                    )
                            )
                    );

        } catch (Exception e) {
            logger.error("Error reading headerFields from connection {}", this.url, e);
            _headerFields = new HashMap<>();
        }
        this.headerFields = Collections.unmodifiableMap(_headerFields);
        String _response;

        // Unlike the HttpRequestBase constructor, a blank responsePayload makes the entity be read
        // whatever the status code is.
        if (StringUtils.isNotBlank(responsePayload))
            _response = storePayload(responsePayload, "SrHttpError_response");
        else {
            try {
                try (InputStream es = response.getEntity().getContent()) //read from the server
                {
                    if (es == null)
                        _response = "No useful errors sent by the server";
                    else
                        _response = storePayload(CharStreams.toString(new InputStreamReader(es, Charsets.UTF_8)), "SrHttpError_response");
                } catch (IOException e) {
                    logger.error("error during read of error stream", e);
                    _response = "N/A cause " + e.getMessage();
                }
            } catch (Exception e) {
                logger.error("Error reading responseCode from connection {}", this.url, e);
                _response = "N/A cause " + e.getMessage() + '.' + Throwables.getStackTraceAsString(e);
            }
        }
        this.response = _response;
    }

    /**
     * Passes a null responsePayload, so the delegate reads the connection's error stream.
     */
    public SrHttpError(HttpURLConnection conn, Map<String, List<String>> reqHeaderFields, JSONObject requestPayload) {
        this(conn, payloadToString(requestPayload), reqHeaderFields, null);
    }

    /**
     * JSONObject.toString(1) indents each nesting level by one space; a null payload gives "N/A",
     * and a failure gives its message and stack trace.
     */
    private static String payloadToString(JSONObject payload) {
        if (payload == null)
            return "N/A";
        else {
            try {
                return payload.toString(1);
            } catch (Exception e) {
                return "N/A cause exception during payload toString " + System.lineSeparator()
                        + e.getMessage() + System.lineSeparator()
                        + Throwables.getStackTraceAsString(e) + System.lineSeparator()
                        ;
            }
        }
    }


    public String getResponse() {
        return response;
    }

    public Map<String, List<String>> getHeaderFields() {
        return headerFields;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public String getUrl() {
        return url;
    }


    /**
     * Compares only the first value of a Content-Encoding header, matched in any letter case, with
     * gzip; null entries and empty value lists are skipped.
     */
    private boolean isZipped() {
        for (Map.Entry<String, List<String>> e : headerFields.entrySet()) {
            if (e != null && e.getKey() != null && e.getKey().equalsIgnoreCase("Content-Encoding")
                    && e.getValue() != null && e.getValue().size() >= 1
                    && e.getValue().get(0) != null && e.getValue().get(0).equalsIgnoreCase("gzip")) {
                return true;
            }
        }
        return false;
    }

    /**
     * With no formatter, the report has no ERROR section.
     */
    public String printAsHttpErrorMessage() {
        return printAsHttpErrorMessage(null);
    }

    /**
     * Runs the caller's formatter on the full response, reading it back from its temporary file
     * when storePayload replaced it. Returns "" when the formatter or the response is null, or
     * when formatting throws; a throw is logged as a warning.
     */
    public String printErrorMessage(FormatErrorsCustom<String> fxFormatErrors) {
        String formattedErrorMessage = "";
        if (fxFormatErrors != null && response != null) {
            try {
                String responseContent = storedPayloadReferences.contains(response)
                        ? getPayloadFromFileIfStored(response)
                        : response;
                formattedErrorMessage = fxFormatErrors.apply(responseContent);
            } catch (Exception ex) {
                logger.warn("Error formatting error message", ex);
            }
        }
        return formattedErrorMessage;
    }

    /**
     * Builds an optional ERROR section, then REQUEST with a request line and Host line, the
     * request headers as name: comma-joined values and the payload after a blank line, then
     * RESPONSE with code, message, headers and body. Example: method POST, path /api/items, query
     * page=2 and protocol HTTP/1.1 give POST /api/items?page=2 HTTP/1.1, then Host: followed by
     * the URL's host.
     */
    public String printAsHttpErrorMessage(FormatErrorsCustom<String> fxFormatErrors) {
        StringBuilder sb = new StringBuilder();
        String formattedErrorMessage = printErrorMessage(fxFormatErrors);
        if (!StringUtils.isBlank(formattedErrorMessage)) {
            sb
                    .append("-- ERROR --").append(System.lineSeparator())
                    .append(formattedErrorMessage).append(System.lineSeparator())
                    .append(System.lineSeparator())
            ;
        }
        sb.append("-- REQUEST --").append(System.lineSeparator())
                .append(requestMethod).append(" ");
        try {
            URI uri = new URIBuilder(url).build();
            sb.append(uri.getPath());
            if (StringUtils.isNotBlank(uri.getQuery())) {
                sb.append("?").append(uri.getQuery());
            }
            if (StringUtils.isNotBlank(requestProtocol))
                sb.append(" ").append(requestProtocol);
            sb.append(System.lineSeparator()).append("Host: ").append(uri.getHost());
        } catch (URISyntaxException e) {
            // If the URL cannot be parsed, the whole URL text stands in for the path, protocol and
            // Host line.
            sb.append(url);
        }
        for (Map.Entry<String, List<String>> e : reqHeaderFields.entrySet()) {
            sb
                    .append(System.lineSeparator()).append(e.getKey()).append(": ").append(Joiner.on(",").join(e.getValue()))
            ;
        }
        if (StringUtils.isNotBlank(requestPayload)) {
            sb.append(System.lineSeparator()).append(System.lineSeparator()).append(requestPayload);
        }
        sb.append(System.lineSeparator()).append(System.lineSeparator())
                .append("-- RESPONSE --").append(System.lineSeparator())
                .append("HTTP code : ").append(responseCode < 0 ? "N/A" : responseCode);
        sb.append(" - ").append(responseMessage);
        for (Map.Entry<String, List<String>> e : headerFields.entrySet()) {
            sb
                    .append(System.lineSeparator()).append(e.getKey()).append(": ").append(Joiner.on(",").join(e.getValue()))
            ;
        }
        // The response is printed as stored, so a file reference appears as its reference text,
        // not the file contents.
        sb
                .append(System.lineSeparator()).append(System.lineSeparator())
                .append(Objects.requireNonNullElse(response, "Response not available"));
        return sb.toString();
    }

    public Map<String, List<String>> getReqHeaderFields() {
        return reqHeaderFields;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    /**
     * Returns a payload unchanged when it fits; otherwise writes it to a new temporary file and
     * returns a reference string. Only bytes written to files count, so once a file is written
     * every later non-null payload also goes to a file. Example: 20,000 and then 20,000 bytes both
     * stay inline (0 + 20,000 ≤ 30,000 each time). 40,000 bytes goes to a file and sets the count
     * to 40,000, so a following 10-byte payload goes to a file too. If writing fails, the original
     * text is returned.
     */
    private String storePayload(String payload, String prefix) {
        int additionalPayloadLength = payload == null ? 0 : payload.getBytes(StandardCharsets.UTF_8).length;
        if (payload == null || additionalPayloadLength + currentPayloadLength <= MAX_PAYLOAD_LENGTH) {
            return payload;
        }
        try {
            Path file = Files.createTempFile(prefix + "_", ".txt");
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(file.toFile()))) {
                writer.write(payload);
            }
            currentPayloadLength += additionalPayloadLength;
            String reference = "[PAYLOAD_STORED_IN_FILE] " + file.toAbsolutePath();
            storedPayloadReferences.add(reference);
            return reference;
        } catch (Exception e) {
            logger.warn("Unable to store payload to temporary file", e);
            return payload;
        }
    }

    /**
     * Strips the marker prefix and reads the rest as a path with Files.readString, which decodes
     * UTF-8. Any text without the marker comes back unchanged. A read failure returns a marker
     * plus the path instead of throwing.
     */
    private static String getPayloadFromFileIfStored(String payload) {
        if (payload == null || !payload.startsWith("[PAYLOAD_STORED_IN_FILE] ")) {
            return payload;
        }
        String filePath = payload.substring("[PAYLOAD_STORED_IN_FILE] ".length());
        try {
            return Files.readString(Path.of(filePath));
        } catch (Exception e) {
            logger.warn("Unable to read payload from file: " + filePath, e);
            return "[UNABLE_TO_READ_PAYLOAD_FROM_FILE] " + filePath;
        }
    }

    /**
     * Caller-supplied formatter for the response text. It may throw any exception, and
     * printErrorMessage catches it.
     */
    @FunctionalInterface
    public static interface FormatErrorsCustom<T> {
        public String apply(T payload) throws Exception;
    }
}
