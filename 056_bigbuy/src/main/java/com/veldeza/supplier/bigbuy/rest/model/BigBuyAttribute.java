/*
 * Attribute as parsed by Jackson, adding an ISO code to the lite fields; unknown JSON properties
 * are ignored.
 */
package com.veldeza.supplier.bigbuy.rest.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BigBuyAttribute extends BigBuyAttributeLite {

    private String isoCode;

    /**
     * @return the isoCode
     */
    public String getIsoCode() {
        return isoCode;
    }

}
