package com.veldeza.common.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Fee bracket of a service profile variable price: the value applies to totals from min to max.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Getter
@Setter
public class SrServiceFee implements Serializable {

	private static final long serialVersionUID = 1L;

	private String label;
	/**
	 * Bounds and value are nullable and kept as read; no ordering of min and max, nor gaps between
	 * brackets, is checked here.
	 */
	private Double min;
	private Double max;
	private Double value;
}
