/*
 * Holds the list of shipments. QaplaApi registers QaplaShipmentsDeserializer for this type, so
 * Jackson builds it through that deserializer.
 */
package com.veldeza.courier.qapla.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class QaplaShipments {

	private List<QaplaShipment> shipments;

	public List<QaplaShipment> getShipments() {
		return shipments;
	}

	public void setShipments(List<QaplaShipment> shipments) {
		this.shipments = shipments;
	}
	
}
