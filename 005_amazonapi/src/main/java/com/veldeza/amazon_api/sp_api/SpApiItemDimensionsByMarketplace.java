package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

/**
 * Item and package dimensions of a catalog item for one marketplace; "package" is a Java keyword,
 * so that field is named _package.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class SpApiItemDimensionsByMarketplace {

    private String marketplaceId;
    private Dimensions item;
    /**
     * The rename applies to both reading and writing, so the JSON key stays "package" while
     * Lombok's accessors are get_package and set_package.
     */
    @JsonProperty("package")
    private Dimensions _package;

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Getter
    @Setter
    public static class Dimensions {
        private Dimension height;
        private Dimension length;
        private Dimension weight;
        private Dimension width;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Getter
    @Setter
    public static class Dimension {
        private String unit;
        /**
         * Units can differ between values, so compare values only after checking the unit.
         */
        private Double value;
    }
}
