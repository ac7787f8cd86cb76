/*
 * Product image set that keeps up to eight image URLs in imageList, taken from the nested "images"
 * array.
 */
package com.veldeza.supplier.bigbuy.rest.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BigBuyProductImages {
    private int id;
    @Getter
    private List<String> imageList = new ArrayList<>();

    /**
     * Jackson calls this private method for the "images" property. A missing, null or empty array
     * leaves imageList empty but never null.
     */
    @JsonProperty("images")
    private void unpackNested(List<Map<String, Object>> images) {
        if (images == null || images.isEmpty()) {
            return;
        }
        // Appends the "url" of the first eight entries in order, so ten images give eight URLs; an
        // entry without "url" throws NullPointerException.
        images.stream()
                .limit(8)
                .map(image -> image.get("url").toString())
                .forEach(imageList::add);
    }

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }
}
