/*
 * Top-level entry of a pricing result: a status string, the SKU and ASIN of the entry, and the
 * SpApiProduct whose offers hold the prices. Properties not mapped here are ignored on read, and
 * nulls are dropped on write.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SpApiPrice {
    /**
     * status is lower case in JSON, unlike the PascalCase keys beside it.
     */
    @JsonProperty("status")
    private String status;
    @JsonProperty("SellerSKU")
    private String sellerSKU;
    @JsonProperty("ASIN")
    private String ASIN;
    @JsonProperty("Product")
    private SpApiProduct product;

    public SpApiPrice() {}

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSellerSKU() {
        return sellerSKU;
    }

    public void setSellerSKU(String sellerSKU) {
        this.sellerSKU = sellerSKU;
    }

    public String getASIN() {
        return ASIN;
    }

    public void setASIN(String ASIN) {
        this.ASIN = ASIN;
    }

    public SpApiProduct getProduct() {
        return product;
    }

    public void setProduct(SpApiProduct product) {
        this.product = product;
    }
}
