/*
 * Holds a response status of OK or KO, which Jackson writes as the constant name and parses
 * ignoring case, so "ok" reads as OK.
 */
package com.veldeza.courier.qapla.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.NoSuchElementException;

public enum QaplaResponseStatusEnum {

    OK,
    KO,
    ; 
    
    
    @JsonValue
    public String getCode()
    {
        return this.toString();
    }

    @JsonCreator
    public static QaplaResponseStatusEnum create(String val)
    {
        for ( QaplaResponseStatusEnum item : QaplaResponseStatusEnum.values() )
        {
            if ( item.toString().equalsIgnoreCase(val) )
            {
                return item;
            }
        }
        // Any other value, including null, throws NoSuchElementException carrying the input as its
        // message.
        throw new NoSuchElementException(val);
    }
   
    
}
