package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

/**
 * One image of a catalog item; link is the image URL.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class SpApiItemImage {

    private String variant;
    /**
     * A plain String. Height and width are Integers, so missing sizes read as null, not 0.
     */
    private String link;
    private Integer height;
    private Integer width;
}
