/*
 * A plain Lombok bean with no logic: its snake_case field names are the property names as they
 * stand, and every date field is a String, so whoever fills it renders the dates beforehand.
 */
package com.veldeza.company.ws.dto;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import lombok.Getter;
import lombok.Setter;

/**
 * Read-side view of a shipping info row: dates already rendered as text, labels reduced to their
 * format.
 */
@Getter
@Setter
public class Shipping_infoReadableDto {

    private Long id;
    private Long order_head;
    private String code;
    private String tracking;
    private String date_request;
    private String date_accept;
    private String date_pick;
    private String date_delivery;
    private String date_got_back;
    private String date_cancel;
    private String status;
    private String status_date;
    private String message_class;
    private String message_code;
    private String message_content;
    private Integer pending;
    private String note;
    /**
     * Kept as Jackson trees, so the driver info and tracking history pass through without a fixed
     * class; tracking_history can be an array or an object.
     */
    private ObjectNode driver_info;
    private JsonNode tracking_history;
    /**
     * The ten label slots are independent strings; a slot with no label stays null.
     */
    private String label1;
    private String label2;
    private String label3;
    private String label4;
    private String label5;
    private String label6;
    private String label7;
    private String label8;
    private String label9;
    private String label10;
    private String created;
    private String modified;
}
