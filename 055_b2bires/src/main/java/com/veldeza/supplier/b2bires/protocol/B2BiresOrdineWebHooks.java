/*
 * Optional strings nested in B2BiresOrder.webHooks. Lombok generates each getter and setter,
 * Jackson binds through them, and null ones are not written.
 */
package com.veldeza.supplier.b2bires.protocol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude( JsonInclude.Include.NON_NULL )
public class B2BiresOrdineWebHooks {
	@Getter @Setter
	private String conferma;
	@Getter @Setter
	private String fatturazione;
	@Getter @Setter
	private String spedizione;
	@Getter @Setter
	private String tracking;
	
	public B2BiresOrdineWebHooks() {
	}

	
}
