/*
 * Jackson-mapped B2B pricing for a listing: a base price, a lowest price, a price without
 * shipping, a B2B-only flag, and up to five quantity tiers. Each tier has an enabled flag, a lower
 * bound on quantity, a price and a percentage. Unknown JSON fields are ignored on input. The
 * indexed helpers at the end pick a tier's field by a number from 1 to 5, and JsonIgnore keeps
 * them out of the JSON.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ListingPriceB2B {

    /**
     * The discount_type field holds a plain Integer, so matching it against a constant goes
     * through getValue (FIXED is 0, PERC is 1).
     */
    public enum DISCOUNT_TYPE {
        FIXED(0), PERC(1);

        private final int value;

        private DISCOUNT_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * These initializers apply only when the JSON omits the field; an explicit JSON null goes
     * through the setter and stores null.
     */
    @JsonProperty
    private Double price = 0.0;

    @JsonProperty
    private Double lowest_price = 0.0;

    @JsonProperty
    private Double price_noshipping = 0.0;

    @JsonProperty
    private Boolean only_b2b_price = false;

    /**
     * This field has no initializer, so it stays null until set; the getter turns null into false.
     */
    @JsonProperty
    private Boolean discount_by_quantity;

    /**
     * Holds the numeric code of a DISCOUNT_TYPE constant, or null when not set.
     */
    @JsonProperty
    private Integer discount_type;

    /**
     * Every tier from 1 to 5 uses the same four fields with its number as suffix; the tier fields
     * have no defaults and stay null until set.
     */
    @JsonProperty
    private Boolean qty_enabled1;

    @JsonProperty
    private Integer qty_lower_bound1;

    @JsonProperty
    private Double quantity_price1;

    @JsonProperty
    private Double quantity_price_perc1;

    @JsonProperty
    private Boolean qty_enabled2;

    @JsonProperty
    private Integer qty_lower_bound2;

    @JsonProperty
    private Double quantity_price2;

    @JsonProperty
    private Double quantity_price_perc2;

    @JsonProperty
    private Boolean qty_enabled3;

    @JsonProperty
    private Integer qty_lower_bound3;

    @JsonProperty
    private Double quantity_price3;

    @JsonProperty
    private Double quantity_price_perc3;

    @JsonProperty
    private Boolean qty_enabled4;

    @JsonProperty
    private Integer qty_lower_bound4;

    @JsonProperty
    private Double quantity_price4;

    @JsonProperty
    private Double quantity_price_perc4;

    @JsonProperty
    private Boolean qty_enabled5;

    @JsonProperty
    private Integer qty_lower_bound5;

    @JsonProperty
    private Double quantity_price5;

    @JsonProperty
    private Double quantity_price_perc5;

    public Double getPrice() {
        return price;
    }

    public Double getLowest_price() {
        // Null is replaced with 0.0 and stored back. Jackson reads this getter when serializing,
        // so a null lowest_price is written out as 0.0.
        if (null == lowest_price)
            lowest_price = 0.0;
        return lowest_price;
    }

    public void setLowest_price(Double lowest_price) {
        this.lowest_price = lowest_price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public Double getPrice_noshipping() {
        return price_noshipping;
    }

    public void setPrice_noshipping(Double price_noshipping) {
        this.price_noshipping = price_noshipping;
    }

    public Boolean getDiscount_by_quantity() {
        // Null is stored back as false, so later reads and serialized output see false rather than
        // null.
        if (null == discount_by_quantity)
            discount_by_quantity = false;
        return discount_by_quantity;
    }

    public void setDiscount_by_quantity(Boolean discount_by_quantity) {
        this.discount_by_quantity = discount_by_quantity;
    }

    public Integer getDiscount_type() {
        return discount_type;
    }

    public void setDiscount_type(Integer discount_type) {
        this.discount_type = discount_type;
    }

    public Boolean getQty_enabled1() {
        return qty_enabled1;
    }

    public void setQty_enabled1(Boolean qty_enabled1) {
        this.qty_enabled1 = qty_enabled1;
    }

    public Integer getQty_lower_bound1() {
        return qty_lower_bound1;
    }

    public void setQty_lower_bound1(Integer qty_lower_bound1) {
        this.qty_lower_bound1 = qty_lower_bound1;
    }

    public Double getQuantity_price1() {
        return quantity_price1;
    }

    public void setQuantity_price1(Double quantity_price1) {
        this.quantity_price1 = quantity_price1;
    }

    public Double getQuantity_price_perc1() {
        return quantity_price_perc1;
    }

    public void setQuantity_price_perc1(Double quantity_price_perc1) {
        this.quantity_price_perc1 = quantity_price_perc1;
    }

    public Boolean getQty_enabled2() {
        return qty_enabled2;
    }

    public void setQty_enabled2(Boolean qty_enabled2) {
        this.qty_enabled2 = qty_enabled2;
    }

    public Integer getQty_lower_bound2() {
        return qty_lower_bound2;
    }

    public void setQty_lower_bound2(Integer qty_lower_bound2) {
        this.qty_lower_bound2 = qty_lower_bound2;
    }

    public Double getQuantity_price2() {
        return quantity_price2;
    }

    public void setQuantity_price2(Double quantity_price2) {
        this.quantity_price2 = quantity_price2;
    }

    public Double getQuantity_price_perc2() {
        return quantity_price_perc2;
    }

    public void setQuantity_price_perc2(Double quantity_price_perc2) {
        this.quantity_price_perc2 = quantity_price_perc2;
    }

    public Boolean getQty_enabled3() {
        return qty_enabled3;
    }

    public void setQty_enabled3(Boolean qty_enabled3) {
        this.qty_enabled3 = qty_enabled3;
    }

    public Integer getQty_lower_bound3() {
        return qty_lower_bound3;
    }

    public void setQty_lower_bound3(Integer qty_lower_bound3) {
        this.qty_lower_bound3 = qty_lower_bound3;
    }

    public Double getQuantity_price3() {
        return quantity_price3;
    }

    public void setQuantity_price3(Double quantity_price3) {
        this.quantity_price3 = quantity_price3;
    }

    public Double getQuantity_price_perc3() {
        return quantity_price_perc3;
    }

    public void setQuantity_price_perc3(Double quantity_price_perc3) {
        this.quantity_price_perc3 = quantity_price_perc3;
    }

    public Boolean getQty_enabled4() {
        return qty_enabled4;
    }

    public void setQty_enabled4(Boolean qty_enabled4) {
        this.qty_enabled4 = qty_enabled4;
    }

    public Integer getQty_lower_bound4() {
        return qty_lower_bound4;
    }

    public void setQty_lower_bound4(Integer qty_lower_bound4) {
        this.qty_lower_bound4 = qty_lower_bound4;
    }

    public Double getQuantity_price4() {
        return quantity_price4;
    }

    public void setQuantity_price4(Double quantity_price4) {
        this.quantity_price4 = quantity_price4;
    }

    public Double getQuantity_price_perc4() {
        return quantity_price_perc4;
    }

    public void setQuantity_price_perc4(Double quantity_price_perc4) {
        this.quantity_price_perc4 = quantity_price_perc4;
    }

    public Boolean getQty_enabled5() {
        return qty_enabled5;
    }

    public void setQty_enabled5(Boolean qty_enabled5) {
        this.qty_enabled5 = qty_enabled5;
    }

    public Integer getQty_lower_bound5() {
        return qty_lower_bound5;
    }

    public void setQty_lower_bound5(Integer qty_lower_bound5) {
        this.qty_lower_bound5 = qty_lower_bound5;
    }

    public Double getQuantity_price5() {
        return quantity_price5;
    }

    public void setQuantity_price5(Double quantity_price5) {
        this.quantity_price5 = quantity_price5;
    }

    public Double getQuantity_price_perc5() {
        return quantity_price_perc5;
    }

    public void setQuantity_price_perc5(Double quantity_price_perc5) {
        this.quantity_price_perc5 = quantity_price_perc5;
    }

    public Boolean getOnly_b2b_price() {
        // Null is stored back as false in the same way as discount_by_quantity.
        if (null == only_b2b_price)
            this.only_b2b_price = false;
        return only_b2b_price;
    }

    public void setOnly_b2b_price(Boolean only_b2b_price) {
        this.only_b2b_price = only_b2b_price;
    }

    /** HELPER METHODS **/
    @JsonIgnore
    public boolean _getQty_enabled(int i) {
        // The return type is primitive boolean, so a tier whose flag was never set throws
        // NullPointerException on unboxing. An index outside 1 to 5 throws
        // UnsupportedOperationException; for example, i = 3 returns qty_enabled3.
        if (i == 1)
            return getQty_enabled1();
        else if (i == 2)
            return getQty_enabled2();
        else if (i == 3)
            return getQty_enabled3();
        else if (i == 4)
            return getQty_enabled4();
        else if (i == 5)
            return getQty_enabled5();
        else
            throw new UnsupportedOperationException();
    }

    @JsonIgnore
    public Integer _getQty_lower_bound(int i) {
        // Returns null for a tier whose bound was never set; callers must check before unboxing.
        // Indexes outside 1 to 5 throw.
        if (i == 1)
            return getQty_lower_bound1();
        else if (i == 2)
            return getQty_lower_bound2();
        else if (i == 3)
            return getQty_lower_bound3();
        else if (i == 4)
            return getQty_lower_bound4();
        else if (i == 5)
            return getQty_lower_bound5();
        else
            throw new UnsupportedOperationException();
    }

    @JsonIgnore
    public Double _getQuantity_price_perc(int i) {
        // Selects the tier's percentage field by index, with the same 1 to 5 range and null for an
        // unset tier.
        if (i == 1)
            return getQuantity_price_perc1();
        else if (i == 2)
            return getQuantity_price_perc2();
        else if (i == 3)
            return getQuantity_price_perc3();
        else if (i == 4)
            return getQuantity_price_perc4();
        else if (i == 5)
            return getQuantity_price_perc5();
        else
            throw new UnsupportedOperationException();
    }

    @JsonIgnore
    public Double _getQuantity_price(int i) {
        // Selects the tier's price field by index; it may be null, and any other index throws
        // UnsupportedOperationException.
        if (i == 1)
            return getQuantity_price1();
        else if (i == 2)
            return getQuantity_price2();
        else if (i == 3)
            return getQuantity_price3();
        else if (i == 4)
            return getQuantity_price4();
        else if (i == 5)
            return getQuantity_price5();
        else
            throw new UnsupportedOperationException();
    }

}
