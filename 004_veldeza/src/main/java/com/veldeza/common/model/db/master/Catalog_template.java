/*
 * Holds one catalog template record as a mutable bean whose getters and setters read and write
 * private fields directly, with two exceptions for JSON content. The definition field is parsed
 * from a string by setDefinition, which throws on malformed input, and getDefinition creates an
 * empty JSON object on first access if nothing was set. The metric field is parsed by setMetric,
 * which instead stores null when parsing fails. Two nested constant classes supply string values
 * for catalog_type and code. Apart from this JSON parsing, no setter checks or converts its
 * argument.
 */
package com.veldeza.common.model.db.master;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Date;

/**
 * Most fields start from a non-null default (0, 0.0, an empty string or "none"). The exceptions
 * are definition, metric, origin_date, created and modified, which begin as null. Every plain
 * setter accepts null, so a caller can replace any default with null.
 */
public class Catalog_template implements MasterTable {


    /**
     * setDefinition puts getId() in its error message. Setting the id before the definition lets a
     * parse failure name the record; otherwise the message shows the default 0.
     */
    private Long id = 0L; 
    private Long supplier = 0L; 
    /**
     * Stays null until getDefinition or setDefinition runs. Code in this class that reads the
     * field directly cannot assume it is non-null, but callers going through getDefinition always
     * receive an object node.
     */
    private ObjectNode definition = null; 
    private String name = ""; 
    private String code = ""; 
    /**
     * The default "none" has the same text as CATALOG_TYPE.NONE, but setCatalog_type stores any
     * string without checking it, including values outside CATALOG_TYPE.
     */
    private String catalog_type = "none"; 
    private String lang = ""; 
    private java.util.Date origin_date = null; 
    private String currency = ""; 
    /**
     * Integer settings like this one, vat_included, adult_content, showcase and orderby default to
     * 0 and are stored exactly as passed, so any integer or null is accepted.
     */
    private Integer allow_demo = 0; 
    /**
     * Null until setMetric is called. setMetric also sets it back to null when its string is not
     * valid JSON, so getMetric can return null.
     */
    private JsonNode metric = null; 
    private String description = ""; 
    private Integer vat_included = 0; 
    /**
     * Stored as passed, with no range check. After setVat_perc(null), unboxing the getter's result
     * into a double throws NullPointerException.
     */
    private Double vat_perc = 0.0; 
    private String homepage = ""; 
    private Integer adult_content = 0; 
    private Integer showcase = 0; 
    private String icon = ""; 
    private String requirements = ""; 
    private String category = ""; 
    private Integer orderby = 0; 
    /**
     * The class never fills in created or modified itself; they change only through their setters.
     */
    private java.util.Date created = null; 
    private java.util.Date modified = null; 

    /**
     * Values for catalog_type. setCatalog_type keeps the caller's string object unchanged, so a
     * value read from elsewhere must be compared with these using equals, not ==.
     */
    public static final class CATALOG_TYPE {
        /** Indicate that the file its a generic file and the catalog entry mode has to be set by users */
        public static final String NONE = "none";
        /** Indicate that the catalog its a personal catalog, not associated with any provider and managed experiencially by users. [Cataloghi Personali] */
        public static final String CUSTOM = "custom";
        /** Indicate that the catalog is provided by a supplier. [Cataloghi dei fornitori] */
        public static final String SUPPLIER = "supplier";
        /**         * Indicate that the catalog its a Danea Article Catalog file.         */
        public static final String DANEA = "danea";
        /**         * Indicate that CUSTOM catalogs has to be managed by matrix file like tabular texts or spreadsheet         */
        public static final String DATA_ENTRY = "data_entry";
        /** Indicate that the catalog is provided by MARKETPLACES. [Cataloghi Marketplace] */
        public static final String MARKETPLACE = "marketplace";
        
        /**
         * Indicate that the file its a fattureincloud file
         */
        public static final String FATTUREINCLOUD = "fattureincloud";
    }

    /**
     * Values for the code field; the text of each constant is identical to its own name. Matching
     * is case-sensitive, so B2Bires, B2Bires_WS_IT and B2BIRES_IT are three distinct codes, and
     * WWT_es differs in case from the other WWT_ codes.
     */
    public static final class CODE {
        public static final String DATA_ENTRY = "DATA_ENTRY";
        public static final String ESPRINET = "ESPRINET";
        public static final String DANEA = "DANEA";
        public static final String CUSTOM = "CUSTOM";
        public static final String MARKETPLACE = "MARKETPLACE";
        public static final String BIGBUY_IT = "BIGBUY_IT";
        public static final String SCABOO_COMPARATOR = "SCABOO_COMPARATOR";
        public static final String BIGBUY_EN = "BIGBUY_EN";
        public static final String BIGBUY_DE = "BIGBUY_DE";
        public static final String BIGBUY_FR = "BIGBUY_FR";
        public static final String BIGBUY_ES = "BIGBUY_ES";
        public static final String SHOPRICOMINCIODATRE = "SHOPRICOMINCIODATRE";
        public static final String OLD_POWERTECHSTORE = "OLD_POWERTECHSTORE";
        public static final String GRIFFATI_EBAY_IT = "GRIFFATI_EBAY_IT";
        public static final String GRIFFATI_AMAZON_IT = "GRIFFATI_AMAZON_IT";
        public static final String WWT_IT = "WWT_IT";
        public static final String EDSGROUP_IT = "EDSGROUP_IT";
        public static final String MEDIATOY_IT = "MEDIATOY_IT";
        public static final String RMG_IT = "RMG_IT";
        public static final String RMG_FR = "RMG_FR";
        public static final String RMG_ES = "RMG_ES";
        public static final String RMG_DE = "RMG_DE";
        public static final String RMG_EN = "RMG_EN";
        public static final String ANTONACCI = "ANTONACCI";
        public static final String TONERSHOPPING = "TONERSHOPPING";
        public static final String BTSWHOLESALER_IT = "BTSWHOLESALER_IT";
        public static final String BEAUTYFORT_IT = "BEAUTYFORT_IT";
        public static final String BIMAGO_IT = "BIMAGO_IT";
        public static final String ARIETE = "ARIETE";
        public static final String BRANDSDISTRIBUTION_EBAY_IT_API = "BRANDSDISTRIBUTION_EBAY_IT_API";
        public static final String LEDLUX = "LEDLUX";
        public static final String BRANDSDISTRIBUTION_AMAZON_IT_API = "BRANDSDISTRIBUTION_AMAZON_IT_API";
        public static final String BRANDSDISTRIBUTION_EBAY_DE_API = "BRANDSDISTRIBUTION_EBAY_DE_API";
        public static final String BRANDSDISTRIBUTION_EBAY_FR_API = "BRANDSDISTRIBUTION_EBAY_FR_API";
        public static final String BRANDSDISTRIBUTION_EBAY_EN_API = "BRANDSDISTRIBUTION_EBAY_EN_API";
        public static final String BRANDSDISTRIBUTION_EBAY_ES_API = "BRANDSDISTRIBUTION_EBAY_ES_API";
        public static final String BRANDSDISTRIBUTION_AMAZON_EN_API = "BRANDSDISTRIBUTION_AMAZON_EN_API";
        public static final String BRANDSDISTRIBUTION_AMAZON_DE_API = "BRANDSDISTRIBUTION_AMAZON_DE_API";
        public static final String BRANDSDISTRIBUTION_AMAZON_ES_API = "BRANDSDISTRIBUTION_AMAZON_ES_API";
        public static final String BRANDSDISTRIBUTION_AMAZON_FR_API = "BRANDSDISTRIBUTION_AMAZON_FR_API";
        public static final String GOOGLESHOPPING_COMPARATOR = "GOOGLESHOPPING_COMPARATOR";
        public static final String FATTUREINCLOUD = "FATTUREINCLOUD";
        public static final String B2BHUB_SPECIAL_ITA = "B2BHUB_SPECIAL_ITA";
        public static final String B2BHUB_TECH_ITA = "B2BHUB_TECH_ITA";
        public static final String B2BHUB_REVERSE_ITA = "B2BHUB_REVERSE_ITA";
        public static final String CUSTOM_MIKANDWAY = "CUSTOM_MIKANDWAY";
        public static final String B2BHUB_SPECIAL_EN = "B2BHUB_SPECIAL_EN";
        public static final String B2BHUB_TECH_EN = "B2BHUB_TECH_EN";
        public static final String B2BHUB_REVERSE_EN = "B2BHUB_REVERSE_EN";
        public static final String MEDEA_MUSICA_IT = "MEDEA_MUSICA_IT";
        public static final String B2BPRICY_EBAY = "B2BPRICY_EBAY";
        public static final String B2BPRICY_AMAZON = "B2BPRICY_AMAZON";
        public static final String KIDSDISTRIBUTION_EBAY_IT_API = "KIDSDISTRIBUTION_EBAY_IT_API";
        public static final String KIDSDISTRIBUTION_AMAZON_IT_API = "KIDSDISTRIBUTION_AMAZON_IT_API";
        public static final String KIDSDISTRIBUTION_AMAZON_EN_API = "KIDSDISTRIBUTION_AMAZON_EN_API";
        public static final String KIDSDISTRIBUTION_EBAY_EN_API = "KIDSDISTRIBUTION_EBAY_EN_API";
        public static final String STOCK_FIRMATI_EBAY_IT = "STOCK_FIRMATI_EBAY_IT";
        public static final String STOCK_FIRMATI_AMAZON_IT = "STOCK_FIRMATI_AMAZON_IT";
        public static final String B2Bires = "B2Bires";
        public static final String B2BHUB_FASHION_LISCIO_ITA = "B2BHUB_FASHION_LISCIO_ITA";
        public static final String B2BHUB_FASHION_VARIANTI_ITA = "B2BHUB_FASHION_VARIANTI_ITA";
        public static final String NAUTIMARKET_IT = "NAUTIMARKET_IT";
        public static final String NAUTIMARKET_EN = "NAUTIMARKET_EN";
        public static final String STOCK_FIRMATI_EBAY_EN = "STOCK_FIRMATI_EBAY_EN";
        public static final String STOCK_FIRMATI_AMAZON_EN = "STOCK_FIRMATI_AMAZON_EN";
        public static final String STOCK_FIRMATI_EBAY_FR = "STOCK_FIRMATI_EBAY_FR";
        public static final String STOCK_FIRMATI_AMAZON_FR = "STOCK_FIRMATI_AMAZON_FR";
        public static final String STOCK_FIRMATI_EBAY_ES = "STOCK_FIRMATI_EBAY_ES";
        public static final String STOCK_FIRMATI_EBAY_DE = "STOCK_FIRMATI_EBAY_DE";
        public static final String STOCK_FIRMATI_AMAZON_ES = "STOCK_FIRMATI_AMAZON_ES";
        public static final String STOCK_FIRMATI_AMAZON_DE = "STOCK_FIRMATI_AMAZON_DE";
        public static final String B2BIRES_IT = "B2BIRES_IT";
        public static final String TERMINALVIDEO = "TERMINALVIDEO";
        public static final String NOVAENGEL_API = "NOVAENGEL_API";
        public static final String BIGBUY_HR = "BIGBUY_HR";
        public static final String BIGBUY_SI = "BIGBUY_SI";
        public static final String CASSANOVA_API = "CASSANOVA_API";
        public static final String B2BHUB_SEXXXY_LISCIO_ITA = "B2BHUB_SEXXXY_LISCIO_ITA";
        public static final String B2BHUB_CUSTOM = "B2BHUB_CUSTOM";
        public static final String DIMO = "DIMO";
        public static final String CUSTOM_SCABOO_SUPPLIER = "CUSTOM_SCABOO_SUPPLIER";
        public static final String STARTER_DROP = "STARTER_DROP";
        public static final String B2Bires_WS_IT = "B2Bires_WS_IT";
        public static final String TBTRADE = "TBTRADE";
        public static final String DROPSHIPTRADERS = "DROPSHIPTRADERS";
        public static final String B2BHUB_PROMO_NETTO = "B2BHUB_PROMO_NETTO";
        public static final String B2BHUB_ECOMMERCE = "B2BHUB_ECOMMERCE";
        public static final String GRIFFATI_API_EBAY = "GRIFFATI_API_EBAY";
        public static final String GRIFFATI_API_AMAZON = "GRIFFATI_API_AMAZON";
        public static final String B2BHUB_CUSTOM_PRONTA_CONSEGNA = "B2BHUB_CUSTOM_PRONTA_CONSEGNA";
        public static final String ITALJAPAN_API = "ITALJAPAN_API";
        public static final String BDROPPY_EBAY_IT_API = "BDROPPY_EBAY_IT_API";
        public static final String VIDAXL = "VIDAXL";
        public static final String BTSWHOLESALER_EN = "BTSWHOLESALER_EN";
        public static final String ESSEEFFE = "ESSEEFFE";
        public static final String COSTWAY = "COSTWAY";
        public static final String MADTEC_DE = "MADTEC_DE";
        public static final String ZOODROP = "ZOODROP";
        public static final String COMETA = "COMETA";
        public static final String POWERGAME = "POWERGAME";
        public static final String ICINTRACOM = "ICINTRACOM";
        public static final String MADTEC_IT = "MADTEC_IT";
        public static final String RUNNERTECHSTORE = "RUNNERTECHSTORE";
        public static final String CLOUDMARKT = "CLOUDMARKT";
        public static final String ABACOINTERNATIONAL = "ABACOINTERNATIONAL";
        public static final String NEWMEDIASHOP = "NEWMEDIASHOP";
        public static final String MEGASUR = "MEGASUR";
        public static final String DEPAU = "DEPAU";
        public static final String LIFE365 = "LIFE365";
        public static final String POWERTECHSTORE = "POWERTECHSTORE";
        public static final String FKSHOP_DE = "FKSHOP_DE";
        public static final String FORNITURAIDRAULICA = "FORNITURAIDRAULICA";
        public static final String WWT_FR = "WWT_FR";
        public static final String WWT_DE = "WWT_DE";
        public static final String WWT_es = "WWT_es";
        public static final String WWT_PL = "WWT_PL";
        public static final String ESPRINET_EWC = "ESPRINET_EWC";
    }

    public java.lang.Long getId() { 
        return id; 
    } 
    public void setId(java.lang.Long id) { 
        this.id = id; 
    } 

    public java.lang.Long getSupplier() { 
        return supplier; 
    } 
    public void setSupplier(java.lang.Long supplier) { 
        this.supplier = supplier; 
    } 

    /**
     * On the first call with nothing set, this creates and stores an empty object node, so it
     * never returns null. It returns the stored node itself, so fields added through the result
     * remain in this record.
     */
    public ObjectNode getDefinition() { 
        if (definition == null) {
            definition = JsonNodeFactory.instance.objectNode();
        }
        return definition; 
    } 
    /**
     * Null or "" gives an empty object node, matching the getter's default. Otherwise the text is
     * parsed with a fresh ObjectMapper; for example "{\"x\":1}" yields an object whose field x is
     * 1. Text that Jackson cannot parse raises IOException, which is rethrown below as an
     * unchecked exception. Valid JSON that is not an object, such as "[1]", fails the ObjectNode
     * cast with ClassCastException, and this method does not catch it.
     */
    public void setDefinition(java.lang.String definition) { 
        if (definition == null || definition.equals("")) {
            this.definition = JsonNodeFactory.instance.objectNode();
        } else {
            try {
                ObjectMapper mapper = new ObjectMapper();
                this.definition = (ObjectNode)mapper.readTree(definition);
            } catch (IOException ex) {
                // Wraps the parse failure with the record's id and keeps the original exception as
                // its cause, so callers see an unchecked error instead of a declared IOException.
                throw new RuntimeException("Error parsing catalog_template " + getId(), ex);
            }
        }
    } 

    public java.lang.String getName() { 
        return name; 
    } 
    public void setName(java.lang.String name) { 
        this.name = name; 
    } 

    public java.lang.String getCode() { 
        return code; 
    } 
    public void setCode(java.lang.String code) { 
        this.code = code; 
    } 

    public java.lang.String getCatalog_type() { 
        return catalog_type; 
    } 
    public void setCatalog_type(java.lang.String catalog_type) { 
        this.catalog_type = catalog_type; 
    } 

    public java.lang.String getLang() { 
        return lang; 
    } 
    public void setLang(java.lang.String lang) { 
        this.lang = lang; 
    } 

    public java.util.Date getOrigin_date() { 
        // Returns the stored Date object itself, so changing it through the result changes this
        // record. The same holds for created and modified.
        return origin_date; 
    } 
    public void setOrigin_date(java.util.Date origin_date) { 
        this.origin_date = origin_date; 
    } 

    public java.lang.String getCurrency() { 
        return currency; 
    } 
    public void setCurrency(java.lang.String currency) { 
        this.currency = currency; 
    } 

    public java.lang.Integer getAllow_demo() { 
        return allow_demo; 
    } 
    public void setAllow_demo(java.lang.Integer allow_demo) { 
        this.allow_demo = allow_demo; 
    } 

    public JsonNode getMetric() { 
        return metric; 
    } 
    /**
     * Null or "" is replaced by "{}" and parsed into an empty object node. Unlike setDefinition,
     * this accepts any JSON value because the field is a JsonNode: "[1,2]" is stored as an array
     * node and "5" as a numeric node.
     */
    public void setMetric(String json_string) { 


        if (json_string == null || json_string.equals(""))
            json_string = "{}";

        // A new ObjectMapper is built on each call, so no parser state is shared between calls or
        // instances.
        ObjectMapper mapper = new ObjectMapper();
        JsonNode actualObj = null;
        try {
            actualObj = mapper.readTree(json_string);
        } catch (IOException e) {
            // A parse failure is swallowed. The field is overwritten with null, which discards any
            // earlier metric, and no exception reaches the caller.
            actualObj = null;
        }
        this.metric = actualObj;
    } 

    public java.lang.String getDescription() { 
        return description; 
    } 
    public void setDescription(java.lang.String description) { 
        this.description = description; 
    } 

    public java.lang.Integer getVat_included() { 
        return vat_included; 
    } 
    public void setVat_included(java.lang.Integer vat_included) { 
        this.vat_included = vat_included; 
    } 

    public java.lang.Double getVat_perc() { 
        return vat_perc; 
    } 
    public void setVat_perc(java.lang.Double vat_perc) { 
        this.vat_perc = vat_perc; 
    } 

    public java.lang.String getHomepage() { 
        return homepage; 
    } 
    public void setHomepage(java.lang.String homepage) { 
        this.homepage = homepage; 
    } 

    public java.lang.Integer getAdult_content() { 
        return adult_content; 
    } 
    public void setAdult_content(java.lang.Integer adult_content) { 
        this.adult_content = adult_content; 
    } 

    public java.lang.Integer getShowcase() { 
        return showcase; 
    } 
    public void setShowcase(java.lang.Integer showcase) { 
        this.showcase = showcase; 
    } 

    public java.lang.String getIcon() { 
        return icon; 
    } 
    public void setIcon(java.lang.String icon) { 
        this.icon = icon; 
    } 

    public java.lang.String getRequirements() { 
        return requirements; 
    } 
    public void setRequirements(java.lang.String requirements) { 
        this.requirements = requirements; 
    } 

    public java.lang.String getCategory() { 
        return category; 
    } 
    public void setCategory(java.lang.String category) { 
        this.category = category; 
    } 

    public java.lang.Integer getOrderby() { 
        return orderby; 
    } 
    public void setOrderby(java.lang.Integer orderby) { 
        this.orderby = orderby; 
    } 

    public java.util.Date getCreated() { 
        return created; 
    } 
    public void setCreated(java.util.Date created) { 
        this.created = created; 
    } 

    public java.util.Date getModified() { 
        return modified; 
    } 
    public void setModified(java.util.Date modified) { 
        this.modified = modified; 
    } 

}
