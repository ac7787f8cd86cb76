/*
 * Holds the JSON reply of a HubSpot contact create or update call as a plain bean that Jackson
 * fills through its setters. Keys with no matching property are skipped rather than failing the
 * read.
 */
package com.veldeza.common.hubspot.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * Reply of the HubSpot v3 contact create and update calls.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateContactResponse {

    /**
     * Kept as a String, so it can be passed on as the id of HubspotRequestParameters with no
     * conversion.
     */
    private String id;

    private HubspotContactProperties properties;

    private Date createdAt;

    private Date updatedAt;

    /**
     * Boxed, so it stays null when the reply has no archived key.
     */
    private Boolean archived;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public HubspotContactProperties getProperties() {
        return properties;
    }

    public void setProperties(HubspotContactProperties properties) {
        this.properties = properties;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Boolean getArchived() {
        return archived;
    }

    public void setArchived(Boolean archived) {
        this.archived = archived;
    }
}
