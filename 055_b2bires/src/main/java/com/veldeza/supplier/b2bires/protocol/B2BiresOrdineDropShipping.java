/*
 * Holds the drop-shipping recipient of an order as plain Jackson-bound fields. Unknown JSON fields
 * are ignored when reading, and null fields are left out when writing.
 */
package com.veldeza.supplier.b2bires.protocol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

/**
 * Drop-shipping recipient of an order (D type); sent with the order and read back in its status.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude( JsonInclude.Include.NON_NULL )
public class B2BiresOrdineDropShipping {
	@Getter @Setter
	private String nome;
	@Getter @Setter
	private String indirizzo;
	@Getter @Setter
	private String citta;
	@Getter @Setter
	private String cap;
	@Getter @Setter
	private String provincia;
	@Getter @Setter
	private String nazione;
	@Getter @Setter
	private String telefono;
	@Getter @Setter
	private String cellulare;
	@Getter @Setter
	private String corriere;
	@Getter @Setter
	private String trackingNumber;
	/**
	 * A boxed Long, so an unset reference number stays null and is not written.
	 */
	@Getter @Setter
	private Long rifNumero;
	@Getter @Setter
	private String rifTesto;
	@Getter @Setter
	private String logo;
	/**
	 * Boxed Boolean: null is omitted from the JSON rather than sent as false.
	 */
	@Getter @Setter
	private Boolean ignoraValidazione;

	/**
	 * Jackson creates the object through this no-argument constructor and then fills it through
	 * the setters.
	 */
	public B2BiresOrdineDropShipping() {
	}

}
