package com.veldeza.company.ws.controller;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * Selects an order to delete: its id and, optionally, its marketplace code.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class QueryParams {
	/**
	 * The id is required; marketplace may be null when the order is selected by id alone.
	 */
	private Long id;
	private String marketplace;
}
