/*
 * Identifiers of an order as returned in B2BiresOrderResult.ordine. All three are strings that
 * stay null when absent and are then omitted on output.
 */
package com.veldeza.supplier.b2bires.protocol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude( JsonInclude.Include.NON_NULL )
public class B2BiresOrdineInviato {

	/**
	 * transId and numero match the same-named fields of B2BiresOrder and B2BiresOrderStatus in
	 * both name and type.
	 */
	private String transId;	
	private String numero;	
	private String numeroConferma;
	
	public B2BiresOrdineInviato() {
	}

	public String getTransId() {
		return transId;
	}

	public void setTransId(String transId) {
		this.transId = transId;
	}

	public String getNumero() {
		return numero;
	}

	public void setNumero(String numero) {
		this.numero = numero;
	}

	public String getNumeroConferma() {
		return numeroConferma;
	}

	public void setNumeroConferma(String numeroConferma) {
		this.numeroConferma = numeroConferma;
	}
	
}
