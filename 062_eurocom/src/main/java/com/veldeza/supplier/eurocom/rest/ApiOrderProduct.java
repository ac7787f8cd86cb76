/*
 * Order line exchanged with the supplier REST API as JSON: unknown incoming fields are skipped,
 * null fields are left out when written, and Lombok supplies the getters and setters.
 */
package com.veldeza.supplier.eurocom.rest;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.veldeza.supplier.eurocom.enums.MessageCodeEnum;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter @Setter
public class ApiOrderProduct {
    @JsonIgnore
    public static final String default_odata_etag = "W/\\\"JzIwOzEyODk3ODMwMzUxMDM0OTA3Mjk1MTswMDsn\\\"";
    @JsonIgnore
    public static final String default_storage_code = "M01";
    /**
     * The JSON key holds '@' and '.', so it is mapped to this field by name.
     */
    private @JsonProperty("@odata.etag") String dataETag;
    private @JsonProperty("orders_Id") String ordersId;
    private Integer lineno;
    private String storagecode;
    private String productcode;
    private Integer quantity;
    private Double productprice;
    /**
     * Read and written as a UTC string with milliseconds, where the X pattern writes the zone
     * offset, shown as 'Z' for UTC.
     */
    private @JsonFormat(shape=JsonFormat.Shape.STRING, pattern="yyyy-MM-dd'T'HH:mm:ss.SSSX", timezone="UTC") Date dateTime;
    private MessageCodeEnum messageCode;
    private String messageDescription;
}
