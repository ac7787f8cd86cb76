/*
 * Result of a shipment lookup: a count plus the shipments, on top of the inherited status and
 * error fields.
 */
package com.veldeza.courier.qapla.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GetShipmentResponse extends QaplaResponse {
	
	private Integer count;
	/**
	 * Built through the QaplaShipmentsDeserializer that QaplaApi registers on its mapper.
	 */
	private QaplaShipments shipments;
	public Integer getCount() {
		return count;
	}
	public void setCount(Integer count) {
		this.count = count;
	}
	public QaplaShipments getShipments() {
		return shipments;
	}
	public void setShipments(QaplaShipments shipments) {
		this.shipments = shipments;
	}

}
