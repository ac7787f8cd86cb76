/*
 * Jackson names the properties in snake_case (enum_value, name, default_method), skips unknown
 * input properties and leaves out null values when writing, so an unset field never appears in the
 * output.
 */
package com.veldeza.company.ws.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.veldeza.payments.enums.SrPaymentMethodEnum;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A payment method offered to the customer, or the one chosen when subscribing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(value = PropertyNamingStrategies.SnakeCaseStrategy.class)
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class PaymentMethodDto {
	private SrPaymentMethodEnum enumValue;
	private String name;
	/**
	 * A Boolean rather than a boolean, so it can stay unset and then be left out of the JSON.
	 */
	private Boolean defaultMethod;
}
