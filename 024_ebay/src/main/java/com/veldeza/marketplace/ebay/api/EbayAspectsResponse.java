/*
 * Top-level Jackson wrapper for an aspects payload; the list stays null when the JSON has no
 * aspects field.
 */
package com.veldeza.marketplace.ebay.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EbayAspectsResponse {


    private List<EbayAspect> aspects;

    public List<EbayAspect> getAspects() {
        return aspects;
    }

    public void setAspects(List<EbayAspect> aspects) {
        this.aspects = aspects;
    }


}
