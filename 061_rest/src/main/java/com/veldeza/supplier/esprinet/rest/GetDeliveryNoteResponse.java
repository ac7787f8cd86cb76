package com.veldeza.supplier.esprinet.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Wraps a delivery note; deliveryNote is null when the response does not contain one.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GetDeliveryNoteResponse extends EsprinetResponse {
	
	private EsprinetDeliveryNote deliveryNote;

	public EsprinetDeliveryNote getDeliveryNote() {
		return deliveryNote;
	}

	public void setDeliveryNote(EsprinetDeliveryNote deliveryNote) {
		this.deliveryNote = deliveryNote;
	}

}
