/*
 * Snake_case JSON shape of a billing payment method. It has a no-arg constructor for Jackson and a
 * (code, name) constructor for building entries in code. Unknown keys are ignored and nulls are
 * omitted on write.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Payment method a billing driver offers: code and display name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class BillingPaymentMethod {

	private String code;
	private String name;
}
