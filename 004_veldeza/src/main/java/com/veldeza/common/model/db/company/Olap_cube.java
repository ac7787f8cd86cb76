/*
 * Holds one record as a plain mutable bean, with no parsing or checks. Numeric references start at
 * 0, text fields start at a fixed default, and the two dates start at null. The nested ACTION and
 * MESSAGE_CLASS classes list the text values for the action and message_class fields, and each of
 * those fields starts at its class's NONE text.
 */
package com.veldeza.common.model.db.company;

import java.util.Date;

public class Olap_cube implements CompanyTable {
    /**
     * Numeric references default to 0 rather than null, so an unset value reads back as 0. The
     * setters still accept null and store it as given.
     */
    private Long id = 0L;
    private Long count_listing = 0L;
    private Long marketplace = 0L;
    private Long channel = 0L;
    /**
     * Starts as "none", the same text as ACTION.NONE, so a freshly built object reports no action.
     */
    private String action = "none";
    /**
     * Starts at MESSAGE_CLASS.NONE's text, while message_code below starts as an empty string
     * instead.
     */
    private String message_class = "none";
    /**
     * skip and active start at 0. Their setters store any Integer, null included, without checking
     * a range.
     */
    private Integer skip = 0;
    /**
     * Both timestamps stay null until set, so callers must handle null before comparing or
     * formatting them.
     */
    private Date created = null;
    private Date modified = null;
    private Long catalog = 0L;
    private String message_code = "";
    private Integer active = 0;

    public Long getId() {
        return this.id;
    }

    public void setId(Long _id) {
        this.id = _id;
    }

    public Long getCount_listing() {
        return this.count_listing;
    }

    public void setCount_listing(Long _count_listing) {
        this.count_listing = _count_listing;
    }

    public Long getMarketplace() {
        return this.marketplace;
    }

    public void setMarketplace(Long _marketplace) {
        this.marketplace = _marketplace;
    }

    public Long getChannel() {
        return this.channel;
    }

    public void setChannel(Long _channel) {
        this.channel = _channel;
    }

    public String getAction() {
        return this.action;
    }

    public void setAction(String _action) {
        this.action = _action;
    }

    public String getMessage_class() {
        return this.message_class;
    }

    public void setMessage_class(String _message_class) {
        this.message_class = _message_class;
    }

    public Integer getSkip() {
        return this.skip;
    }

    public void setSkip(Integer _skip) {
        this.skip = _skip;
    }

    public java.util.Date getCreated() {
        return this.created;
    }

    public void setCreated(java.util.Date _created) {
        this.created = _created;
    }

    public java.util.Date getModified() {
        return this.modified;
    }

    public void setModified(java.util.Date _modified) {
        this.modified = _modified;
    }

    public Long getCatalog() {
        return this.catalog;
    }

    public void setCatalog(Long _catalog) {
        this.catalog = _catalog;
    }

    public String getMessage_code() {
        return this.message_code;
    }

    public void setMessage_code(String _message_code) {
        this.message_code = _message_code;
    }

    public Integer getActive() {
        return this.active;
    }

    public void setActive(Integer _active) {
        this.active = _active;
    }

    /**
     * Text values for the action field. setAction assigns whatever it is given, so these are not
     * enforced by this class.
     */
    public static final class ACTION {
        public static final String NONE = "none";
        public static final String INSERT = "insert";
        public static final String UPDATE = "update";
        public static final String CLOSE = "close";
        public static final String DELETE = "delete";
    }

    /**
     * Text values for message_class. As with ACTION, setMessage_class does not check its argument
     * against them.
     */
    public static final class MESSAGE_CLASS {
        public static final String NONE = "none";
        public static final String FATAL = "fatal";
        public static final String ERROR = "error";
        public static final String WARNING = "warning";
        public static final String INFO = "info";
    }
}
