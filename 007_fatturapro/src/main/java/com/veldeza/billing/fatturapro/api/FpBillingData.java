package com.veldeza.billing.fatturapro.api;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(value = PropertyNamingStrategies.SnakeCaseStrategy.class)
public class FpBillingData {

    //The order number
    private String orderNum;
    //The order date format Y-m-d
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern="yyyy-MM-dd", timezone = "Europe/Rome")
    private Date orderDate;
    //Custom numeration ID
    @JsonProperty("sezionale") //sezionale is the italian word for custom numeration
    private String customNumeration;
    //Whether the order is already paid
    @JsonSerialize(using = BooleanStringSerializer.class)
    @JsonDeserialize(using = BooleanStringDeserializer.class)
    private Boolean paid;
    //Whether to add or update the customer data
    @JsonSerialize(using = BooleanStringSerializer.class)
    @JsonDeserialize(using = BooleanStringDeserializer.class)
    private Boolean addCustomer;
    //VAT number
    private String vatNumber;
    //Tax code (codice fiscale)
    private String taxCode;
    //Billing customer type
    private String billingCode;
    //Billing customer PEC
    private String billingPec;
    //Invoicing customer company name
    private String billingCompany;
    //Invoicing customer first name
    private String billingFirstName;
    //Invoicing customer last name
    private String billingLastName;
    //Invoicing customer address
    private String billingAddress;
    //Invoicing customer post code
    private String billingPostcode;
    //Invoicing customer city
    private String billingCity;
    //Invoicing customer state ISO code
    private String billingState;
    //Invoicing customer country ISO code
    private String billingCountry;
    //Shipping company name
    private String shippingCompany;
    //Shipping first name
    private String shippingFirstName;
    //Shipping last name
    private String shippingLastName;
    //Shipping address
    private String shippingAddress;
    //Shipping post code
    private String shippingPostcode;
    //Shipping city
    private String shippingCity;
    //Shipping state ISO code
    private String shippingState;
    //Shipping country ISO code
    private String shippingCountry;
    //the administrative reference number of the document
    private String adminReference;
    //the rows of the document
    private List<FpDocumentRow> documentRows;
}
