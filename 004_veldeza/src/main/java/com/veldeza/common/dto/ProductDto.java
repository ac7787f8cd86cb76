/*
 * Holds one product record as a flat set of nullable fields, with no logic or validation of its
 * own. Lombok builds an accessor pair from each field name as written. Under Jackson's default
 * naming, getCatalog_category1 therefore maps to a JSON property named catalog_category1.
 */
package com.veldeza.common.dto;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Lombok generates a public getter and setter for every field. No constructor is declared, so Java
 * supplies the no-argument one, and instances start with every field null and are filled through
 * setters.
 */
@Getter
@Setter
public class ProductDto {

    private Long id;

    private Long catalog;

    private String sku;

    private String catalog_category1;

    private String catalog_category2;

    private String catalog_category3;

    /**
     * This field and variations, compatibility, attributes and extra_info hold raw JSON trees with
     * no fixed shape, so callers must check node types before reading them.
     */
    private JsonNode channel_categories;

    private String condition_code;

    private String condition_description;

    private String sku_label;

    private String title;

    private String subtitle;

    private String description;

    private Integer description_changed;

    private String description_extra;

    private String brand;

    private String lang;

    /**
     * Every numeric field uses a wrapper type, so null (value absent) stays distinct from zero,
     * and unboxing an unset field throws NullPointerException.
     */
    private Double quantity;

    private Integer availability;

    private String url;

    private String url_image1;

    private String url_image2;

    private String url_image3;

    private String url_image4;

    private String url_image5;

    private String url_image6;

    private String url_image7;

    private String url_image8;

    private String url_image9;

    private Double price1;

    private Double price2;

    private Double price3;

    private Double price4;

    private Double price5;

    private Double price6;

    private Double price_cost;

    private Double price_shipping1;

    private Double price_shipping2;

    private Double price_shipping3;

    private Double price_shipping4;

    private Double price_shipping5;

    private Double price_shipping6;

    private Double fee_additional1;

    private Double fee_additional2;

    private Double fee_additional3;

    private Double fee_additional4;

    private Double fee_additional5;

    private Double fee_additional6;

    private Double vat_perc;

    private String ean;

    private String ean_new;

    private String isbn;

    private String mpn;

    private String asin;

    private String fupid;

    private Double weight;

    private String weight_um;

    private Double raee;

    private JsonNode variations;

    private Integer is_variation;

    private String extra1;

    private String extra2;

    private String extra3;

    private String extra4;

    private String extra5;

    private String extra6;

    private String extra7;

    private String extra8;

    private String extra9;

    private String item_note;

    private String import_action;

    private Integer delivery_days;

    private JsonNode compatibility;

    private JsonNode attributes;

    private String channel_flags;

    private Long run_request;

    private Integer on_demand;

    private Integer on_demand_days;

    private String fields_lock;

    private String warehouse;

    private Date created;

    private Date modified;

    private JsonNode extra_info;

    private Integer promo;


}
