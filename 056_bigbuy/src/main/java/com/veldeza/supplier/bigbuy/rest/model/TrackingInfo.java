/*
 * Maps one tracking entry, turning the status text, the timestamp and the carrier into typed
 * values.
 */
package com.veldeza.supplier.bigbuy.rest.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.veldeza.supplier.bigbuy.enums.CourierEnum;
import com.veldeza.supplier.bigbuy.enums.OrderStatusEnum;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TrackingInfo {

	private String trackingNumber;
	/**
	 * The status is read from the statusDescription key and converted into an OrderStatusEnum
	 * constant.
	 */
	@JsonProperty("statusDescription")
	private OrderStatusEnum status;
	/**
	 * The text holds no zone, so it is read as UTC with second precision.
	 */
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss", timezone = "UTC") //Format of BigBuy dates
	private Date statusDate;
	/**
	 * Carrier text goes through BigBuyCarrierDeserializer instead of default enum matching.
	 */
	@JsonDeserialize(using = BigBuyCarrierDeserializer.class)
	private CourierEnum carrier;
	private String descriptionTranslated;

}
