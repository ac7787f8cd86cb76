/*
 * Plain product record holding identifiers, three category levels, brand, title and description,
 * nine image URL slots, weight and delivery days; Lombok @Data generates accessors, equals,
 * hashCode and toString, and the snake_case field names carry straight into those accessor names.
 */
package com.veldeza.company.ws.api.dto;

import lombok.Data;

@Data
public class ProductLibraryApiDto {
    private String asin;
    private String ean;
    private String isbn;
    private String catalog_category1;
    private String catalog_category2;
    private String catalog_category3;
    private String brand;
    private String mpn;
    private String title;
    private String description;
    private String url_image1;
    private String url_image2;
    private String url_image3;
    private String url_image4;
    private String url_image5;
    private String url_image6;
    private String url_image7;
    private String url_image8;
    private String url_image9;
    /**
     * Weight is stored as a number with its unit as a separate free string, and nothing here
     * converts between units.
     */
    private String weight_um;
    private Double weight;
    private Integer delivery_days;
}
