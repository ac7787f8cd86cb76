/*
 * Wraps a price schedule list in the shape the listing price attributes expect. Its factory builds
 * a single-entry schedule from a bare number.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SpApiListingPrice {
    @Getter @Setter private List<SpApiListingPriceSchedule> schedule;

    /**
     * Yields JSON such as {"schedule":[{"value_with_tax":12.5}]} for 12.5. The list is created
     * here, so callers can add more schedule entries without a null check.
     */
    public static SpApiListingPrice build(Double price) {
        SpApiListingPrice res = new SpApiListingPrice();
        res.setSchedule(new ArrayList<>());
        res.getSchedule().add(SpApiListingPriceSchedule.build(price));
        return res;
    }
}
