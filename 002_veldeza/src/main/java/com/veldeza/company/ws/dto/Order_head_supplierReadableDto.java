/*
 * Holds one supplier-side order record in a display-ready form: a Long id and supplier, dates and
 * text as already formatted Strings, an Integer pending value and a nested JSON object for
 * driver_info. It only stores values. Each getter returns what its setter last stored, or null
 * before that.
 */
package com.veldeza.company.ws.dto;

import com.fasterxml.jackson.databind.node.ObjectNode;

public class Order_head_supplierReadableDto {
    
    private Long id;
    private Long supplier;
    private String code;
    /**
     * date_pending, date_accepted, date_shipped and date_refused are separate Strings. Nothing
     * here keeps them consistent with status or with each other, so any combination can be set.
     */
    private String date_pending;
    private String status;
    private String message_class;
    private String message_code;
    private String message_content;
    /**
     * An Integer, not a boolean, so callers can store any number or leave it null. The class gives
     * no meaning to particular values.
     */
    private Integer pending;
    private String date_accepted;
    private String date_shipped;
    private String date_refused;
    private String note;
    /**
     * A Jackson ObjectNode, so it holds a JSON object with any keys. The getter returns the same
     * tree, and edits through it change this object's content.
     */
    private ObjectNode driver_info;
    /**
     * created and modified are Strings here too, so their format is whatever the filling code
     * wrote.
     */
    private String created;
    private String modified;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSupplier() {
        return supplier;
    }

    public void setSupplier(Long supplier) {
        this.supplier = supplier;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDate_pending() {
        return date_pending;
    }

    public void setDate_pending(String date_pending) {
        this.date_pending = date_pending;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage_class() {
        return message_class;
    }

    public void setMessage_class(String message_class) {
        this.message_class = message_class;
    }

    public String getMessage_code() {
        return message_code;
    }

    public void setMessage_code(String message_code) {
        this.message_code = message_code;
    }

    public String getMessage_content() {
        return message_content;
    }

    public void setMessage_content(String message_content) {
        this.message_content = message_content;
    }

    public Integer getPending() {
        return pending;
    }

    public void setPending(Integer pending) {
        this.pending = pending;
    }

    public String getDate_accepted() {
        return date_accepted;
    }

    public void setDate_accepted(String date_accepted) {
        this.date_accepted = date_accepted;
    }

    public String getDate_shipped() {
        return date_shipped;
    }

    public void setDate_shipped(String date_shipped) {
        this.date_shipped = date_shipped;
    }

    public String getDate_refused() {
        return date_refused;
    }

    public void setDate_refused(String date_refused) {
        this.date_refused = date_refused;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public ObjectNode getDriver_info() {
        return driver_info;
    }

    public void setDriver_info(ObjectNode driver_info) {
        this.driver_info = driver_info;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

}
