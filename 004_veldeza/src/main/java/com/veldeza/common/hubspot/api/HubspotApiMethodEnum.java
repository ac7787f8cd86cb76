/*
 * Pairs each HubSpot API operation with its HTTP method and a relative endpoint template. The
 * brace placeholders, such as {email} or {customer_vid}, still need values before a request is
 * made.
 */
package com.veldeza.common.hubspot.api;

import org.springframework.http.HttpMethod;

public enum  HubspotApiMethodEnum {

    getProfile(HttpMethod.GET, "contacts/v1/contact/email/{email}/profile"),
    getCustomerVId(HttpMethod.GET, "crm-associations/v1/associations/{customer_vid}/HUBSPOT_DEFINED/4"),
    updateContact(HttpMethod.POST, "contacts/v1/contact/vid/{customer_vid}/profile"),
    updateDeal(HttpMethod.PUT, "deals/v1/deal/{customer_deal_id}"),
    getDealPipeline(HttpMethod.GET, "deals/v1/deal/{deal_vid}"),
    /**
     * This is the only template without a placeholder. updateContact and updateContact_v3 reach
     * different API versions with different methods, POST and PATCH.
     */
    createContact(HttpMethod.POST, "crm/v3/objects/contacts"),
    updateContact_v3(HttpMethod.PATCH, "crm/v3/objects/contacts/{contactId}");

    private final HttpMethod httpMethod;
    private final String endpoint;

    HubspotApiMethodEnum(HttpMethod httpMethod, String endpoint) {
        this.httpMethod=httpMethod;
        this.endpoint=endpoint;
    }

    public String getEndPoint(){
        return endpoint;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }
}
