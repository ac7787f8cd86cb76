/*
 * Holds one attribute of a channel category, identified by channel, category_id and
 * attribute_code, with two integer settings and three JSON-valued fields. The three JSON setters
 * follow one rule: null or "" becomes "{}" and is parsed into an empty object node, and any valid
 * JSON value is stored as parsed. Text that fails to parse leaves the field null without throwing.
 * The JSON fields and the two dates start as null; the other fields start at 0 or an empty string.
 */
package com.veldeza.common.model.db.master;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Date;

public class Channel_category_attribute implements MasterTable {


    private Long id = 0L; 
    private Long channel = 0L; 
    private String category_id = ""; 
    private String attribute_code = ""; 
    /**
     * Null until its setter runs. Like attribute_values and extra_info, its getter can return null
     * both before setting and after invalid input.
     */
    private JsonNode attribute_code_sr = null; 
    private Integer apply_variation = 0; 
    private Integer apply_product = 0; 
    private JsonNode attribute_values = null; 
    private JsonNode extra_info = null; 
    private java.util.Date modified = null; 
    private java.util.Date created = null; 

    public java.lang.Long getId() { 
        return id; 
    } 
    public void setId(java.lang.Long id) { 
        this.id = id; 
    } 

    public java.lang.Long getChannel() { 
        return channel; 
    } 
    public void setChannel(java.lang.Long channel) { 
        this.channel = channel; 
    } 

    public java.lang.String getCategory_id() { 
        return category_id; 
    } 
    public void setCategory_id(java.lang.String category_id) { 
        this.category_id = category_id; 
    } 

    public java.lang.String getAttribute_code() { 
        return attribute_code; 
    } 
    public void setAttribute_code(java.lang.String attribute_code) { 
        this.attribute_code = attribute_code; 
    } 

    public JsonNode getAttribute_code_sr() { 
        return attribute_code_sr; 
    } 
    /**
     * Example: "{\"a\":1}" is stored as an object node, "" as an empty object node, and
     * unparseable text such as "{bad" as null. A new ObjectMapper is created on each call.
     */
    public void setAttribute_code_sr(String json_string) { 

        if (json_string == null || json_string.equals(""))
            json_string = "{}";

        ObjectMapper mapper = new ObjectMapper();
        JsonNode actualObj = null;
        try {
            actualObj = mapper.readTree(json_string);
        } catch (IOException e) {
            // The earlier value is discarded rather than kept when parsing fails.
            actualObj = null;
        }
        this.attribute_code_sr = actualObj;
    } 

    public java.lang.Integer getApply_variation() { 
        return apply_variation; 
    } 
    public void setApply_variation(java.lang.Integer apply_variation) { 
        this.apply_variation = apply_variation; 
    } 

    public java.lang.Integer getApply_product() { 
        return apply_product; 
    } 
    public void setApply_product(java.lang.Integer apply_product) { 
        this.apply_product = apply_product; 
    } 

    public JsonNode getAttribute_values() { 
        return attribute_values; 
    } 
    /**
     * Parses the same way as setAttribute_code_sr. A JSON array such as "[\"S\",\"M\"]" is kept as
     * an array node because the field is typed JsonNode.
     */
    public void setAttribute_values(String json_string) { 

        if (json_string == null || json_string.equals(""))
            json_string = "{}";

        ObjectMapper mapper = new ObjectMapper();
        JsonNode actualObj = null;
        try {
            actualObj = mapper.readTree(json_string);
        } catch (IOException e) {
            actualObj = null;
        }
        this.attribute_values = actualObj;
    } 

    public JsonNode getExtra_info() { 
        return extra_info; 
    } 
    /**
     * Same null, empty and failure handling as the other two JSON setters, so extra_info is an
     * empty object after "" or null and null after invalid text.
     */
    public void setExtra_info(String json_string) { 

        if (json_string == null || json_string.equals(""))
            json_string = "{}";

        ObjectMapper mapper = new ObjectMapper();
        JsonNode actualObj = null;
        try {
            actualObj = mapper.readTree(json_string);
        } catch (IOException e) {
            actualObj = null;
        }
        this.extra_info = actualObj;
    } 

    public java.util.Date getModified() { 
        return modified; 
    } 
    public void setModified(java.util.Date modified) { 
        this.modified = modified; 
    } 

    public java.util.Date getCreated() { 
        return created; 
    } 
    public void setCreated(java.util.Date created) { 
        this.created = created; 
    } 

}
