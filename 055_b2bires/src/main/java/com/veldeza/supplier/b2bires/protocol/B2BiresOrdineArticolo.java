/*
 * One order line, shared by B2BiresOrder and B2BiresOrderStatus. Every field is a boxed type, so
 * an absent key leaves null, and because of NON_NULL that null is omitted again when written.
 * Unknown keys are skipped.
 */
package com.veldeza.supplier.b2bires.protocol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.veldeza.supplier.b2bires.protocol.enums.B2BiresOrderStatusEnum;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude( JsonInclude.Include.NON_NULL )
public class B2BiresOrdineArticolo {

	/**
	 * codice and qta are the only fields flagged required. The flag is Jackson metadata, and the
	 * setters still accept null.
	 */
	@JsonProperty(required = true)
	private String codice;
	@JsonProperty(required = true)
	private Integer qta;
	/**
	 * qtaConfermata, qtaEvasa, stato, prezzo, codCli and richiesta have no required flag and are
	 * left out of the output when null.
	 */
	private Integer qtaConfermata;
	private Integer qtaEvasa;
	private B2BiresOrderStatusEnum stato;
	private Double prezzo;
	private String codCli;
	private Boolean richiesta;
	
	public B2BiresOrdineArticolo() {
	}

	public String getCodice() {
		return codice;
	}

	public void setCodice(String codice) {
		this.codice = codice;
	}

	public Integer getQta() {
		return qta;
	}

	public void setQta(Integer qta) {
		this.qta = qta;
	}

	public Double getPrezzo() {
		return prezzo;
	}

	public void setPrezzo(Double prezzo) {
		this.prezzo = prezzo;
	}

	public String getCodCli() {
		return codCli;
	}

	public void setCodCli(String codCli) {
		this.codCli = codCli;
	}

	public Boolean getRichiesta() {
		return richiesta;
	}

	public void setRichiesta(Boolean richiesta) {
		this.richiesta = richiesta;
	}

	public Integer getQtaConfermata() {
		return qtaConfermata;
	}

	public void setQtaConfermata(Integer qtaConfermata) {
		this.qtaConfermata = qtaConfermata;
	}

	public Integer getQtaEvasa() {
		return qtaEvasa;
	}

	public void setQtaEvasa(Integer qtaEvasa) {
		this.qtaEvasa = qtaEvasa;
	}

	public B2BiresOrderStatusEnum getStato() {
		return stato;
	}

	public void setStato(B2BiresOrderStatusEnum stato) {
		this.stato = stato;
	}
	
	
}
