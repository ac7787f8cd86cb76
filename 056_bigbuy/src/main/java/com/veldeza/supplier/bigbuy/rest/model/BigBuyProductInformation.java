/*
 * Product information record read from JSON into private fields. It extends
 * BigBuyProductInformationLite with a URL, ISO code, SKU and description-update time; unknown
 * properties are ignored and absent fields stay null.
 */
package com.veldeza.supplier.bigbuy.rest.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.LocalDateTime;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BigBuyProductInformation extends BigBuyProductInformationLite {

    private String url;
    /**
     * Same pattern as the product timestamps: a date, a space and a 24-hour time, with no zone.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime dateUpdDescription;
    private String isoCode;
    private String sku;

    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * @return the dateUpdDescription
     */
    public LocalDateTime getDateUpdDescription() {
        return dateUpdDescription;
    }

    /**
     * @return the isoCode
     */
    public String getIsoCode() {
        return isoCode;
    }

    /**
     * @return the sku
     */
    public String getSku() {
        return sku;
    }

}
