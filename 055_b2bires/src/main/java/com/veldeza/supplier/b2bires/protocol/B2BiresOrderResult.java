/*
 * Response wrapper holding the returned order identifiers and an optional errors object that
 * OrderResultErrorsDeserializer turns into an org.json JSONObject.
 */
package com.veldeza.supplier.b2bires.protocol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude( JsonInclude.Include.NON_NULL )
public class B2BiresOrderResult {

	private B2BiresOrdineInviato ordine;

	/**
	 * The deserializer returns null when conversion fails, so a null here can also mean the errors
	 * value was unreadable.
	 */
	@JsonDeserialize( using = OrderResultErrorsDeserializer.class )
	private JSONObject errors;

	public B2BiresOrdineInviato getOrdine() {
		return ordine;
	}

	public void setOrdine(B2BiresOrdineInviato ordine) {
		this.ordine = ordine;
	}

	public JSONObject getErrors() {
		return errors;
	}

	public void setErrors(JSONObject errors) {
		this.errors = errors;
	}
	
	
}
