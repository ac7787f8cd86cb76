/*
 * Holds one billing record in a display-ready form: ids and references as Long, dates and every
 * text field as already formatted Strings, and two nested JSON objects. Nothing here parses,
 * checks or converts a value. Each getter returns exactly what its setter last stored, or null
 * until it is set.
 */
package com.veldeza.company.ws.dto;

import com.fasterxml.jackson.databind.node.ObjectNode;

public class Billing_infoReadableDto {
    
    private Long id;
    private Long billing;
    private String document_id;
    private String document_type;
    private Long order_head;
    /**
     * Held as a String rather than a Date, like created and modified below. Any date format is
     * therefore fixed by whoever fills the object, and sorting these fields compares text, not
     * time.
     */
    private String date_document;
    /**
     * message_class, message_content and message_code are three independent strings. No code here
     * requires them to be set together.
     */
    private String message_class;
    private String message_content;
    private String message_code;
    private String status;
    /**
     * driver_info and extra_info are Jackson ObjectNode trees, so each holds a JSON object with
     * any keys. The getters hand back the same tree, and changes made through it show up in this
     * object.
     */
    private ObjectNode driver_info;
    private ObjectNode extra_info;
    private String created;
    private String modified;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getBilling() {
        return billing;
    }

    public void setBilling(Long billing) {
        this.billing = billing;
    }

    public String getDocument_id() {
        return document_id;
    }

    public void setDocument_id(String document_id) {
        this.document_id = document_id;
    }

    public String getDocument_type() {
        return document_type;
    }

    public void setDocument_type(String document_type) {
        this.document_type = document_type;
    }

    public Long getOrder_head() {
        return order_head;
    }

    public void setOrder_head(Long order_head) {
        this.order_head = order_head;
    }

    public String getDate_document() {
        return date_document;
    }

    public void setDate_document(String date_document) {
        this.date_document = date_document;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public ObjectNode getDriver_info() {
        return driver_info;
    }

    public void setDriver_info(ObjectNode driver_info) {
        this.driver_info = driver_info;
    }

    public ObjectNode getExtra_info() {
        return extra_info;
    }

    public void setExtra_info(ObjectNode extra_info) {
        this.extra_info = extra_info;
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
