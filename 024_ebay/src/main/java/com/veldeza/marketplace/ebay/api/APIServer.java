/*
 * Calls eBay REST and Trading endpoints, picking for each call the token its EbayApiMethodEnum
 * entry asks for. REST calls go through buildRequest, which sets a bearer header, and then through
 * call, which parses the body as a JSON object. The picture upload builds its own XML request and
 * headers. Application tokens are fetched once and reused from the shared applicationToken fields
 * until shortly before expiry, while seller calls take the token stored in the credential bundle.
 * Failures surface as RestException.
 */
package com.veldeza.marketplace.ebay.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.common.rest.RestProvider;
import com.veldeza.common.rest.RestRequest;
import com.veldeza.common.rest.RestUtils;
import com.veldeza.common.rest.exceptions.RestException;
import com.veldeza.marketplace.MpUtils;
import com.veldeza.marketplace.ebay.enums.EbayApiMethodEnum;
import com.veldeza.marketplace.ebay.enums.EbayTokenTypeEnum;
import com.veldeza.marketplace.ebay.xml.EbayAPICredentials;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

/**
 * REST client for the eBay APIs listed in EbayApiMethodEnum: taxonomy and metadata calls with an
 * application token, picture upload with the seller's token.
 */
public class APIServer extends RestProvider {

    /**
     * Service label passed to every RestRequest and RestException.
     */
    private final String context = "Ebay api";
    private final EbayAPICredentials apiCredentials;

    /**
     * Cached client-credentials token. An expiry of 0 makes the first request fetch one, and both
     * fields change together under the lock of getApplicationToken.
     */
    private String applicationToken;
    private long applicationTokenExpiry = 0L;

    public APIServer(EbayAPICredentials apiCredentials) {
        // The base address of every endpoint comes from the credentials.
        super(apiCredentials.getApiServer());
        this.apiCredentials = apiCredentials;
    }

    /**
     * Regulatory attributes eBay asks for in one category.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class RegulatoryPolicy {
        private String categoryId;
        private String categoryTreeId;
        /**
         * Kept as raw JSON, so any attribute structure eBay returns is read without a matching
         * type.
         */
        private JsonNode regulatoryAttributes;

        public String getCategoryId() {
            return categoryId;
        }

        public void setCategoryId(String categoryId) {
            this.categoryId = categoryId;
        }

        public String getCategoryTreeId() {
            return categoryTreeId;
        }

        public void setCategoryTreeId(String categoryTreeId) {
            this.categoryTreeId = categoryTreeId;
        }

        public JsonNode getRegulatoryAttributes() {
            return regulatoryAttributes;
        }

        public void setRegulatoryAttributes(JsonNode regulatoryAttributes) {
            this.regulatoryAttributes = regulatoryAttributes;
        }
    }

    /**
     * Sends marketplace_id as a query value and returns the categoryTreeId of the reply. getString
     * throws when the reply lacks it.
     */
    public String getDefaultCategoryTreeId(RequestParameters params) {
        RestRequest request = buildRequest(EbayApiMethodEnum.getDefaultCategoryTreeId)
                .withQueryParam("marketplace_id", params.getMarketplaceId());
        return call(request).getString("categoryTreeId");
    }

    public List<EbayAspect> getItemAspectsForCategory(RequestParameters params) {
        RestRequest request = buildRequest(EbayApiMethodEnum.getItemAspectsForCategory)
                .withPathParam("category_tree_id", params.getCategoryTreeId())
                .withQueryParam("category_id", params.getCategoryId());
        try {
            // Re-serializes the reply and maps it to EbayAspectsResponse. Any mapping failure is
            // rethrown as a RestException naming the category.
            return om.readValue(call(request).toString(), EbayAspectsResponse.class).getAspects();
        } catch (Exception e) {
            throw new RestException(context, "getItemAspectsForCategory", "unable to read the aspects of category " + params.getCategoryId(), e);
        }
    }

    public List<RegulatoryPolicy> getRegulatoryPolicies(String marketplaceId) {
        RestRequest request = buildRequest(EbayApiMethodEnum.getRegulatoryPolicies)
                .withPathParam("marketplace_id", marketplaceId);
        // A reply without regulatoryPolicies yields an empty list rather than an error.
        JSONArray policies = call(request).optJSONArray("regulatoryPolicies");
        List<RegulatoryPolicy> ret = new ArrayList<>();
        if (policies == null) return ret;
        // Policies are mapped one by one, and the first one that cannot be read aborts the whole
        // call.
        try {
            for (int i = 0; i < policies.length(); i++) {
                ret.add(om.readValue(policies.getJSONObject(i).toString(), RegulatoryPolicy.class));
            }
        } catch (Exception e) {
            throw new RestException(context, "getRegulatoryPolicies", "unable to read the regulatory policies of " + marketplaceId, e);
        }
        return ret;
    }

    /**
     * The labels (signal words, statements, pictograms) as the JSON text eBay returns.
     */
    public String getHazardousMaterialsLabels(String marketplaceId) {
        RestRequest request = buildRequest(EbayApiMethodEnum.getHazardousMaterialsLabels)
                .withPathParam("marketplace_id", marketplaceId);
        // The reply is returned as text, with no parsing beyond the JSON object that call builds.
        return call(request).toString();
    }

    /**
     * The ids a listing can send: pictogram ids first, then statement ids.
     */
    public List<String> getProductSafetyLabels(String marketplaceId) {
        RestRequest request = buildRequest(EbayApiMethodEnum.getProductSafetyLabels)
                .withPathParam("marketplace_id", marketplaceId);
        JSONObject response = call(request);
        List<String> ret = new ArrayList<>();
        JSONArray pictograms = MpUtils.getJSONArray(response, "pictograms");
        for (int i = 0; i < pictograms.length(); i++) {
            // toString turns each id into text whether eBay sends it as a number or a string.
            ret.add(pictograms.getJSONObject(i).get("pictogramId").toString());
        }
        JSONArray statements = MpUtils.getJSONArray(response, "statements");
        for (int i = 0; i < statements.length(); i++) {
            ret.add(statements.getJSONObject(i).get("statementId").toString());
        }
        return ret;
    }

    /**
     * Copies the picture at pictureUrl to eBay Picture Services and returns its eBay address.
     * A refused upload throws a RestException.
     */
    public String uploadSiteHostedPictures(String pictureName, String pictureUrl) {
        EbayApiMethodEnum method = EbayApiMethodEnum.UploadSiteHostedPictures;
        // Trading API call in XML. Every inserted value passes through XML.escape, so characters
        // such as & or < in the token, name or URL cannot break the document.
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<" + method.name() + "Request xmlns=\"urn:ebay:apis:eBLBaseComponents\">"
                + "<RequesterCredentials><eBayAuthToken>" + XML.escape(getToken(method.getTokenType())) + "</eBayAuthToken></RequesterCredentials>"
                + "<ErrorLanguage>en_US</ErrorLanguage><WarningLevel>High</WarningLevel>"
                + "<PictureName>" + XML.escape(pictureName) + "</PictureName>"
                + "<ExternalPictureURL>" + XML.escape(pictureUrl) + "</ExternalPictureURL>"
                + "</" + method.name() + "Request>";
        RestRequest request = new RestRequest(context, method.name(), method.getHttpMethod(), method.getEndPoint(), null);
        // Trading calls are identified by headers rather than a bearer token: call name, site id,
        // compatibility level, and the app, developer and certificate ids.
        List<Header> headers = new ArrayList<>();
        headers.add(new BasicHeader("Content-Type", "text/xml; charset=utf-8"));
        headers.add(new BasicHeader("X-EBAY-API-CALL-NAME", method.name()));
        headers.add(new BasicHeader("X-EBAY-API-SITEID", apiCredentials.getEbayCodes().getSiteId()));
        headers.add(new BasicHeader("X-EBAY-API-COMPATIBILITY-LEVEL", apiCredentials.getApiVersion()));
        headers.add(new BasicHeader("X-EBAY-API-APP-NAME", apiCredentials.getCredentialBundle().credential.getMarketplace_app_id()));
        headers.add(new BasicHeader("X-EBAY-API-DEV-NAME", apiCredentials.getDeveloperId()));
        headers.add(new BasicHeader("X-EBAY-API-CERT-NAME", apiCredentials.getCertificateId()));
        request.setHeaders(headers);
        request.setPayload(new StringEntity(xml, ContentType.create("text/xml", StandardCharsets.UTF_8)));
        request.setSuccessConsumer(this::readBody);

        // The XML reply becomes JSON, and its UploadSiteHostedPicturesResponse root element is
        // read.
        JSONObject response = XML.toJSONObject(callText(request)).getJSONObject(method.name() + "Response");
        // Only an Ack of Failure throws. Success or Warning go on to read the picture address.
        if ("Failure".equals(response.optString("Ack"))) {
            String errorMsg = "";
            JSONArray errors = MpUtils.getJSONArray(response.get("Errors"));
            for (int j = 0; j < errors.length(); j++) {
                JSONObject error = errors.getJSONObject(j);
                // Each error adds a line of the form - code: short message - long message.
                errorMsg += "- " + error.get("ErrorCode").toString() + ": " + error.optString("ShortMessage") + " - " + error.optString("LongMessage") + "\n";
            }
            throw new RestException(context, method.name(), method.name() + " error(s): " + errorMsg);
        }
        // FullURL of SiteHostedPictureDetails is the address of the eBay-hosted copy.
        return response.getJSONObject("SiteHostedPictureDetails").getString("FullURL");
    }

    // A JSON request to a REST method, authorized with the token its method needs.
    private RestRequest buildRequest(EbayApiMethodEnum method) {
        // Accept is JSON, and the success consumer returns the body as text. Callers add the path
        // and query parameters.
        RestRequest request = new RestRequest(context, method.name(), method.getHttpMethod(), method.getEndPoint(), null);
        List<Header> headers = new ArrayList<>();
        headers.add(new BasicHeader("Accept", "application/json"));
        headers.add(new BasicHeader("Authorization", RestUtils.buildBearerAuthorization(getToken(method.getTokenType()))));
        request.setHeaders(headers);
        request.setSuccessConsumer(this::readBody);
        return request;
    }

    /**
     * client_credentials methods use the cached application token. Every other token type uses the
     * seller token of the credential bundle.
     */
    private String getToken(EbayTokenTypeEnum tokenType) {
        if (tokenType == EbayTokenTypeEnum.client_credentials)
            return getApplicationToken();
        return apiCredentials.getCredentialBundle().credential.getToken();
    }

    /**
     * Application token of the client credentials grant, kept until a minute before it expires.
     */
    private synchronized String getApplicationToken() {
        // The cached token is reused while the clock is before the stored expiry. synchronized
        // keeps concurrent callers from fetching at the same time.
        if (applicationToken != null && System.currentTimeMillis() < applicationTokenExpiry)
            return applicationToken;
        EbayApiMethodEnum method = EbayApiMethodEnum.token;
        RestRequest request = new RestRequest(context, method.name(), method.getHttpMethod(), method.getEndPoint(), null);
        List<Header> headers = new ArrayList<>();
        headers.add(new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));
        // Basic authorization uses the app id and the certificate id as user and password.
        headers.add(new BasicHeader("Authorization", RestUtils.buildBasicAuthorization(
                apiCredentials.getCredentialBundle().credential.getMarketplace_app_id(), apiCredentials.getCertificateId())));
        request.setHeaders(headers);
        // Form body with grant_type client_credentials and the URL-encoded api_scope.
        request.setPayload(new StringEntity("grant_type=client_credentials&scope="
                + URLEncoder.encode("https://api.ebay.com/oauth/api_scope", StandardCharsets.UTF_8), ContentType.APPLICATION_FORM_URLENCODED));
        request.setSuccessConsumer(this::readBody);
        JSONObject response = new JSONObject(callText(request));
        applicationToken = response.getString("access_token");
        // expires_in is in seconds and defaults to 7200 when absent. 60 s are taken off, so 7200
        // allows reuse for 7140 s. An expires_in of 60 or less leaves the token already expired,
        // so each call fetches a new one.
        applicationTokenExpiry = System.currentTimeMillis() + (response.optLong("expires_in", 7200) - 60) * 1000L;
        return applicationToken;
    }

    private String readBody(HttpResponse response) throws Exception {
        // A reply without an entity reads as an empty string.
        return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
    }

    private JSONObject call(RestRequest request) {
        // The body must be a JSON object. An empty or array body makes the JSONObject constructor
        // throw.
        return new JSONObject(callText(request));
    }

    private String callText(RestRequest request) {
        try {
            return callService(request);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RestException(context, request.getName(), request.getEndPointTranslated() + " request failed", e);
        }
    }
}
