/*
 * Calls the HubSpot REST API on top of RestProvider. It builds one RestRequest per endpoint, with
 * bearer authorization and a shared set of consumers. These consumers decide success from the
 * status code, parse JSON bodies, pause on rate limiting and turn failures into HubspotException.
 * Contacts are updated in two shapes. One is a map converted into a legacy property array keyed by
 * the contact's vid, and the other is a typed CreateContactRequest sent to the v3 endpoint by
 * contact id. Finding a customer's deal chains calls: first the associated deal ids, then the
 * pipeline of each deal in turn.
 */
package com.veldeza.common;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.CharStreams;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.HubspotException;
import com.veldeza.common.hubspot.api.CreateContactRequest;
import com.veldeza.common.hubspot.api.CreateContactResponse;
import com.veldeza.common.hubspot.api.HubspotApiMethodEnum;
import com.veldeza.common.hubspot.api.HubspotRequestParameters;
import com.veldeza.common.hubspot.api.HubspotResponseError;
import com.veldeza.common.rest.RestProvider;
import com.veldeza.common.rest.RestRequest;
import com.veldeza.common.rest.RestUtils;
import com.veldeza.common.rest.exceptions.RestException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;

public class HubspotApi extends RestProvider {

    /**
     * Default of 60000, replaced by setThrottlingTO. The throttling consumer below waits a fixed
     * 10000 ms for each qualifying 429.
     */
    protected long maxThrottlingTimeout = 60000;

    protected static final String apiServer = "https://api.hubapi.com/";
    protected final String apiKey_old = "YOUR_HUBSPOT_OLD_API_KEY";
    protected final String apiKey = "YOUR_HUBSPOT_API_KEY";


    /**
     * Used as both the context and the origin of RestException, and as the context of every
     * RestRequest.
     */
    private final String context = "HubspotApi";

    //Consumers

    RestRequest.ResponseConsumer responseConsumer = (request, response) -> {

        // Any 2xx counts as success. Other codes go to the throttling and error consumers that
        // buildRequest attaches.
        int responseCode = response.getStatusLine().getStatusCode();
        return (responseCode >= 200 && responseCode <= 299);
    };

    RestRequest.SuccessConsumer<JSONObject> successConsumer = (response) -> {
        JSONObject object;
        try (InputStream is = response.getEntity().getContent()) {
            String sInput = CharStreams.toString(new java.io.InputStreamReader(is));
            JSONObject ret = null;
            try {
                // An empty body, as some update endpoints return, becomes an empty JSONObject
                // rather than a parse error.
                if (sInput.isEmpty()) {
                    ret = new JSONObject();
                } else {
                    ret = new JSONObject(sInput);
                }
            } catch (Exception e) {
                // The raw body is appended to the parser message so that a non-JSON reply, such as
                // an HTML error page, is visible in the exception.
                String msgError = e.getLocalizedMessage() + "\n" + sInput;
                throw new RestException(context, context, msgError);
            }
            object = ret;

        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
        return object;
    };

    private RestRequest.ThrottlingConsumer throttlingConsumer = (request, response) -> {
        long waitingTime = 0;
        // Only a 429 whose body or status message names the ten-second rolling policy leads to a
        // pause. A 429 for any other policy throws at once. The returned waiting time is 0 in both
        // non-throwing paths.
        if (response.getStatusLine().getStatusCode() == HttpStatus.TOO_MANY_REQUESTS.value()) {
            SrHttpError srError = new SrHttpError(request, response);

            if (checkThrottling(srError)) {
                Thread.sleep(10000);
            } else {
                throw new BaseException("HTTP_ERROR", "Hubspot.rest:\n" + srError.printAsHttpErrorMessage());
            }
        }
        return waitingTime;
    };

    /**
     * Tries three formats in order. First it maps the body onto HubspotResponseError, giving
     * "message (correlationId)". Next it reads a bare "message" field with org.json. Last, it
     * returns the raw body when even that parse fails.
     */
    SrHttpError.FormatErrorsCustom<String> fxFormatErrors = (response) -> {
        String errorMessage = "";
        try {

            try {
                HubspotResponseError error = new ObjectMapper().readValue(response, HubspotResponseError.class);
                errorMessage = error.getMessage() + " (" + error.getCorrelationId() + ")";
            } catch (Exception e) {
                JSONObject jsonResponse = new JSONObject(response);
                errorMessage = errorMessage + CommonUtils.getStringIfSet(jsonResponse, "message");
            }
        } catch (Exception ex) {
            errorMessage = response;
        }
        return errorMessage;
    };

    /**
     * Every non-2xx reply that reaches this consumer ends in a HubspotException. Only a 409
     * "contact already exists" gets the ALREADY_EXISTS code, which createOrUpdateContact relies on
     * to switch to an update. A 404 for a missing contact keeps HTTP_ERROR but carries the
     * formatted message plus the request URL.
     */
    private RestRequest.ErrorsConsumer errorsConsumer = (request, response) -> {
        SrHttpError srError = new SrHttpError(request, response);

        if (checkContactNotFound(srError)) {
            throw new HubspotException("HTTP_ERROR", HubspotException.HubspotExceptionContext.HUBSPOT_API, fxFormatErrors.apply(srError.getResponse()) + " [" + srError.getUrl() + "]");
        } else if (checkContactAlreadyExists(srError)) {
            String message = fxFormatErrors.apply(srError.getResponse());
            throw new HubspotException(HubspotException.HubspotExceptionCode.ALREADY_EXISTS, HubspotException.HubspotExceptionContext.HUBSPOT_API, message);
        } else {
            throw new HubspotException("HTTP_ERROR", HubspotException.HubspotExceptionContext.HUBSPOT_API, srError.printAsHttpErrorMessage());
        }
    };

    //Constructor
    public HubspotApi() {
        super(System.getProperty("hubspot.api.url", apiServer)); // the setting hubspot.api.url points it elsewhere
    }

    //methods
    public void setThrottlingTO(Long timeout) {
        // Callers in Hubspot check for null first, because unboxing a null Long here throws
        // NullPointerException.
        maxThrottlingTimeout = timeout;
    }

    private List<Header> buildRequestHeaders(RestRequest request) {
        List<Header> headers = new ArrayList<>();
        headers.add(new BasicHeader("Authorization", RestUtils.buildBearerAuthorization(apiKey)));
        if (request.getPayload() != null) {
            headers.add(new BasicHeader("Content-Type", "application/json"));
        }
        return headers;
    }

    /**
     * Query params that are not already a JSONObject are serialised through om and parsed back, so
     * any bean that Jackson can write is accepted. Headers are built after the payload is set, so
     * Content-Type is added only for requests with a body. The success consumer is left for each
     * caller to set.
     */
    private RestRequest buildRequest(HubspotApiMethodEnum apiMethod, JSONObject pathParams, Object queryParams, Object payload) throws Exception {
        RestRequest request = new RestRequest(context, getMethodName(1), apiMethod.getHttpMethod(), apiMethod.getEndPoint(), null);
        if (queryParams != null) {
            if (queryParams instanceof JSONObject) {
                request.setQueryParams((JSONObject) queryParams);
            } else {
                request.setQueryParams(new JSONObject(om.writeValueAsString(queryParams)));
            }
        }
        if (payload != null) {
            request.setPayload(payload);
        }
        if (pathParams != null) {
            request.setPathParams(pathParams);
        }
        List<Header> headers = buildRequestHeaders(request);
        request.setHeaders(headers);

        request.setResponseConsumer(responseConsumer);

        request.setThrottlingConsumer(throttlingConsumer);

        request.setErrorsConsumer(errorsConsumer);
        return request;
    }

    public JSONObject getProfile(String email) throws Exception {
        JSONObject pathParams = new JSONObject();
        pathParams.put("email", email);
        RestRequest request = buildRequest(HubspotApiMethodEnum.getProfile, pathParams, null, null);
        request.setSuccessConsumer(successConsumer);

        return (JSONObject) callService(request);
    }

    /**
     * Makes one pipeline request per associated deal and stops at the first deal whose pipeline is
     * "default". It returns "" when no deal matches, and callers in Hubspot treat that as an
     * error.
     */
    public String getDefaultCustomerDealId(String customer_vid) throws Exception {
        String customer_deal_id = "";
        JSONObject pathParams = new JSONObject();
        pathParams.put("customer_vid", customer_vid);
        RestRequest request = buildRequest(HubspotApiMethodEnum.getCustomerVId, pathParams, null, null);
        request.setSuccessConsumer(successConsumer);
        JSONObject response = (JSONObject) callService(request);
        JSONArray lista_deal_associati = CommonUtils.getJSONArray(response, "results");

        for (int i = 0; i < lista_deal_associati.length(); i++) {
            String nome_pipeline = getDealPipeline(lista_deal_associati.get(i).toString());
            if(nome_pipeline.equals("default")){
                customer_deal_id = lista_deal_associati.get(i).toString();
                break;
            }
        }

        return customer_deal_id;
    }

    /**
     * Entries with null values are dropped. Deals key each entry by "name" and contacts by
     * "property". A null or empty map gives an empty array, so the update is sent with no
     * properties.
     */
    public JSONArray buildProperties(Map<String, Object> mapProperties, boolean deal) {

        JSONArray properties = new JSONArray();

        if (mapProperties != null && mapProperties.size() > 0) {
            for (Map.Entry<String, Object> entry : mapProperties.entrySet()) {
                Object value = entry.getValue();
                if (value != null) {
                    JSONObject property = new JSONObject();
                    if (deal) {
                        property.put("name", entry.getKey());
                    } else {
                        property.put("property", entry.getKey());
                    }
                    // Dates become epoch milliseconds at UTC midnight through getHubspotDate.
                    // Every other value is passed to JSONObject as it is.
                    if (value instanceof java.util.Date) {
                        property.put("value", getHubspotDate((java.util.Date) value));
                    } else {
                        property.put("value", entry.getValue());
                    }
                    properties.put(property);
                }
            }

        }
        return properties;
    }

    /**
     * Uses its own success consumer, so the body is mapped with om onto CreateContactResponse
     * instead of a JSONObject. A conflict reaches the caller as the ALREADY_EXISTS
     * HubspotException raised by errorsConsumer.
     */
    public CreateContactResponse createContact(CreateContactRequest payload) throws Exception {

        RestRequest.SuccessConsumer<CreateContactResponse> successConsumer = (response) -> {

            CreateContactResponse res = null;
            try (InputStream is = response.getEntity().getContent()) {
                String resultAsString = CharStreams.toString(new java.io.InputStreamReader(is));
                res = om.readValue(resultAsString, CreateContactResponse.class);
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
            return res;
        };

        RestRequest request = buildRequest(HubspotApiMethodEnum.createContact, null, null, payload);
        request.setSuccessConsumer(successConsumer);

        return (CreateContactResponse) callService(request);

    }

    /**
     * Sends the typed payload to the v3 update endpoint, keyed by the contact id taken from params
     * rather than by the vid used by the map-based overload.
     */
    public CreateContactResponse updateContact(HubspotRequestParameters params, CreateContactRequest payload) throws Exception {

        RestRequest.SuccessConsumer<CreateContactResponse> successConsumer = (response) -> {

            CreateContactResponse res = null;
            try (InputStream is = response.getEntity().getContent()) {
                String resultAsString = CharStreams.toString(new java.io.InputStreamReader(is));
                res = om.readValue(resultAsString, CreateContactResponse.class);
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
            return res;
        };

        JSONObject pathParams = new JSONObject();
        pathParams.put("contactId", params.getId());

        RestRequest request = buildRequest(HubspotApiMethodEnum.updateContact_v3, pathParams, null, payload);
        request.setSuccessConsumer(successConsumer);

        return (CreateContactResponse) callService(request);

    }

    /**
     * No success consumer is set, so the response body is not read. Failure is reported only
     * through the errors consumer.
     */
    public void updateContact(String customer_vid, Map<String, Object> mapProperties) throws Exception {

        JSONArray properties = buildProperties(mapProperties, false);

        JSONObject payload = new JSONObject();

        payload.put("properties", properties);

        JSONObject pathParams = new JSONObject();
        pathParams.put("customer_vid", customer_vid);
        RestRequest request = buildRequest(HubspotApiMethodEnum.updateContact, pathParams, null, payload);
        callService(request);

    }

    public void updateDeal(String customer_deal_id, Map<String, Object> mapProperties) throws Exception {
        JSONObject pathParams = new JSONObject();

        pathParams.put("customer_deal_id", customer_deal_id);

        JSONArray properties = buildProperties(mapProperties, true);

        JSONObject payload = new JSONObject();
        payload.put("properties", properties);

        RestRequest request = buildRequest(HubspotApiMethodEnum.updateDeal, pathParams, null, payload);
        callService(request);

    }

    public void updateProperties(String email, Map<String, Object> properties) throws Exception {
        JSONObject response = getProfile(email);
        String customer_vid = CommonUtils.getStringIfSet(response, "vid");
        updateContact(customer_vid, properties);
    }

    /**
     * Any failure, whether from the request, a missing field or an error response, gives "".
     * getDefaultCustomerDealId then treats that deal as simply not being in the default pipeline.
     */
    public String getDealPipeline(String deal_vid) {
        String ret = "";
        try {
            JSONObject pathParams = new JSONObject();
            pathParams.put("deal_vid", deal_vid);
            RestRequest request = buildRequest(HubspotApiMethodEnum.getDealPipeline, pathParams, null, null);
            request.setSuccessConsumer(successConsumer);

            JSONObject response = (JSONObject) callService(request);

            ret = response.getJSONObject("properties").getJSONObject("pipeline").getString("value");
        } catch (Exception ex) {
            ret = "";
        }
        return ret;
    }

    /**
     * Truncates to local midnight, then reads that local wall-clock time as if it were UTC. For
     * example, 15:30 local time on any day becomes the millisecond value of 00:00 UTC on the same
     * calendar day, whatever the JVM's time-zone offset.
     */
    protected long getHubspotDate(Date date) {
        Date dateMidnight = DateUtils.truncate(date, Calendar.DAY_OF_MONTH);
        TimeZone tz = TimeZone.getDefault();
        LocalDateTime ldt = LocalDateTime.ofInstant(dateMidnight.toInstant(), tz.toZoneId());
        ZonedDateTime zdt = ldt.atZone(ZoneId.of("UTC"));
        return zdt.toInstant().toEpochMilli();
    }

    private boolean checkContactNotFound(SrHttpError srError) {
        // Quotes are stripped before matching, so both the quoted and the unquoted forms of the
        // phrase match. The match ignores case through the lowercasing.
        if (srError.getResponseCode() == HttpStatus.NOT_FOUND.value() && srError.getResponse().toLowerCase().replaceAll("\"", "").contains("contact does not exist")) {
            return true;
        }
        return false;
    }

    private boolean checkContactAlreadyExists(SrHttpError srError) {
        if (srError.getResponseCode() == HttpStatus.CONFLICT.value() && srError.getResponse().toLowerCase().replaceAll("\"", "").contains("contact already exists")) {
            return true;
        }
        return false;
    }

    private boolean checkThrottling(SrHttpError srError) {
        // The policy name may appear either in the body or in the status message. Both are checked
        // after lowercasing and removing quotes, so a body containing
        // "policyName":"TEN_SECONDLY_ROLLING" matches.
        if (srError.getResponseCode() == HttpStatus.TOO_MANY_REQUESTS.value() &&
                (srError.getResponse().toLowerCase().replaceAll("\"", "").contains("policyname:ten_secondly_rolling") ||
                        srError.getResponseMessage().toLowerCase().replaceAll("\"", "").contains("policyname:ten_secondly_rolling"))) {
            return true;
        }
        return false;
    }
}
