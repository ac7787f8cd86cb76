/*
 * Holds one order row as a mutable bean: a supplier reference, a code, status and message text,
 * separate dates for each status step, a note, and a JSON driver_info object. Plain setters store
 * values as given. Only driver_info is converted: it is parsed from JSON text into an ObjectNode,
 * and blank, "null" or unreadable input falls back to an empty object. Parse failures are logged
 * with getId(), so calling setId before setDriver_info gives useful log lines; before that they
 * show the default 0. The nested STATUS and MESSAGE_CLASS classes list the texts the status and
 * message_class fields use, and both fields start at their NONE value.
 */
package com.veldeza.common.model.db.company;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.db.WithIdAndModified;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Order_head_supplier implements CompanyTable, WithIdAndModified {

    /**
     * Used only to report driver_info text that cannot be turned into a JSON object.
     */
    private static final Logger logger = LoggerFactory.getLogger(Order_head_supplier.class);

    /**
     * Text values for the status field. setStatus stores any string, and each date_* field is set
     * on its own, so nothing here ties a status to its date.
     */
    public static final class STATUS {
        public static final String NONE = "none";
        public static final String PENDING = "pending";
        public static final String ACCEPTED_PARTIAL = "accepted_partial";
        public static final String ACCEPTED = "accepted";
        public static final String SHIPPED_PARTIAL = "shipped_partial";
        public static final String SHIPPED = "shipped";
        public static final String REFUSED = "refused";
        public static final String STANDBY = "standby";
    }

    /**
     * The same five texts as Olap_cube.MESSAGE_CLASS, declared again for this table's
     * message_class field.
     */
    public static final class MESSAGE_CLASS {
        public static final String NONE = "none";
        public static final String INFO = "info";
        public static final String WARNING = "warning";
        public static final String ERROR = "error";
        public static final String FATAL = "fatal";
    }

    private Long id = 0L;
    private Long supplier = 0L;
    private String code = "";
    private Date date_pending = null;
    private String status = "none";
    private String message_class = "none";
    private String message_code = "";
    private String message_content = "";
    /**
     * pending is an Integer starting at 0 and is kept apart from the status text. Nothing in this
     * class keeps the two in step.
     */
    private Integer pending = 0;
    private Date date_accepted = null;
    private Date date_shipped = null;
    private Date date_refused = null;
    private String note = "";
    /**
     * Null until read or set. The getter replaces null with an empty object, so it never returns
     * null.
     */
    private ObjectNode driver_info = null;
    private Date created = null;
    private Date modified = null;


    @Override
    public Long getId() {
        return this.id;
    }

    @Override
    public void setId(Long _id) {
        this.id = _id;
    }

    public Long getSupplier() {
        return this.supplier;
    }

    public void setSupplier(Long _supplier) {
        this.supplier = _supplier;
    }

    public String getCode() {
        return this.code;
    }

    public void setCode(String _code) {
        this.code = _code;
    }

    public java.util.Date getDate_pending() {
        return this.date_pending;
    }

    public void setDate_pending(java.util.Date _date_pending) {
        this.date_pending = _date_pending;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String _status) {
        this.status = _status;
    }

    public String getMessage_class() {
        return this.message_class;
    }

    public void setMessage_class(String _message_class) {
        this.message_class = _message_class;
    }

    public String getMessage_code() {
        return this.message_code;
    }

    public void setMessage_code(String _message_code) {
        this.message_code = _message_code;
    }

    public String getMessage_content() {
        return this.message_content;
    }

    public void setMessage_content(String _message_content) {
        this.message_content = _message_content;
    }

    public Integer getPending() {
        return this.pending;
    }

    public void setPending(Integer _pending) {
        this.pending = _pending;
    }

    public java.util.Date getDate_accepted() {
        return this.date_accepted;
    }

    public void setDate_accepted(java.util.Date _date_accepted) {
        this.date_accepted = _date_accepted;
    }

    public java.util.Date getDate_shipped() {
        return this.date_shipped;
    }

    public void setDate_shipped(java.util.Date _date_shipped) {
        this.date_shipped = _date_shipped;
    }

    public java.util.Date getDate_refused() {
        return this.date_refused;
    }

    public void setDate_refused(java.util.Date _date_refused) {
        this.date_refused = _date_refused;
    }

    public String getNote() {
        return this.note;
    }

    public void setNote(String _note) {
        this.note = _note;
    }

    public ObjectNode getDriver_info() {
        // Creates an empty object on first read and keeps it, so changes made to the returned node
        // persist on this instance.
        if (driver_info == null) {
            driver_info = JsonNodeFactory.instance.objectNode();
        }
        return this.driver_info;
    }

    public void setDriver_info(String _driver_info) {
        // Null, empty or whitespace-only text and the literal "null" all mean no data. They yield
        // an empty object without attempting a parse.
        if (StringUtils.isBlank(_driver_info) || _driver_info.equals("null")) {
            this.driver_info = JsonNodeFactory.instance.objectNode();
        } else {
            try {
                ObjectMapper mapper = new ObjectMapper();
                // readTree returns a JsonNode, and the cast succeeds only for a JSON object. Input
                // such as "[1,2]" parses to an array, the cast throws ClassCastException, and
                // control lands in the catch below.
                this.driver_info = (ObjectNode) mapper.readTree(_driver_info);
            } catch (Exception e) {
                // The two placeholders take the id and the raw text. SLF4J logs the trailing
                // exception with its stack trace. The field is then reset to an empty object, so
                // later getDriver_info calls still return an object.
                logger.error("error reading driver_info for order_head_supplier {}: {}", getId(), _driver_info, e);
                this.driver_info = JsonNodeFactory.instance.objectNode();
            }
        }
    }

    public java.util.Date getCreated() {
        return this.created;
    }

    public void setCreated(java.util.Date _created) {
        this.created = _created;
    }

    @Override
    public java.util.Date getModified() {
        return this.modified;
    }

    @Override
    public void setModified(java.util.Date _modified) {
        this.modified = _modified;
    }
}
