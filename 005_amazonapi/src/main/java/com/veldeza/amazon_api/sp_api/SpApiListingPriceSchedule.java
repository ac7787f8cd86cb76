/*
 * Holds one dated price entry, written in snake_case as value_with_tax, start_at and end_at. Dates
 * are written as plain yyyy-MM-dd strings.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SpApiListingPriceSchedule {
    @Getter @Setter private Double valueWithTax;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    @Getter
    @Setter
    private Date startAt;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    @Getter
    @Setter
    private Date endAt;

    /**
     * Only the amount is set. Both dates stay null, so NON_NULL keeps start_at and end_at out of
     * the JSON and the entry has no date bounds.
     */
    public static SpApiListingPriceSchedule build(Double price) {
        SpApiListingPriceSchedule res = new SpApiListingPriceSchedule();
        res.setValueWithTax(price);
        return res;
    }
}
