/*
 * Catalogue of the remote API operations used, each pairing an HTTP method, a relative endpoint
 * path and the kind of OAuth token the call needs. Paths may hold placeholders such as
 * {category_tree_id} or {marketplace_id} that must be filled in before a request is sent. The
 * paths come both with and without a leading slash.
 */
package com.veldeza.marketplace.ebay.enums;

import org.springframework.http.HttpMethod;

public enum EbayApiMethodEnum {


    UploadSiteHostedPictures(HttpMethod.POST, "ws/api.dll", EbayTokenTypeEnum.authorization_code),
    /**
     * The token endpoint is what issues tokens, so it carries no token type and getTokenType
     * returns null here.
     */
    token(HttpMethod.POST, "identity/v1/oauth2/token", null),

    /**
     * The taxonomy and metadata reads use an application token, while the picture upload uses a
     * user token.
     */
    fetchItemAspects(HttpMethod.GET, "/commerce/taxonomy/v1/category_tree/{category_tree_id}/fetch_item_aspects", EbayTokenTypeEnum.client_credentials),
    getItemAspectsForCategory(HttpMethod.GET, "/commerce/taxonomy/v1/category_tree/{category_tree_id}/get_item_aspects_for_category", EbayTokenTypeEnum.client_credentials),
    getDefaultCategoryTreeId(HttpMethod.GET, "/commerce/taxonomy/v1/get_default_category_tree_id", EbayTokenTypeEnum.client_credentials),

    getRegulatoryPolicies(HttpMethod.GET, "sell/metadata/v1/marketplace/{marketplace_id}/get_regulatory_policies", EbayTokenTypeEnum.client_credentials),
    getHazardousMaterialsLabels(HttpMethod.GET, "sell/metadata/v1/marketplace/{marketplace_id}/get_hazardous_materials_labels", EbayTokenTypeEnum.client_credentials),
    getProductSafetyLabels(HttpMethod.GET, "sell/metadata/v1/marketplace/{marketplace_id}/get_product_safety_labels", EbayTokenTypeEnum.client_credentials),
    ;

    private final HttpMethod httpMethod;
    private final String endpoint;
    private final EbayTokenTypeEnum tokenType;

    EbayApiMethodEnum(HttpMethod httpMethod, String endpoint, EbayTokenTypeEnum tokenType) {
        this.httpMethod = httpMethod;
        this.endpoint = endpoint;
        this.tokenType = tokenType;
    }


    public String getEndPoint() {
        return endpoint;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public EbayTokenTypeEnum getTokenType() {
        return tokenType;
    }
}
