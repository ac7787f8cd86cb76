/*
 * Product record whose JSON property names are the CSV header texts from ApiProductCsvColumn. It
 * holds target markets, identifiers, category, stock quantity, an image list, a name and
 * description per language, and an EU Data Act value. ApiProductCsvExporter reads its getters to
 * fill CSV cells, and the two region lookups pick the localized name or description for a
 * RegionEnum.
 */
package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.veldeza.marketplace.metro.enums.RegionEnum;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The explicit JsonProperty names on the fields take precedence over the snake-case naming
 * strategy, so keys are the column texts such as "Product name IT", not product_name_it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class ApiProduct {

    /**
     * Target markets are kept as a list; the exporter joins them with a pipe into a single cell.
     */
    @Getter
    @Setter
    @JsonProperty(ApiProductCsvColumn.marketplaces)
    private List<String> marketplaces;

    //PRODUCT IDS

    @Getter
    @Setter
    @JsonProperty(ApiProductCsvColumn.gtin)
    private String gtin;

    @Getter
    @Setter
    @JsonProperty(ApiProductCsvColumn.mpn)
    private String mpn;

    @Getter
    @Setter
    @JsonProperty(ApiProductCsvColumn.brand)
    private String brand;

    //MAIN INFO

    @Getter
    @Setter
    @JsonProperty(ApiProductCsvColumn.productCategory)
    private String productCategory;

    /**
     * A boxed Long lets a missing quantity stay null, so it exports as an empty cell rather than
     * zero.
     */
    @Getter
    @Setter
    @JsonProperty(ApiProductCsvColumn.quantity)
    private Long quantity;

    //IMAGES

    @Getter
    @Setter
    @JsonProperty(ApiProductCsvColumn.image)
    private List<String> images;

    //LOCALIZED FIELDS

    @Getter
    @Setter
    @JsonProperty(ApiProductCsvColumn.productNameIt)
    private String productNameIt;

    @Getter
    @Setter
    @JsonProperty(ApiProductCsvColumn.descriptionIt)
    private String descriptionIt;

    @Getter
    @Setter
    @JsonProperty(ApiProductCsvColumn.productNameDe)
    private String productNameDe;

    @Getter
    @Setter
    @JsonProperty(ApiProductCsvColumn.descriptionDe)
    private String descriptionDe;

    @Getter
    @Setter
    @JsonProperty(ApiProductCsvColumn.productNameEs)
    private String productNameEs;

    @Getter
    @Setter
    @JsonProperty(ApiProductCsvColumn.descriptionEs)
    private String descriptionEs;

    @Getter
    @Setter
    @JsonProperty(ApiProductCsvColumn.productNameFr)
    private String productNameFr;

    @Getter
    @Setter
    @JsonProperty(ApiProductCsvColumn.descriptionFr)
    private String descriptionFr;

    @Getter
    @Setter
    @JsonProperty(ApiProductCsvColumn.productNameNl)
    private String productNameNl;

    @Getter
    @Setter
    @JsonProperty(ApiProductCsvColumn.descriptionNl)
    private String descriptionNl;

    @Getter
    @Setter
    @JsonProperty(ApiProductCsvColumn.productNamePt)
    private String productNamePt;

    @Getter
    @Setter
    @JsonProperty(ApiProductCsvColumn.descriptionPt)
    private String descriptionPt;


    //EU Data Act value
    @Getter
    @Setter
    @JsonProperty(ApiProductCsvColumn.dataAct)
    private String dataAct;


    /**
     * Maps a main region to its localized name field, e.g. DE_MAIN returns productNameDe; any
     * other region yields an empty string, while a field that was never set returns null. A null
     * region makes the switch throw NullPointerException.
     */
    @JsonIgnore
    public String getProductName(RegionEnum r){
        return switch (r){
            case IT_MAIN -> productNameIt;
            case ES_MAIN -> productNameEs;
            case DE_MAIN -> productNameDe;
            case FR_MAIN -> productNameFr;
            case NL_MAIN -> productNameNl;
            case PT_MAIN -> productNamePt;
            default -> "";
        };
    }

    /**
     * Uses the same region mapping as getProductName, but over the description fields; JsonIgnore
     * keeps both lookups out of the JSON mapping.
     */
    @JsonIgnore
    public String getDescription(RegionEnum r){
        return switch (r){
            case IT_MAIN -> descriptionIt;
            case ES_MAIN -> descriptionEs;
            case DE_MAIN -> descriptionDe;
            case FR_MAIN -> descriptionFr;
            case NL_MAIN -> descriptionNl;
            case PT_MAIN -> descriptionPt;
            default -> "";
        };
    }

}
