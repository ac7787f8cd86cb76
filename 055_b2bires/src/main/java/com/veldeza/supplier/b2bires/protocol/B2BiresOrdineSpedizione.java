/*
 * Holds one shipment read back from an order's status: carrier, tracking number and parcel labels.
 * Unknown JSON fields are ignored, and null fields are not written.
 */
package com.veldeza.supplier.b2bires.protocol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One shipment of an order, as read back in its status.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude( JsonInclude.Include.NON_NULL )
public class B2BiresOrdineSpedizione {
	@Getter @Setter
	private String corriere;
	@Getter @Setter
	private String numTrack;
	/**
	 * Null when the status has no parcel labels.
	 */
	@Getter @Setter
	private List<B2BiresOrdineSpedizioneSegnacollo> segnacolli;

	public B2BiresOrdineSpedizione() {
	}

}
