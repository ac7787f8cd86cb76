/*
 * Jackson-mapped reply that carries one ZeliatechDeliveryNote next to the common ZeliatechResponse
 * fields. The note stays null when the JSON has no deliveryNote property.
 */
package com.veldeza.supplier.zeliatech.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GetDeliveryNoteResponse extends ZeliatechResponse {
	private ZeliatechDeliveryNote deliveryNote;

	public ZeliatechDeliveryNote getDeliveryNote() {
		return deliveryNote;
	}

	public void setDeliveryNote(ZeliatechDeliveryNote deliveryNote) {
		this.deliveryNote = deliveryNote;
	}

}
