/*
 * Describes one category of a channel together with its fee settings, and answers whether those
 * fee settings are partly or fully filled in. The constructor sets every field except the two Date
 * timestamps to zero, an empty string or "none". oneValidFees and allFeesValid rely on this, since
 * both unbox the Double fee getters and call a method on rule_type. copyFees moves just the fee
 * settings from another instance and leaves ids, names and tree position untouched.
 */
package com.veldeza.company.ws.dto;

import java.util.Date;

public class Channel_categoryDto {
    
    private Long id;
    private Long channel;
    private Integer category_level;
    private String category_id;
    private String parent_id;
    private String path_id;
    private String path_name;
    private String name;
    private Integer is_leaf;
    private Double sale_fee_perc;
    private Double sale_fee;
    private Double sale_fee_max;
    private Date created;
    private Date modified;
    private Double sale_fee_perc2;
    private Double sale_fee2;
    private Double price_max;
    private String rule_type;
    
    private Long categoryStatus;
    
    /**
     * These defaults mean a fresh object counts as having no fees: all six fee numbers are 0.0 and
     * rule_type is "none".
     */
    public Channel_categoryDto() {
        super();
        
        id = 0L;
        channel = 0L;
        category_level = 0;
        category_id = "";
        parent_id = "";
        path_id = "";
        path_name = "";
        name = "";
        is_leaf = 0;
        sale_fee_perc = 0.0;
        sale_fee = 0.0;
        sale_fee_max = 0.0;
        created = null;
        modified = null;
        sale_fee_perc2 = 0.0;
        sale_fee2 = 0.0;
        price_max = 0.0;
        rule_type = "none";
        
        categoryStatus = 0L;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }


    public Long getChannel() {
        return channel;
    }

    public void setChannel(Long channel) {
        this.channel = channel;
    }

    public Integer getCategory_level() {
        return category_level;
    }

    public void setCategory_level(Integer category_level) {
        this.category_level = category_level;
    }

    public String getCategory_id() {
        return category_id;
    }

    public void setCategory_id(String category_id) {
        this.category_id = category_id;
    }

    public String getParent_id() {
        return parent_id;
    }

    public void setParent_id(String parent_id) {
        this.parent_id = parent_id;
    }

    public String getPath_id() {
        return path_id;
    }

    public void setPath_id(String path_id) {
        this.path_id = path_id;
    }

    public String getPath_name() {
        return path_name;
    }

    public void setPath_name(String path_name) {
        this.path_name = path_name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getIs_leaf() {
        return is_leaf;
    }

    public void setIs_leaf(Integer is_leaf) {
        this.is_leaf = is_leaf;
    }

    public Double getSale_fee_perc() {
        return sale_fee_perc;
    }

    public void setSale_fee_perc(Double sale_fee_perc) {
        this.sale_fee_perc = sale_fee_perc;
    }

    public Double getSale_fee() {
        return sale_fee;
    }

    public void setSale_fee(Double sale_fee) {
        this.sale_fee = sale_fee;
    }

    public Double getSale_fee_max() {
        return sale_fee_max;
    }

    public void setSale_fee_max(Double sale_fee_max) {
        this.sale_fee_max = sale_fee_max;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getModified() {
        return modified;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }

    public Double getSale_fee_perc2() {
        return sale_fee_perc2;
    }

    public void setSale_fee_perc2(Double sale_fee_perc2) {
        this.sale_fee_perc2 = sale_fee_perc2;
    }

    public Double getSale_fee2() {
        return sale_fee2;
    }

    public void setSale_fee2(Double sale_fee2) {
        this.sale_fee2 = sale_fee2;
    }

    public Double getPrice_max() {
        return price_max;
    }

    public void setPrice_max(Double price_max) {
        this.price_max = price_max;
    }

    public String getRule_type() {
        return rule_type;
    }

    public void setRule_type(String rule_type) {
        this.rule_type = rule_type;
    }

    public Long getCategoryStatus() {
        return categoryStatus;
    }

    public void setCategoryStatus(Long categoryStatus) {
        this.categoryStatus = categoryStatus;
    }
    
    /**
     * True when at least one fee setting is in use: any of the six numbers above 0, or a rule_type
     * other than "none" in any letter case. With the constructor defaults it returns false, and
     * setting only sale_fee to 1.5 makes it true. A null fee or null rule_type stored through a
     * setter can throw NullPointerException here.
     */
    public boolean oneValidFees(){
        return (
                getSale_fee() > 0 ||
                        getSale_fee_perc() > 0 ||
                        getSale_fee_max() > 0 ||
                        
                        getSale_fee_perc2() > 0 ||
                        getSale_fee2() > 0 ||
                        getPrice_max() > 0 ||
                        !rule_type.equalsIgnoreCase("none")
                
        );
    }
    
    /**
     * Stricter than oneValidFees: all six numbers must be above 0 and rule_type must not be
     * "none". In the sale_fee 1.5 example it returns false. A zero in any one fee, such as
     * price_max 0.0, makes it false even if every other field is set.
     */
    public boolean allFeesValid(){
        return (
                getSale_fee() > 0 &&
                getSale_fee_perc() > 0 &&
                getSale_fee_max() > 0 &&
                
                getSale_fee_perc2() > 0 &&
                getSale_fee2() > 0 &&
                getPrice_max() > 0 &&
                !rule_type.equalsIgnoreCase("none")
        );
    }

    /**
     * Copies the six fee numbers and rule_type from o onto this object, so afterwards both give
     * the same oneValidFees and allFeesValid results. id, channel, category ids, names, level,
     * leaf flag, timestamps and categoryStatus stay as they were. o must not be null.
     */
    public void copyFees(Channel_categoryDto o) {
        this.setSale_fee(o.getSale_fee());
        this.setSale_fee_perc(o.getSale_fee_perc());
        this.setSale_fee_max(o.getSale_fee_max());
        this.setSale_fee_perc2(o.getSale_fee_perc2());
        this.setSale_fee2(o.getSale_fee2());
        this.setPrice_max(o.getPrice_max());
        this.setRule_type(o.getRule_type());
    }  
    
    
}
