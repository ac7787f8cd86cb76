/*
 * Holds one category of a channel: its place in a category tree (level, own id, parent id, id and
 * name paths, leaf flag) and its sale-fee settings. The overridden id and modified accessors
 * implement the interface methods. The six Double fee and price fields share one boxed zero. Each
 * of their Jackson-visible setters replaces any value equal to 0.0 with that shared instance and
 * stores other values, including null, as given. setRule_type stores the interned form of its
 * argument.
 */
package com.veldeza.common.model.db.master;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.veldeza.common.model.db.WithIdAndModified;

import java.util.Date;

public class Channel_category implements MasterTable, com.veldeza.common.model.db.WithIdAndModified {

    /**
     * Shared boxed 0.0, used both as the default and as the stored value for zero fees.
     * Double.equals compares bit patterns, so -0.0 is not equal to it and is stored unchanged.
     */
    private static final java.lang.Double DOUBLE_ZERO = 0.0;

    private Long id = 0L; 
    private Long channel = 0L; 
    private Integer category_level = 0; 
    private String category_id = ""; 
    private String parent_id = ""; 
    private String path_id = ""; 
    private String path_name = ""; 
    private String name = ""; 
    private Integer is_leaf = 0; 
    private Double sale_fee_perc = DOUBLE_ZERO;
    private Double sale_fee = DOUBLE_ZERO;
    private Double sale_fee_max = DOUBLE_ZERO;
    private java.util.Date created = null; 
    private java.util.Date modified = null; 
    private Double sale_fee_perc2 = DOUBLE_ZERO; 
    private Double sale_fee2 = DOUBLE_ZERO; 
    private Double price_max = DOUBLE_ZERO; 
    /**
     * The default "none" is a string literal, so it is the same object as RULE_TYPE.NONE. Together
     * with the interning in setRule_type, this lets a stored "none" match that constant with == as
     * well as with equals.
     */
    private String rule_type = "none";

    /**
     * Values for rule_type. Because setRule_type interns its input, a stored value with the same
     * text as one of these is the identical string object.
     */
    public static final class RULE_TYPE {

        /**         * Standard configuration. The applied sale fee is the specified "sale_fee_perc" (if "sale_fee_perc" > 0) or the specified "sale_fee" (if "sale_fee" > 0). If "sale_fee_perc"=0 and "sale_fee" = 0, no sale fee will be applied and the only absolute value of "sale_fee_max" will be considered.         */
        public static final String NONE = "none";
        /**         * Advanced configuration. The applied sale fee is the specified "sale_fee_perc" (if "sale_fee_perc" > 0) or the specified "sale_fee" (if "sale_fee" > 0).         *         * If the product net price is less than "price_max", the applied sale fee will be calculated like in the "NULL" rule type.         * Otherwise, if the product nest price is greater or equal to "price_max", the applied sale fee will be calculated considering the value of "sale_fee_perc2" (if greater than 0) or using the value of "sale_fee2" (if greater than 0).         */
        public static final String PRICE_PART = "price_part";
    }

    @Override
    public java.lang.Long getId() { 
        return id; 
    } 
    @Override
    public void setId(java.lang.Long id) { 
        this.id = id; 
    } 

    public java.lang.Long getChannel() { 
        return channel; 
    } 
    public void setChannel(java.lang.Long channel) { 
        this.channel = channel; 
    } 

    public java.lang.Integer getCategory_level() { 
        return category_level; 
    } 
    public void setCategory_level(java.lang.Integer category_level) { 
        this.category_level = category_level; 
    } 

    public java.lang.String getCategory_id() { 
        return category_id; 
    } 
    public void setCategory_id(java.lang.String category_id) { 
        this.category_id = category_id; 
    } 

    public java.lang.String getParent_id() { 
        return parent_id; 
    } 
    public void setParent_id(java.lang.String parent_id) { 
        this.parent_id = parent_id; 
    } 

    public java.lang.String getPath_id() { 
        return path_id; 
    } 
    public void setPath_id(java.lang.String path_id) { 
        this.path_id = path_id; 
    } 

    public java.lang.String getPath_name() { 
        return path_name; 
    } 
    public void setPath_name(java.lang.String path_name) { 
        this.path_name = path_name; 
    } 

    public java.lang.String getName() { 
        return name; 
    } 
    public void setName(java.lang.String name) { 
        this.name = name; 
    } 

    public java.lang.Integer getIs_leaf() { 
        return is_leaf; 
    } 
    public void setIs_leaf(java.lang.Integer is_leaf) { 
        this.is_leaf = is_leaf; 
    } 

    public java.lang.Double getSale_fee_perc() { 
        return sale_fee_perc;
    } 
    @JsonProperty
    public void setSale_fee_perc(java.lang.Double sale_fee_perc) {
        if (sale_fee_perc != null && sale_fee_perc.equals(DOUBLE_ZERO))
            this.sale_fee_perc = DOUBLE_ZERO;
        else
            this.sale_fee_perc = sale_fee_perc;
    } 

    public java.lang.Double getSale_fee() { 
        return sale_fee;
    } 
    @JsonProperty
    public void setSale_fee(java.lang.Double sale_fee) {
        // Same zero normalisation as setSale_fee_perc. The pattern repeats for sale_fee_max,
        // sale_fee_perc2, sale_fee2 and price_max.
        if (sale_fee != null && sale_fee.equals(DOUBLE_ZERO))
            this.sale_fee = DOUBLE_ZERO;
        else
            this.sale_fee = sale_fee;
    } 

    public java.lang.Double getSale_fee_max() { 
        return sale_fee_max;
    } 
    @JsonProperty
    public void setSale_fee_max(java.lang.Double sale_fee_max) {
        if (sale_fee_max != null && sale_fee_max.equals(DOUBLE_ZERO))
            this.sale_fee_max = DOUBLE_ZERO;
        else
            this.sale_fee_max = sale_fee_max;
    } 

    public java.util.Date getCreated() { 
        return created; 
    } 
    public void setCreated(java.util.Date created) { 
        this.created = created; 
    } 

    @Override
    public java.util.Date getModified() { 
        return modified; 
    } 
    @Override
    public void setModified(java.util.Date modified) { 
        this.modified = modified; 
    } 

    public java.lang.Double getSale_fee_perc2() { 
        return sale_fee_perc2;
    } 
    @JsonProperty
    public void setSale_fee_perc2(java.lang.Double sale_fee_perc2) {
        if (sale_fee_perc2 != null && sale_fee_perc2.equals(DOUBLE_ZERO))
            this.sale_fee_perc2 = DOUBLE_ZERO;
        else
            this.sale_fee_perc2 = sale_fee_perc2;
    } 

    public java.lang.Double getSale_fee2() { 
        return sale_fee2;
    } 
    @JsonProperty
    public void setSale_fee2(java.lang.Double sale_fee2) {
        if (sale_fee2 != null && sale_fee2.equals(DOUBLE_ZERO))
            this.sale_fee2 = DOUBLE_ZERO;
        else
            this.sale_fee2 = sale_fee2;
    } 

    public java.lang.Double getPrice_max() { 
        return price_max;
    } 
    @JsonProperty
    public void setPrice_max(java.lang.Double price_max) {
        if (price_max != null && price_max.equals(DOUBLE_ZERO))
            this.price_max = DOUBLE_ZERO;
        else
            this.price_max = price_max;
    } 

    public java.lang.String getRule_type() {
        return rule_type;
    }

    /**
     * Null is kept as null. Any other string is replaced by its interned copy, so a "price_part"
     * read from storage becomes the same object as RULE_TYPE.PRICE_PART. Nothing limits the value
     * to the RULE_TYPE constants.
     */
    public void setRule_type(java.lang.String rule_type) {
        if (rule_type == null)
            this.rule_type = null;
        else
            this.rule_type = rule_type.intern();
    }

}
