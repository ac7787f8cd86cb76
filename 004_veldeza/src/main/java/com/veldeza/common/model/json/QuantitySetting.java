/*
 * Keeps stock-quantity settings read from a JSON object: a marketplace-fulfilment flag, a mode
 * string and four integer counts. parse fills them from keys named exactly like the fields,
 * dummyValues sets fixed defaults, and QUANTITY_MODE lists the mode strings the code itself uses.
 * parse stores quantity_mode as whatever string the JSON holds, with no check against those
 * constants.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.databind.JsonNode;

public class QuantitySetting extends ParsedEntity {

    Boolean is_fulfilled_by_marketplace;
    String quantity_mode;
    Integer quantity_fixed;
    Integer quantity_random_max;
    Integer quantity_random_min;
    Integer quantity_max;

    /**
     * Plain string constants, so quantity_mode can hold them directly with no conversion; the
     * values are lower-case, e.g. FROM_DB is "from_db".
     */
    public static final class QUANTITY_MODE {
        public final static String NONE = "none";
        public final static String FROM_DB = "from_db";
        public final static String RANDOM = "random";
        public final static String FIXED = "fixed";
    }

    public QuantitySetting() {
    }

    public QuantitySetting(JsonNode definition) {
        super(definition);
    }

    public Boolean getIs_fulfilled_by_marketplace() {
        return is_fulfilled_by_marketplace;
    }

    public void setIs_fulfilled_by_marketplace(Boolean is_fulfilled_by_marketplace) {
        this.is_fulfilled_by_marketplace = is_fulfilled_by_marketplace;
    }

    public String getQuantity_mode() {
        return quantity_mode;
    }

    public void setQuantity_mode(String quantity_mode) {
        this.quantity_mode = quantity_mode;
    }

    public Integer getQuantity_fixed() {
        return quantity_fixed;
    }

    public void setQuantity_fixed(Integer quantity_fixed) {
        this.quantity_fixed = quantity_fixed;
    }

    public Integer getQuantity_random_max() {
        return quantity_random_max;
    }

    public void setQuantity_random_max(Integer quantity_random_max) {
        this.quantity_random_max = quantity_random_max;
    }

    public Integer getQuantity_random_min() {
        return quantity_random_min;
    }

    public void setQuantity_random_min(Integer quantity_random_min) {
        this.quantity_random_min = quantity_random_min;
    }

    public Integer getQuantity_max() {
        return quantity_max;
    }

    public void setQuantity_max(Integer quantity_max) {
        this.quantity_max = quantity_max;
    }

    /**
     * A null node throws RuntimeException; otherwise all six fields are overwritten, the flag
     * through parseBoolean and the counts through parseInteger.
     */
    @Override
    public void parse(JsonNode n) {
        if (null != n) {
            this.is_fulfilled_by_marketplace = ParsedEntity.parseBoolean(n, "is_fulfilled_by_marketplace");
            this.quantity_mode = ParsedEntity.parseString(n, "quantity_mode");
            this.quantity_fixed = ParsedEntity.parseInteger(n, "quantity_fixed");
            this.quantity_random_max = ParsedEntity.parseInteger(n, "quantity_random_max");
            this.quantity_random_min = ParsedEntity.parseInteger(n, "quantity_random_min");
            this.quantity_max = ParsedEntity.parseInteger(n, "quantity_max");
        } else {
            throw new RuntimeException("Input json node can't be null");
        }
    }

    /**
     * Fixed defaults: not fulfilled by the marketplace, mode FROM_DB, fixed quantity 5, random
     * range 1 to 10 and quantity_max 0.
     */
    public void dummyValues()
    {
        this.is_fulfilled_by_marketplace = false;
        this.quantity_mode = QUANTITY_MODE.FROM_DB;
        this.quantity_fixed = 5;
        this.quantity_random_max = 10;
        this.quantity_random_min = 1;
        this.quantity_max = 0;
    }

}
