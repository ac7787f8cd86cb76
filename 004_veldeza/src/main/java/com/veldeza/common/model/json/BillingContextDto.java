package com.veldeza.common.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * What a billing driver offers for an export: allowed document and reference types, current
 * options, numerations used so far and payment methods.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Getter
@Setter
public class BillingContextDto {

	/**
	 * Boxed, so an unset value stays null and is not written.
	 */
	private Boolean excludeBilled;
	private List<String> allowedDocs;
	private List<String> allowedRefs;
	private BillingOptions options;
	/**
	 * A Set, so repeated numerations collapse; this type fixes no order.
	 */
	private Set<String> historyNumeration;
	private String reference;
	private List<BillingPaymentMethod> paymentMethods;
}
