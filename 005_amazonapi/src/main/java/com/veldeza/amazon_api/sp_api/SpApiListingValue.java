/*
 * Generic holder for a single attribute value, with an optional marketplace id and language tag.
 * It is written in snake_case, and unset fields are omitted.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SpApiListingValue<T> {
    private @Getter @Setter T value;
    private @Getter @Setter String marketplaceId;
    private @Getter @Setter String languageTag;

    public static <T> SpApiListingValue<T> build(T value) {
        SpApiListingValue<T> listingValue = new SpApiListingValue<>();
        listingValue.setValue(value);

        return listingValue;
    }

    /**
     * The language tag must be non-null, since replace is called on it. Hyphens become
     * underscores, so "en-GB" is stored as "en_GB".
     */
    public static <T> SpApiListingValue<T> build(T value, String languageTag) {
        SpApiListingValue<T> listingValue = build(value);
        listingValue.setLanguageTag(languageTag.replace("-","_"));

        return listingValue;
    }
}
