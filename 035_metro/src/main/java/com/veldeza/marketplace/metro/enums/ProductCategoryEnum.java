/*
 * Known product categories keyed by a category UUID with a display name. fromCategoryId streams
 * the constants and returns the first whose id equals the argument exactly, or null.
 */
package com.veldeza.marketplace.metro.enums;

import java.util.Arrays;

import lombok.Getter;

@Getter
public enum ProductCategoryEnum {
    MOBILE("fca0cbff-3afd-4079-a895-7bf02f86be7b", "Telefoni mobili")
    ;

    //region Costruttori
    ProductCategoryEnum(String categoryId, String name) {
        this.categoryId = categoryId;
        this.name = name;
    }
    //endregion

    //region Set/Get
    private final String categoryId;
    private final String name;
    //endregion

    //region Helpers
    public static ProductCategoryEnum fromCategoryId(String categoryId) {
        // equals is called on the stored id, so a null or differently cased argument simply
        // matches nothing.
        return Arrays.stream(ProductCategoryEnum.values()).filter(pc -> pc.getCategoryId().equals(categoryId)).findFirst().orElse(null);
    }
    //endregion
}
