/*
 * Holds one billing record for a company: an order, the document produced for it, a message with a
 * severity class, a numeric status and two free-form JSON objects. The JSON fields arrive as text
 * through their setters. The setters parse that text into an ObjectNode and fall back to an empty
 * object on blank, "null" or unparseable input, so once set the fields are never null. Their
 * getters create an empty node on first use and return the stored node itself, so edits made by
 * callers change this record. STATUS and MESSAGE_CLASS hold the allowed codes, and resetInfo
 * clears the outcome fields so a record can be reused.
 */
package com.veldeza.common.model.db.company;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.db.WithIdAndModified;
import com.veldeza.common.model.json.BillingInfoDriverInfo;

import java.util.Date;

import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Billing_info implements CompanyTable, WithIdAndModified {

    private static final Logger logger = LoggerFactory.getLogger(Billing_info.class);
    
    /**
     * Numeric codes stored in status. getName turns a code into its label, so getName(3) gives
     * "PROCESSED", while null or an unknown code such as 7 gives "n/a".
     */
    public static final class STATUS {

        public static final int NONE = 0; //inutilizzabile
        public static final int PENDING = 1; //non elaborato
        public static final int WAITING = 2; //elaborato in attesa della nuova info
        public static final int PROCESSED = 3; //tutta l'informazione è stata elaborata
        public static final int CANCELLED = 4; //annullate
        public static final int FAILED = 5; //fallite

        public static String getName(Integer key) {
            if(key != null){
                switch (key) {
                    case NONE:
                        return "NONE";
                    case PENDING:
                        return "PENDING";
                    case WAITING:
                        return "WAITING";
                    case PROCESSED:
                        return "PROCESSED";
                    case CANCELLED:
                        return "CANCELLED";
                    case FAILED:
                        return "FAILED";
                }
            }
            return "n/a";
        }
    }

    /**
     * Severity strings stored in message_class; a new record starts at NONE.
     */
    public static final class MESSAGE_CLASS {

        public static final String NONE = "none"; //inutilizzabile
        public static final String INFO = "info"; //info
        public static final String WARNING = "warning"; //warning
        public static final String ERROR = "error"; //error
        public static final String FATAL = "fatal"; //fatal
    }

    /**
     * Fields start as zero, empty string or NONE rather than null, except the dates and the two
     * JSON nodes.
     */
    private Long id = 0L;
    private Long billing = 0L;
    private String document_id = "";
    private String document_type = ""; //tipo del documento
    private Long order_head = 0L;
    private Date date_document = null; //data del documento
    private String message_class = MESSAGE_CLASS.NONE; //none, info, warning, error, fatal
    private String message_content = "";
    private String message_code = "";
    /**
     * The starting value 0 matches STATUS.NONE.
     */
    private Integer status = 0;
    private ObjectNode driver_info = null;
    private ObjectNode extra_info = null;
    private Date created = null;
    private Date modified = null;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public String getDocument_id() {
        return document_id;
    }

    public void setDocument_id(String document_id) {
        this.document_id = document_id;
    }

    public Long getOrder_head() {
        return order_head;
    }

    public void setOrder_head(Long order_head) {
        this.order_head = order_head;
    }

    public String getMessage_class() {
        return message_class;
    }

    public void setMessage_class(String message_class) {
        this.message_class = message_class;
    }

    public String getMessage_content() {
        return message_content;
    }

    public void setMessage_content(String message_content) {
        this.message_content = message_content;
    }

    public String getMessage_code() {
        return message_code;
    }

    public void setMessage_code(String message_code) {
        this.message_code = message_code;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    /**
     * Creates and keeps an empty node the first time it is called, so callers can add fields to
     * the returned node directly.
     */
    public ObjectNode getDriver_info() {

        if (driver_info == null) {
            driver_info = JsonNodeFactory.instance.objectNode();
        }

        return driver_info;
    }

    /**
     * Accepts JSON text, not a node.
     */
    public void setDriver_info(String driver_info) {

        if (StringUtils.isBlank(driver_info) || driver_info.equals("null")) {

            this.driver_info = JsonNodeFactory.instance.objectNode();

        } else {

            try {

                ObjectMapper mapper = new ObjectMapper();
                // A non-object root such as "[1,2]" fails this cast with a ClassCastException. The
                // catch below handles that too, so the field ends up as an empty object.
                this.driver_info = (ObjectNode) mapper.readTree(driver_info);

            } catch (Exception ex) {

                logger.error("error reading driver_info for billing_info {}: {}", getId(), driver_info, ex);
                this.driver_info = JsonNodeFactory.instance.objectNode();
            }

        }

    }

    public ObjectNode getExtra_info() {
        if (extra_info == null) {
            extra_info = JsonNodeFactory.instance.objectNode();
        }
        return extra_info;
    }

    /**
     * Same parsing and fallback rules as setDriver_info.
     */
    public void setExtra_info(String extra_info) {

        if (StringUtils.isBlank(extra_info) || extra_info.equals("null")) {

            this.extra_info = JsonNodeFactory.instance.objectNode();

        } else {

            try {

                ObjectMapper mapper = new ObjectMapper();
                this.extra_info = (ObjectNode) mapper.readTree(extra_info);

            } catch (Exception ex) {

                logger.error("error reading extra_info for billing_info {}: {}", getId(), extra_info, ex);
                this.extra_info = JsonNodeFactory.instance.objectNode();
            }

        }

    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    @Override
    public Date getModified() {
        return modified;
    }

    @Override
    public void setModified(Date modified) {
        this.modified = modified;
    }

    /**
     * Reads the field directly rather than through the getter, so it can hit a null driver_info
     * before any setter or getter has run. That NullPointerException, and the one raised when get
     * returns null for a missing key, are swallowed and "" is returned. With driver_info {"k":5}
     * and a property whose key is "k", the result is "5".
     */
    @Transient
    public String extractDriverInfoField(BillingInfoDriverInfo.Property field) {

        String ret = "";

        try {

            ret = driver_info.get(field.getKey()).asText();

        } catch (Exception ex) {

            // campo assente o driver_info non valorizzato: stringa vuota
        }

        return ret;
    }

    /**
     * Clears the outcome fields so the record can be processed again; id, order_head,
     * document_type, driver_info and both timestamps are kept. extra_info goes back to null, so
     * the next getExtra_info call returns a fresh empty node.
     */
    @Transient
    public void resetInfo() {
        message_class = MESSAGE_CLASS.NONE;
        message_content = "";
        message_code = "";
        status = 0;
        document_id = "";
        date_document = null;
        billing = 0L;
        extra_info = null;
    }

    public Date getDate_document() {
        return date_document;
    }

    public void setDate_document(Date date_document) {
        this.date_document = date_document;
    }

    public Long getBilling() {
        return billing;
    }

    public void setBilling(Long billing) {
        this.billing = billing;
    }

    public String getDocument_type() {
        return document_type;
    }

    public void setDocument_type(String document_type) {
        this.document_type = document_type;
    }

}
