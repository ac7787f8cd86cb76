package com.veldeza.common.hubspot.api;

/**
 * Path parameters of a HubSpot v3 call; id is the contact id.
 */
public class HubspotRequestParameters {

    /**
     * Text, matching the id read back in CreateContactResponse.
     */
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
