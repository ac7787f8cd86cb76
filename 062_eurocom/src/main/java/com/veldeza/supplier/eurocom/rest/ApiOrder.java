/*
 * Describes one order as exchanged in JSON with the order API: createOrder sends it as the payload
 * and parses the reply into it. Unknown JSON fields are ignored on reading, and null fields are
 * left out on writing, so only values that are set get sent. Products travel as a nested list.
 */
package com.veldeza.supplier.eurocom.rest;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.veldeza.supplier.eurocom.enums.MessageCodeEnum;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)

@Getter
@Setter
public class ApiOrder {

    @JsonIgnore
    public static final String default_odata_etag = "W/\\\"JzE5OzgwMDE0ODM1MjExMzk5NzU2MjIxOzAwOyc=\\\"";

    @JsonProperty(value = "@odata.etag")
    private String dataETag;

    @JsonProperty(value = "orders_Id")
    private String ordersId;

    private Double orderTotal;
    private Boolean customerinvoice;
    private String companyname;
    private String customerfirstname;
    private String customersstreetaddress;
    private String customercity;
    private String customercountry;
    private String customercounty;
    private String customerzip;
    private String customeremail;
    private String customervatcode;
    private String custoertelephone;
    private String customercell;
    private String customerinvoiceFECode;
    private String customerCertMail;
    private String companyname1;
    private String customername;
    private String customerstreetaddress;
    private String customercity1;
    private String customercountry1;
    private String customercounty1;
    private String customerzip1;
    /**
     * These non-null defaults are still sent under NON_NULL, as 0 and true, unless set to null.
     */
    private Integer customerSpeseTrasporto = 0;
    private String customerMetodoPagamento;
    private Boolean customerPagato = true;
    private String customerSpedizioniere;
    private String CallerID;
    private List<ApiOrderProduct> products;

    /**
     * Written and read as text in UTC, with milliseconds and an ISO zone suffix.
     */
    @JsonFormat(shape  = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSX", timezone = "UTC")
    private Date dateTime;

    /**
     * Read regardless of case through MessageCodeEnum.fromString; text other than ok or ko fails
     * deserialization.
     */
    private MessageCodeEnum messageCode;
    private String messageDescription;

}
