/*
 * Base product record read from JSON, implementing BigBuyCommonInfo and extended by BigBuyProduct.
 * Jackson writes each JSON property into the private field of the same name, so renaming a field
 * changes which property it reads. Absent ints and flags stay 0 or false; absent decimals, strings
 * and dates stay null.
 */
package com.veldeza.supplier.bigbuy.rest.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Optional;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BigBuyProductLite implements BigBuyCommonInfo {
    private int manufacturer;
    private int id;
    private String sku;
    private String ean13;
    /**
     * Measures and prices are BigDecimal, so a value such as 12.99 keeps its exact decimal digits
     * instead of a binary floating-point approximation.
     */
    private BigDecimal weight;
    private BigDecimal height;
    private BigDecimal width;
    private BigDecimal depth;
    private BigDecimal wholesalePrice;
    private BigDecimal retailPrice;
    private boolean active;
    /**
     * images, attributes and tags are read as true/false flags, not as lists.
     */
    private boolean images;
    private boolean attributes;
    private boolean tags;
    /**
     * category holds a single int, while categories below is only a boolean flag; the two are read
     * independently.
     */
    private int category;
    private boolean categories;
    private String video;
    private int taxRate;
    private BigDecimal inShopsPrice;
    /**
     * Both timestamps use a date, a space and a 24-hour time with no zone; text in any other shape
     * fails parsing.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime dateUpd;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime dateAdd;

    /**
     * @return the manufacturer
     */
    public int getManufacturer() {
        return manufacturer;
    }

    /**
     * @return the id
     */
    @Override
    public int getId() {
        return id;
    }

    /**
     * @return the sku
     */
    @Override
    public String getSku() {
        return sku;
    }

    /**
     * @return the ean13
     */
    @Override
    public String getEan13() {
        return ean13;
    }

    /**
     * @return the weight
     */
    public BigDecimal getWeight() {
        return weight;
    }

    /**
     * @return the height
     */
    @Override
    public BigDecimal getHeight() {
        return height;
    }

    /**
     * @return the width
     */
    @Override
    public BigDecimal getWidth() {
        return width;
    }

    /**
     * @return the depth
     */
    @Override
    public BigDecimal getDepth() {
        return depth;
    }

    /**
     * @return the category
     */
    public int getCategory() {
        return category;
    }

    /**
     * @return the categories
     */
    public boolean isCategories() {
        return categories;
    }

    /**
     * @return the wholesalePrice
     */
    @Override
    public BigDecimal getWholesalePrice() {
        return wholesalePrice;
    }

    /**
     * @return the retailPrice
     */
    @Override
    public BigDecimal getRetailPrice() {
        return retailPrice;
    }

    /**
     * @return the active
     */
    public boolean isActive() {
        return active;
    }

    /**
     * @return the images
     */
    public boolean isImages() {
        return images;
    }

    /**
     * @return the attributes
     */
    public boolean isAttributes() {
        return attributes;
    }

    /**
     * @return the tags
     */
    public boolean isTags() {
        return tags;
    }

    /**
     * @return the taxRate
     */
    public int getTaxRate() {
        return taxRate;
    }

    /**
     * @return the inShopsPrice
     */
    @Override
    public BigDecimal getInShopsPrice() {
        return inShopsPrice;
    }

    /**
     * @return the video
     */
    public Optional<String> getVideo() {
        return Optional.ofNullable(video);
    }

    /**
     * @return the dateAdd
     */
    public LocalDateTime getDateAdd() {
        return dateAdd;
    }

    /**
     * @return the dateUpd
     */
    public LocalDateTime getDateUpd() {
        return dateUpd;
    }

}
