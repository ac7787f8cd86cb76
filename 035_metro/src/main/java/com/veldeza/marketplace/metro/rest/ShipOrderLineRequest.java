/*
 * Wraps a list of ApiOrderTracking entries under the key trackings; a null list is left out when
 * written, and unknown keys are ignored when read.
 */
package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude (JsonInclude.Include.NON_NULL)
public class ShipOrderLineRequest {
	private List<ApiOrderTracking> trackings;
}
