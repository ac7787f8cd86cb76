/*
 * Jackson-bound response body: snake_case JSON keys map straight onto fields without setters, and
 * unknown keys are skipped instead of failing the read.
 */
package com.veldeza.marketplace.shopify.rest.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ShopifyResponse {

    /**
     * Stays null when the response has no locations key.
     */
    private List<Location> locations;

    public  List<Location> getLocations(){
        return locations;
    }

}
