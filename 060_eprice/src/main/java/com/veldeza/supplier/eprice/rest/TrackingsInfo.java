/*
 * Carries one shipment's tracking data as JSON, each field under its own name. Unknown incoming
 * keys are ignored and null fields are left out.
 */
package com.veldeza.supplier.eprice.rest;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.supplier.eprice.enums.CourierEnum;
import com.veldeza.supplier.eprice.enums.TrackingQaplaStatusEnum;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)

public class TrackingsInfo {
	private String trackingNumber;
	
	private String reference;
	
	private CourierEnum code;
	
	private String name;
	
	private String shippingType;
	
	private String description;
	
	/**
	 * Read and written as a yyyy-MM-dd string rather than a timestamp, so no time of day is
	 * carried.
	 */
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
	private Date estimatedDeliveryDate;
	
	private String url;
	
	private String trackingUrl;
	
	private String shippingNumberEP;
	
	private List<String> codArt;
	
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
	private Date shipDate;
	
	private String status;
	
	private String qaplaStatusId;
	
	/**
	 * Unlike the plain id string above, this is bound to an enum, so unknown text fails to read by
	 * default.
	 */
	private TrackingQaplaStatusEnum qaplaStatus;
}
