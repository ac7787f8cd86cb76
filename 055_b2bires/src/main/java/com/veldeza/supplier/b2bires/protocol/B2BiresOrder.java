/*
 * Jackson model of an outgoing order: four fields flagged required and three optional ones.
 * Unknown incoming keys are skipped, and null fields are left out when written. Its lines are
 * B2BiresOrdineArticolo objects, the same type B2BiresOrderStatus uses for its lines.
 */
package com.veldeza.supplier.b2bires.protocol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude( JsonInclude.Include.NON_NULL )
public class B2BiresOrder {
	
	
	/**
	 * transId, canale, numero and articoli carry required = true as Jackson metadata, but their
	 * setters still accept null.
	 */
	@JsonProperty( required = true)
	private String transId;
		
	@JsonProperty( required = true)
	private Integer canale; 
	
	@JsonProperty( required = true)
	private String numero;
	
	@JsonProperty( required = true)
	private List<B2BiresOrdineArticolo> articoli;
	
	
	
	/**
	 * The three fields below have no required flag, so a null value is simply omitted from the
	 * JSON produced.
	 */
	private String codiceDestinazione;
	
	private B2BiresOrdineDropShipping dropShipping;
	
	
	/**
	 * A null webHooks drops the whole key from the output.
	 */
	private B2BiresOrdineWebHooks webHooks;
	
	public B2BiresOrder() {
	}

	public String getTransId() {
		return transId;
	}

	public void setTransId(String transId) {
		this.transId = transId;
	}

	public Integer getCanale() {
		return canale;
	}

	public void setCanale(Integer canale) {
		this.canale = canale;
	}

	public String getNumero() {
		return numero;
	}

	public void setNumero(String numero) {
		this.numero = numero;
	}

	public List<B2BiresOrdineArticolo> getArticoli() {
		return articoli;
	}

	public void setArticoli(List<B2BiresOrdineArticolo> articoli) {
		this.articoli = articoli;
	}

	public String getCodiceDestinazione() {
		return codiceDestinazione;
	}

	public void setCodiceDestinazione(String codiceDestinazione) {
		this.codiceDestinazione = codiceDestinazione;
	}

	public B2BiresOrdineDropShipping getDropShipping() {
		return dropShipping;
	}

	public void setDropShipping(B2BiresOrdineDropShipping dropShipping) {
		this.dropShipping = dropShipping;
	}

	public B2BiresOrdineWebHooks getWebHooks() {
		return webHooks;
	}

	public void setWebHooks(B2BiresOrdineWebHooks webHooks) {
		this.webHooks = webHooks;
	}

}
