/*
 * Deserializes a tracking reply into an id, a reference and a list of TrackingInfo entries;
 * trackings stays null if the reply omits it.
 */
package com.veldeza.supplier.bigbuy.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GetTrackingResponse {
	
	private Integer id;
	private String reference;
	private List<TrackingInfo> trackings;

}
