/*
 * Response for a delivery note lookup: the ZeliatechResponse fields plus one ZeliatechDeliveryNote
 * read from the deliveryNote key, with other keys ignored.
 */
package com.veldeza.supplier.esprinet.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.supplier.zeliatech.rest.ZeliatechDeliveryNote;
import com.veldeza.supplier.zeliatech.rest.ZeliatechResponse;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GetDeliveryNoteResponse extends ZeliatechResponse {
	
	/**
	 * Stays null when the response has no deliveryNote key.
	 */
	private ZeliatechDeliveryNote deliveryNote;

	public ZeliatechDeliveryNote getDeliveryNote() {
		return deliveryNote;
	}

	public void setDeliveryNote(ZeliatechDeliveryNote deliveryNote) {
		this.deliveryNote = deliveryNote;
	}

}
