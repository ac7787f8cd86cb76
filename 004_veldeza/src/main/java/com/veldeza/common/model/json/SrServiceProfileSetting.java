/*
 * Holds a service profile's price, discount and list of variable fee entries for JSON binding.
 * Property names are snake_case in JSON, so variablePrice is read and written as variable_price;
 * unknown properties are ignored when reading and null fields are left out when writing.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(value = PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SrServiceProfileSetting implements Serializable {
	private static final long serialVersionUID = 1L;

	private Double price;
	private Double discount;
	private List<SrServiceFee> variablePrice;

	public Double getPrice() {
		return price;
	}

	public void setPrice(Double price) {
		this.price = price;
	}

	public List<SrServiceFee> getVariablePrice() {
		return variablePrice;
	}

	public void setVariablePrice(List<SrServiceFee> fees) {
		this.variablePrice = fees;
	}

	public Double getDiscount() {
		return discount;
	}

	public void setDiscount(Double discount) {
		this.discount = discount;
	}
}
