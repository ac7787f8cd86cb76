/*
 * Builds the column sets for product CSV files: nine columns every product gets, plus extra
 * columns for some categories, merged for one category or for a set of them.
 */
package com.veldeza.marketplace.metro.rest;

import com.veldeza.marketplace.metro.enums.ProductCategoryEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApiProductCsvSchemaRegistry {

    /**
     * Set.of is immutable and has no fixed iteration order, so the order of columns in every
     * returned schema follows the set, not the order written here.
     */
    private static final Set<String> commonSchema = Set.of(
            "Target markets",
            "GTIN", "MPN", "Brand", "Product category", "Quantity",
            "Image", "Product name IT", "Description IT");

    /**
     * A category missing from this map gets no extra columns; only MOBILE adds one.
     */
    private static final Map<ProductCategoryEnum, Set<String>> categorySpecificSchema = Map.of(
            ProductCategoryEnum.MOBILE, Set.of("EU Data Act"));

    public static Set<String> getExtraForCategory(ProductCategoryEnum category) {
        return categorySpecificSchema.getOrDefault(category, Collections.emptySet());
    }

    public static Set<String> getDefaultColumns() {
        return commonSchema;
    }

    /**
     * For MOBILE the list holds the nine common columns plus "EU Data Act", ten in all; any other
     * category gives nine.
     */
    public static List<String> getSchemaForCategory(ProductCategoryEnum category) {
        List<String> schema = new ArrayList<>(commonSchema);

        schema.addAll(categorySpecificSchema.getOrDefault(category, Collections.emptySet()));

        return schema;
    }

    /**
     * The LinkedHashSet keeps a column shared by several categories only once.
     */
    public static Set<String> getSchemaForCategories(Set<ProductCategoryEnum> categories) {
        Set<String> schema = new LinkedHashSet<>(commonSchema);

        for (ProductCategoryEnum c : categories) {
            schema.addAll(categorySpecificSchema.getOrDefault(c, Collections.emptySet()));
        }

        return schema;
    }

}
