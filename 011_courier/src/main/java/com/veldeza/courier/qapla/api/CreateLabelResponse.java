/*
 * Holds the createLabel answer as Jackson reads it: getters only, fields filled by reflection,
 * unknown properties dropped. QaplaDriver keeps id as the shipping_info code and turns label plus
 * labelFormat into label1.
 */
package com.veldeza.courier.qapla.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.courier.qapla.enums.ShippingLabelFormatEnum;

/**
 * The label created: its id, tracking number and the label itself, base64 in labelFormat.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CreateLabelResponse extends QaplaResponse {

	private Long id;
	private String reference;
	private String trackingNumber;
	/**
	 * Null when Qapla names no format; the driver then assumes PDF.
	 */
	private ShippingLabelFormatEnum labelFormat;
	private String label;

	public Long getId() {
		return id;
	}

	public String getReference() {
		return reference;
	}

	public String getTrackingNumber() {
		return trackingNumber;
	}

	public ShippingLabelFormatEnum getLabelFormat() {
		return labelFormat;
	}

	public String getLabel() {
		return label;
	}

}
