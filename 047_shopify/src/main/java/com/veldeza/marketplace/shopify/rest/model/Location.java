/*
 * Reads a Shopify location for Jackson: private fields are filled through ANY visibility,
 * created_at maps to createdAt through the snake_case strategy, and other keys such as name are
 * ignored.
 */
package com.veldeza.marketplace.shopify.rest.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Date;

/**
 * A Shopify inventory location, as listed by the locations endpoint.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class Location {

    private Long id;
    /**
     * Boolean and Long stay null when the JSON leaves them out.
     */
    private Boolean active;
    private Date createdAt;

    public Long getId() {
        return id;
    }

    public Boolean getActive() {
        return active;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

}
