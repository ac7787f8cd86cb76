/*
 * Jackson model of an order as reported back. It repeats the request identifiers and adds
 * numeroConferma, an order-level stato, two timestamps, the lines, tipo and a list of
 * B2BiresOrdineSpedizione entries. No field is flagged required, so any of them may arrive absent
 * and stay null. Unknown keys are ignored, and nulls are not written.
 */
package com.veldeza.supplier.b2bires.protocol;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.supplier.b2bires.protocol.enums.B2BiresOrderStatusEnum;

import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude( JsonInclude.Include.NON_NULL )
public class B2BiresOrderStatus  {

	private String transId;
		
	private Integer canale; 
	
	private String numero;
	private String numeroConferma;
	/**
	 * Uses the same enum type as B2BiresOrdineArticolo.stato, so order-level and line-level states
	 * share one set of values.
	 */
	private B2BiresOrderStatusEnum stato;	
	/**
	 * Both dates are read and written in GMT, on the 24-hour clock.
	 */
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern="yyyy-MM-dd'T'HH:mm:ss.SSS",timezone = "GMT+00:00") 
	private Date dataOraOrdine;
	/**
	 * Uses the same pattern and zone as dataOraOrdine. The pattern has no zone marker, so an
	 * instant of 14:05:09.007 UTC is written as ...T14:05:09.007. It reads back to the same
	 * instant only because the timezone is fixed to GMT on both sides.
	 */
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern="yyyy-MM-dd'T'HH:mm:ss.SSS",timezone = "GMT+00:00")
	private Date dataOraConferma;
	/**
	 * Reuses B2BiresOrdineArticolo, the line type sent in B2BiresOrder, so lines in both
	 * directions map through one class.
	 */
	private List<B2BiresOrdineArticolo> articoli;
	
	private String codiceDestinazione;
	
	private B2BiresOrdineDropShipping dropShipping;
	
	private String tipo;
	
	/**
	 * The key may be absent, in which case this stays null rather than an empty list.
	 */
	private List<B2BiresOrdineSpedizione> spedizioni;
	

	public B2BiresOrderStatus() {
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

	public String getNumeroConferma() {
		return numeroConferma;
	}

	public void setNumeroConferma(String numeroConferma) {
		this.numeroConferma = numeroConferma;
	}

	public B2BiresOrderStatusEnum getStato() {
		return stato;
	}

	public void setStato(B2BiresOrderStatusEnum stato) {
		this.stato = stato;
	}

	public Date getDataOraOrdine() {
		return dataOraOrdine;
	}

	public void setDataOraOrdine(Date dataOraOrdine) {
		this.dataOraOrdine = dataOraOrdine;
	}

	public Date getDataOraConferma() {
		return dataOraConferma;
	}

	public void setDataOraConferma(Date dataOraConferma) {
		this.dataOraConferma = dataOraConferma;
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

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public List<B2BiresOrdineSpedizione> getSpedizioni() {
		return spedizioni;
	}

	public void setSpedizioni(List<B2BiresOrdineSpedizione> spedizioni) {
		this.spedizioni = spedizioni;
	}


	
	
	

}
