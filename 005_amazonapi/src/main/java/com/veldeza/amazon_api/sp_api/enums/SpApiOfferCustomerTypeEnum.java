/*
 * Maps the offer customer-type strings B2C and B2B to constants for Jackson, which writes getValue
 * and reads through fromValue.
 */
package com.veldeza.amazon_api.sp_api.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum SpApiOfferCustomerTypeEnum {
    B2C("B2C"),
    B2B("B2B");

    private String value;

    SpApiOfferCustomerTypeEnum(String value) {
        this.value = value;
    }
    
    @JsonValue
    public String getValue() {
        return value;
    }    

    @JsonCreator
    public static SpApiOfferCustomerTypeEnum fromValue(String text) {
        for (SpApiOfferCustomerTypeEnum b : SpApiOfferCustomerTypeEnum.values()) {         
            if (String.valueOf(b.value).equals(text)) {
                return b;
            }
        }
        // Unknown or null text matches no value under this case-sensitive check and yields null,
        // not an exception.
        return null;
    }
}
