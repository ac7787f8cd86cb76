/*
 * Builds the external product identifier for a listing: a value inherited from SpApiListingValue
 * plus a type of "ean" or "isbn". Snake-case naming applies to the JSON names, and the static path
 * names the listing attribute this identifier belongs to.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.marketplace.MpUtils;

import lombok.Getter;
import lombok.Setter;

/**
 * Identificativo esterno del prodotto; type è "ean" oppure "isbn".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(value = PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SpApiProductId extends SpApiListingValue<String> {
    @Getter
    @Setter
    private String type;


    /**
     * Static, so Jackson never writes it as a property.
     */
    @JsonIgnore
    public static final String path = "/attributes/externally_assigned_product_identifier";

    /**
     * Prefers the ISBN: a non-empty getIsbn() result is used as is, and only when it is empty does
     * the EAN go through MpUtils.padEAN. getIsbn() must not be null, since isEmpty is called on
     * it.
     */
    public static SpApiProductId build(Product dbProduct) {
        if(!dbProduct.getIsbn().isEmpty()) {
            return buildWithISBN(dbProduct.getIsbn());
        } else {
            return buildWithEAN(MpUtils.padEAN(dbProduct.getEan()));
        }
    }

    public static SpApiProductId buildWithEAN(String ean) {
        SpApiProductId productId = new SpApiProductId();
        productId.setValue(ean);
        productId.setType("ean");
        return productId;
    }
    public static SpApiProductId buildWithISBN(String ean) {
        SpApiProductId productId = new SpApiProductId();
        productId.setValue(ean);
        productId.setType("isbn");
        return productId;
    }
}
