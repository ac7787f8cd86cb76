/*
 * Read-only; Jackson fills the fields and ignores unknown ones. The driver picks the entry whose
 * trackingNumber equals the order's, maps status to the new shipping status, and stores history as
 * JSON in tracking_history.
 */
package com.veldeza.courier.qapla.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * One tracked shipment of getShipment: its current status and the statuses it went through.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class QaplaShipment {

	private String reference;
	private String trackingNumber;
	private String courier;
	private QaplaShipmentStatus status;
	private List<QaplaShipmentStatus> history;

	public String getReference() {
		return reference;
	}

	public String getTrackingNumber() {
		return trackingNumber;
	}

	public String getCourier() {
		return courier;
	}

	public QaplaShipmentStatus getStatus() {
		return status;
	}

	public List<QaplaShipmentStatus> getHistory() {
		return history;
	}

}
