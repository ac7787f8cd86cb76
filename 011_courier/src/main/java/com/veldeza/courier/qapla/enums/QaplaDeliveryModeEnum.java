/*
 * Holds the two delivery modes, home and pickup, which Jackson writes as their lowercase constant
 * names and reads back ignoring case.
 */
package com.veldeza.courier.qapla.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.NoSuchElementException;

public enum QaplaDeliveryModeEnum {

    home,
    pickup,
    ;


    /**
     * toString is not overridden, so this returns the constant name, e.g. pickup.
     */
    @JsonValue
    public String getCode() {
        return this.toString();
    }

    /**
     * Reads the mode ignoring case; an unmatched value throws NoSuchElementException.
     */
    @JsonCreator
    public static QaplaDeliveryModeEnum create(String val) {
        for (QaplaDeliveryModeEnum item : QaplaDeliveryModeEnum.values()) {
            if (item.toString().equalsIgnoreCase(val)) {
                return item;
            }
        }
        throw new NoSuchElementException(val);
    }


}
