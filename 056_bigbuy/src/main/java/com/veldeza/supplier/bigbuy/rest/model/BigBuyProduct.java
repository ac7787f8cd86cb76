/*
 * Full product record read from JSON. It adds to the lite fields the times at which the
 * description, images, stock, properties and categories were last updated, plus a tax id. Jackson
 * fills the private fields directly. The five timestamps parse from text using the pattern on each
 * field, and reading LocalDateTime needs a mapper with JavaTimeModule registered.
 */
package com.veldeza.supplier.bigbuy.rest.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.LocalDateTime;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BigBuyProduct extends BigBuyProductLite {
    /**
     * The pattern expects a date and a 24-hour time separated by a space, with no zone or
     * fraction. Text in any other shape makes parsing fail, while an absent field leaves null.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime dateUpdDescription;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime dateUpdImages;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime dateUpdStock;
    /**
     * Stays 0 when the JSON has no taxId.
     */
    private long taxId;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime dateUpdProperties;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime dateUpdCategories;

    /**
     * @return the dateUpdDescription
     */
    public LocalDateTime getDateUpdDescription() {
        return dateUpdDescription;
    }

    /**
     * @return the dateUpdImages
     */
    public LocalDateTime getDateUpdImages() {
        return dateUpdImages;
    }

    /**
     * @return the dateUpdStock
     */
    public LocalDateTime getDateUpdStock() {
        return dateUpdStock;
    }

    /**
     * @return the taxId
     */
    public long getTaxId() {
        return taxId;
    }

    /**
     * @return the dateUpdCategories
     */
    public LocalDateTime getDateUpdCategories() {
        return dateUpdCategories;
    }

    /**
     * @return the dateUpdProperties
     */
    public LocalDateTime getDateUpdProperties() {
        return dateUpdProperties;
    }
}
