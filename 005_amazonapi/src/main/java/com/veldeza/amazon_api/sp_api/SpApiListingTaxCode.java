/*
 * Produces the product tax code attribute. A product with zero VAT gets a fixed no-tax code.
 * Otherwise the shop category map's tax code is used when present and non-blank, and a standard
 * code is the fallback. The result inherits value, marketplace and language fields, written in
 * snake_case.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop_category_map;
import com.veldeza.marketplace.ListingBundle;

import org.apache.commons.lang.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SpApiListingTaxCode extends SpApiListingValue<String> {
    final public static @JsonIgnore String path = "/attributes/product_tax_code";

    /**
     * The bundle's product must be non-null, since its VAT percentage is read first. The category
     * map may be null, in which case the standard code is used for non-zero VAT.
     */
    public static SpApiListingTaxCode build(final ListingBundle listingBundle) {
        final Product product = listingBundle.getProduct();
        final Shop_category_map shop_category_map = listingBundle.getShop_category_map();

        // The VAT check comes first, so a zero-VAT product gets the no-tax code even when its
        // category map carries its own tax code.
        final String taxCode = product.getVat_perc() == 0
                ? "A_GEN_NOTAX"
                : (shop_category_map != null && !StringUtils.isBlank(shop_category_map.getTax_code())
                ? shop_category_map.getTax_code()
                : "A_GEN_STANDARD");

        return SpApiListingTaxCode.build(taxCode);
    }

    public static SpApiListingTaxCode build(final String value) {
        SpApiListingTaxCode taxCode = new SpApiListingTaxCode();
        taxCode.setValue(value);
        return taxCode;
    }
}
