/*
 * Product section of a pricing entry, mapping identifiers, attribute sets, relationships and the
 * list of offers. Attribute sets and relationships are kept untyped, so Jackson fills them with
 * generic maps, lists and scalar values instead of model classes, while offers become typed
 * SpApiOfferType objects.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SpApiProduct {

    @JsonProperty("Identifiers")
    private SpApiIdentifierType identifiers;
    @JsonProperty("AttributeSets")
    private List<Object> attributeSets;
    @JsonProperty("Relationships")
    private List<Object> relationships;
    /**
     * Null when the Offers key is missing and an empty list when it is an empty array, so callers
     * must handle both.
     */
    @JsonProperty("Offers")
    private List<SpApiOfferType> offers;

    public SpApiProduct() {}

    public SpApiIdentifierType getIdentifiers() {
        return identifiers;
    }

    public void setIdentifiers(SpApiIdentifierType identifiers) {
        this.identifiers = identifiers;
    }

    public List<Object> getAttributeSets() {
        return attributeSets;
    }

    public void setAttributeSets(List<Object> attributeSets) {
        this.attributeSets = attributeSets;
    }

    public List<Object> getRelationships() {
        return relationships;
    }

    public void setRelationships(List<Object> relationships) {
        this.relationships = relationships;
    }

    public List<SpApiOfferType> getOffers() {
        return offers;
    }

    public void setOffers(List<SpApiOfferType> offers) {
        this.offers = offers;
    }
}
