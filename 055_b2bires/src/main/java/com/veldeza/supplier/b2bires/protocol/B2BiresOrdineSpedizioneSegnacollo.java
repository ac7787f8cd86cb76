/*
 * Holds a single parcel label as one string field, bound by Jackson. Unknown fields are ignored.
 */
package com.veldeza.supplier.b2bires.protocol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

/**
 * A parcel label (segnacollo) of a shipment.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude( JsonInclude.Include.NON_NULL )
public class B2BiresOrdineSpedizioneSegnacollo {
	@Getter @Setter
	private String segnacollo;

	/**
	 * Used by Jackson to create the object before setting the label.
	 */
	public B2BiresOrdineSpedizioneSegnacollo() {
	}

}
