/*
 * Holds a company catalog's descriptive fields, type, status, linked credential and channel,
 * several dates, and two JSON objects, definition and setting. The JSON objects arrive as text
 * through their setters, which parse them into an ObjectNode. The setters substitute an empty
 * object on null, empty, "null", non-object or unparseable input, and they log the last two cases.
 * The getters return the stored node without creating one, so they give null until the matching
 * setter has run. CATALOG_TYPE and STATUS list the string values stored in catalog_type and
 * status, and both fields start at NONE.
 */
package com.veldeza.common.model.db.company;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.db.WithIdAndModified;

import java.io.IOException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Catalog implements CompanyTable, WithIdAndModified {

    private static final Logger logger = LoggerFactory.getLogger(Catalog.class);
    
    /**
     * Scalar fields start as zero or empty string rather than null; the dates and the JSON nodes
     * start as null.
     */
    private Long id = 0L;
    private String name = "";
    private Long company = 0L;
    private String description = "";
    private String code = "";
    private String lang = "";
    private String currency = "";
    private Integer adult_content = 0;
    private Long catalog_template = 0L;
    private String catalog_type = CATALOG_TYPE.NONE;
    private ObjectNode definition = null;
    private ObjectNode setting = null;
    private Long credential = 0L;
    private Long channel = 0L;
    private String status = STATUS.NONE;
    private Date source_date = null;
    private Integer hide_wizard = 0;
    private Date import_date = null;
    private Integer split_variations = 0;
    private Date created = null;
    private Date modified = null;

    public static final String CODE_B2BHUB_CUSTOM = "B2BHUB_CUSTOM";
    public static final String CODE_B2BHUB_CUSTOM_PRONTA_CONSEGNA = "B2BHUB_CUSTOM_PRONTA_CONSEGNA";

    public static final class CATALOG_TYPE {

        public static final String NONE = "none"; //inutilizzabile
        public static final String CUSTOM = "custom"; //custom
        public static final String SUPPLIER = "supplier"; //supplier
        public static final String DANEA = "danea"; //danea
        public static final String DATA_ENTRY = "data_entry"; //data entry
        public static final String MARKETPLACE = "marketplace"; //marketplace
        public static final String FATTUREINCLOUD = "fattureincloud"; //fatture in cloud
    }

    public static final class STATUS {

        public static final String NONE = "none"; //da completare o inutilizzabile
        public static final String ACTIVE = "active"; //catalogo attivo
        public static final String DISABLED = "disabled"; //catalogo disabilitato
        public static final String SUSPENDED = "suspended"; //catalogo sospeso
    }

    public static final class Setting {

        public static final String catalog_inactive_start_date = "catalog_inactive_start_date";
        public static final String catalog_last_api_activity_date = "catalog_last_api_activity_date";
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getCompany() {
        return company;
    }

    public void setCompany(Long company) {
        this.company = company;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Integer getAdult_content() {
        return adult_content;
    }

    public void setAdult_content(Integer adult_content) {
        this.adult_content = adult_content;
    }

    public Long getCatalog_template() {
        return catalog_template;
    }

    public void setCatalog_template(Long catalog_template) {
        this.catalog_template = catalog_template;
    }

    public String getCatalog_type() {
        return catalog_type;
    }

    public void setCatalog_type(String catalog_type) {
        this.catalog_type = catalog_type;
    }

    /**
     * Returns null if setDefinition has never run; unlike in Billing_info, no empty node is
     * created here.
     */
    public ObjectNode getDefinition() {
        return definition;
    }

    /**
     * Only null, "" and "null" count as empty; whitespace-only text goes on to the parser.
     */
    public void setDefinition(String definition) {
        if (definition == null || definition.equals("") || definition.equals("null")) {

            this.definition = JsonNodeFactory.instance.objectNode();

        } else {

            ObjectMapper mapper = new ObjectMapper();

            try {

                JsonNode tree = mapper.readTree(definition);

                // readTree can return a non-object root. For example, "[1,2]" yields an array,
                // which is logged and replaced by an empty object instead of being cast.
                if (tree instanceof ObjectNode) {

                    this.definition = (ObjectNode) tree;

                } else {

                    this.definition = JsonNodeFactory.instance.objectNode();
                    logger.error("error during parsing of catalog.definition for {} catalog with definition: {}", getId(), definition);
                }

            } catch (Exception ex) {

                // Any exception is caught, so both parse errors and runtime failures leave
                // definition as an empty object.
                this.definition = JsonNodeFactory.instance.objectNode();
                logger.error("error during parsing of catalog.definition for {} catalog with definition: {}", getId(), definition, ex);
            }

        }

    }
    
    /**
     * Returns null if setSetting has never run.
     */
    public ObjectNode getSetting() {
        return setting;
    }

    /**
     * Same rules as setDefinition, except that only IOException is caught. Jackson's parse errors
     * extend IOException, so malformed text such as "{a" still falls back to an empty object,
     * while a runtime exception would propagate.
     */
    public void setSetting(String setting) {

        if (setting == null || setting.equals("") || setting.equals("null")) {

            this.setting = JsonNodeFactory.instance.objectNode();

        } else {

            ObjectMapper mapper = new ObjectMapper();

            try {

                JsonNode tree = mapper.readTree(setting);

                if (tree instanceof ObjectNode) {

                    this.setting = (ObjectNode) tree;

                } else {

                    this.setting = JsonNodeFactory.instance.objectNode();
                    logger.error("error during parsing of catalog.setting for {} catalog with setting: {}", getId(), setting);
                }

            } catch (IOException ex) {

                logger.error("error during parsing of catalog.setting for {} catalog with setting: {}", getId(), setting, ex);
                this.setting = JsonNodeFactory.instance.objectNode();
            }

        }

    }

    public Long getCredential() {
        return credential;
    }

    public void setCredential(Long credential) {
        this.credential = credential;
    }

    public Long getChannel() {
        return channel;
    }

    public void setChannel(Long channel) {
        this.channel = channel;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Stores any string as given; the value is not checked against STATUS.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public Date getSource_date() {
        return source_date;
    }

    public void setSource_date(Date source_date) {
        this.source_date = source_date;
    }

    public Integer getHide_wizard() {
        return hide_wizard;
    }

    public void setHide_wizard(Integer hide_wizard) {
        this.hide_wizard = hide_wizard;
    }

    public Date getImport_date() {
        return import_date;
    }

    public void setImport_date(Date import_date) {
        this.import_date = import_date;
    }

    public Integer getSplit_variations() {
        return split_variations;
    }

    public void setSplit_variations(Integer split_variations) {
        this.split_variations = split_variations;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    /**
     * Together with getId and setId, this implements WithIdAndModified.
     */
    @Override
    public Date getModified() {
        return modified;
    }

    @Override
    public void setModified(Date modified) {
        this.modified = modified;
    }
}
