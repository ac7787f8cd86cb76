/*
 * Holds one setting row keyed by object_key and object_type, with a description, timestamps and a
 * JSON setting document taken in as a string. The getter creates an empty object when none is set.
 * Null, empty or unparsable input also yields an empty object, so getSetting never returns null.
 */
package com.veldeza.common.model.db.master;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.io.IOException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Setting implements MasterTable {

    private static final Logger logger = LoggerFactory.getLogger(Setting.class);
    
    private Long id = 0l;
    private String object_key = "";
    private String object_type = "";
    private JsonNode setting = null;
    private String description = "";    
    private Date modified = null;
    private Date created = null;

    public Setting() {

    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getObject_key() {
        return object_key;
    }

    public void setObject_key(String object_key) {
        this.object_key = object_key;
    }

    public String getObject_type() {
        return object_type;
    }

    public void setObject_type(String object_type) {
        this.object_type = object_type;
    }

    public JsonNode getSetting() {
        if(setting== null) setting= JsonNodeFactory.instance.objectNode();
        return setting;
    }

    public void setSetting(String setting) {
        // Only null and the exact empty string skip parsing; whitespace goes to the parser.
        if(setting== null || setting.equals("")) {
            this.setting = JsonNodeFactory.instance.objectNode();
            return;
        }
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Any JSON value is kept as is, so "[1]" stores an array node; only IOException is
            // caught, so other exceptions from the parser reach the caller.
            this.setting =   mapper.readTree(setting);

        } catch (IOException e) {
            // Logs the id and raw text, then discards any previous setting.
            logger.error("error for setting {} setting json: {}", getId(), setting,e);
            this.setting =JsonNodeFactory.instance.objectNode();
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getModified() {
        return modified;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }
    
}
