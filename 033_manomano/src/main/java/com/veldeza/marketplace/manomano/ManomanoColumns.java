package com.veldeza.marketplace.manomano;

/**
 * Columns of the ManoMano offer feed, in file order (ordinal = column index). The first 53 are the
 * base feed; the ones after are ManoMano category attributes, named as ManoMano names them ("." is
 * written "__", see ManomanoDriver.mapHeaderColumnName).
 */
public enum ManomanoColumns {
    /**
     * Ordinals are column positions, so adding, removing or reordering a constant shifts every
     * later column in the feed.
     */
    sku, // 0
    sku_manufacturer, // 1
    manufacturer, // 2
    ean, // 3
    title, // 4
    description, // 5
    product_price_vat_inc, // 6
    shipping_price_vat_inc, // 7
    quantity, // 8
    brand, // 9
    merchant_category, // 10
    product_url, // 11
    image_1, // 12
    image_2, // 13
    image_3, // 14
    image_4, // 15
    image_5, // 16
    retail_price_vat_inc, // 17
    product_vat_rate, // 18
    shipping_vat_rate, // 19
    manufacturer_pdf, // 20
    ParentSKU, // 21
    parent_title, // 22
    cross_sell_sku, // 23
    warranty, // 24
    carrier, // 25
    shipping_time, // 26
    DisplayWeight, // 27
    use_grid, // 28
    carrier_grid_1, // 29
    shipping_time_carrier_grid_1, // 30
    carrier_grid_2, // 31
    shipping_time_carrier_grid_2, // 32
    carrier_grid_3, // 33
    shipping_time_carrier_grid_3, // 34
    carrier_grid_4, // 35
    shipping_time_carrier_grid_4, // 36
    free_return, // 37
    min_quantity, // 38
    increment, // 39
    sales, // 40
    eco_participation, // 41
    Price_per_m2_vat_inc, // 42
    shipping_price_supplement_vat_inc, // 43
    colour_code, // 44
    feature_2, // 45
    feature_3, // 46
    colour_name, // 47
    special_price_type, // 48
    Sample_SKU, // 49
    style, // 50
    unit_count, // 51
    unit_count_type, // 52
    // ------------------ mm attributes ---------
    mm_category_id,
    /**
     * Two underscores stand for the "." in the ManoMano attribute name, so this column matches
     * "min._energy_efficiency_rating". The constants after the base columns must keep their
     * ManoMano names.
     */
    min__energy_efficiency_rating,
    max__energy_efficiency_rating
}
