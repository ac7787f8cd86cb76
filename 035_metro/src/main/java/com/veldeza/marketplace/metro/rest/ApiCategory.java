/*
 * Jackson-mapped category node that forms a tree through the children list, each child itself an
 * ApiCategory, and carries parent ids, tax entries and an optional Unspsc pair.
 */
package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = false)
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiCategory {
    private String id;
    private String name;
    /**
     * Boxed so a missing value stays null and is left out when written.
     */
    private Integer commissionFee;
    private List<String> parentIds;
    private List<Tax> taxes;
    private Unspsc unspsc;
    private List<ApiCategory> children;

    /**
     * Tax entry of a category: a type string and a boxed amount that stays null when absent.
     */
    @Getter
    @Setter
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Tax {
        private String type;
        private Double amount;
    }

    /**
     * Code and title pair held in the category's unspsc property.
     */
    @Getter
    @Setter
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Unspsc {
        private String code;
        private String title;
    }
}
