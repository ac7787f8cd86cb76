/*
 * Jackson-bound set of rules attached to one aspect: where it applies, its data type, whether it
 * is free text or a fixed selection, whether it is required, and limits on length and format.
 * Every field is a boxed or reference type, so a property missing from the JSON stays null and is
 * then dropped on write by NON_NULL. Unknown properties are ignored, but the enum fields are
 * matched by constant name, so under Jackson's default settings a value that is not one of their
 * constants fails deserialization.
 */
package com.veldeza.marketplace.ebay.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.marketplace.ebay.enums.EbayAspectApplicableToEnum;
import com.veldeza.marketplace.ebay.enums.EbayAspectDataTypeEnum;
import com.veldeza.marketplace.ebay.enums.EbayAspectModeEnum;
import com.veldeza.marketplace.ebay.enums.EbayAspectUsageEnum;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EbayAspectConstraint {
    /**
     * A list, because one aspect can apply to both ITEM and PRODUCT at once.
     */
    private List<EbayAspectApplicableToEnum> aspectApplicableTo;
    private EbayAspectDataTypeEnum aspectDataType;
    private Boolean aspectEnabledForVariations;
    private String aspectFormat;
    /**
     * Null when no limit is sent; unboxing it to int without a check throws NullPointerException.
     */
    private Integer aspectMaxLength;
    private EbayAspectModeEnum aspectMode;
    /**
     * Boolean rather than boolean so that "not sent" (null) stays distinct from false; test it
     * with Boolean.TRUE.equals(...) rather than unboxing.
     */
    private Boolean aspectRequired;
    private EbayAspectUsageEnum aspectUsage;
    /**
     * Kept as raw text rather than an enum, so any value the service sends is accepted as is.
     */
    private String itemToAspectCardinality;


    public List<EbayAspectApplicableToEnum> getAspectApplicableTo() {
        return aspectApplicableTo;
    }

    public void setAspectApplicableTo(List<EbayAspectApplicableToEnum> aspectApplicableTo) {
        this.aspectApplicableTo = aspectApplicableTo;
    }

    public EbayAspectDataTypeEnum getAspectDataType() {
        return aspectDataType;
    }

    public void setAspectDataType(EbayAspectDataTypeEnum aspectDataType) {
        this.aspectDataType = aspectDataType;
    }

    public Boolean getAspectEnabledForVariations() {
        return aspectEnabledForVariations;
    }

    public void setAspectEnabledForVariations(Boolean aspectEnabledForVariations) {
        this.aspectEnabledForVariations = aspectEnabledForVariations;
    }

    public String getAspectFormat() {
        return aspectFormat;
    }

    public void setAspectFormat(String aspectFormat) {
        this.aspectFormat = aspectFormat;
    }

    public Integer getAspectMaxLength() {
        return aspectMaxLength;
    }

    public void setAspectMaxLength(Integer aspectMaxLength) {
        this.aspectMaxLength = aspectMaxLength;
    }

    public EbayAspectModeEnum getAspectMode() {
        return aspectMode;
    }

    public void setAspectMode(EbayAspectModeEnum aspectMode) {
        this.aspectMode = aspectMode;
    }

    public Boolean getAspectRequired() {
        return aspectRequired;
    }

    public void setAspectRequired(Boolean aspectRequired) {
        this.aspectRequired = aspectRequired;
    }

    public EbayAspectUsageEnum getAspectUsage() {
        return aspectUsage;
    }

    public void setAspectUsage(EbayAspectUsageEnum aspectUsage) {
        this.aspectUsage = aspectUsage;
    }

    public String getItemToAspectCardinality() {
        return itemToAspectCardinality;
    }

    public void setItemToAspectCardinality(String itemToAspectCardinality) {
        this.itemToAspectCardinality = itemToAspectCardinality;
    }
}
