/*
 * One tracking event of a shipment: when it happened, the courier's own status text, the
 * normalised status and the place.
 */
package com.veldeza.courier.qapla.api;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.veldeza.courier.qapla.enums.QaplaShipmentStatusEnum;
import com.veldeza.courier.qapla.json.QaplaShipmentStatusDeserializer;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class QaplaShipmentStatus {
	
	/**
	 * Parsed from "yyyy-MM-dd HH:mm:ss" text read as Rome local time. For example, "2020-01-15
	 * 10:00:00" becomes the instant 09:00 UTC.
	 */
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Rome")
	private Date dateISO;
	
	/**
	 * Filled from the JSON "status" field and keeps the courier's wording as received.
	 */
	@JsonProperty(value = "status")
	private String courierStatus;
	
	/**
	 * Mapped to the enum by QaplaShipmentStatusDeserializer rather than by the default enum
	 * binding.
	 */
	@JsonDeserialize(using = QaplaShipmentStatusDeserializer.class)
	private QaplaShipmentStatusEnum qaplaStatus;
	private String place;
	
	public Date getDateISO() {
		return dateISO;
	}
	public void setDateISO(Date dateISO) {
		this.dateISO = dateISO;
	}
	public String getPlace() {
		return place;
	}
	public void setPlace(String place) {
		this.place = place;
	}
	public String getCourierStatus() {
		return courierStatus;
	}
	public void setCourierStatus(String courierStatus) {
		this.courierStatus = courierStatus;
	}
	public QaplaShipmentStatusEnum getQaplaStatus() {
		return qaplaStatus;
	}
	public void setQaplaStatus(QaplaShipmentStatusEnum qaplaStatus) {
		this.qaplaStatus = qaplaStatus;
	}
	
	
}
