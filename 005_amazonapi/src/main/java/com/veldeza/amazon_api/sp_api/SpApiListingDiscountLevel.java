/*
 * Holds one discount level, a lower bound paired with a value, serialized in snake_case so
 * lowerBound appears as lower_bound.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SpApiListingDiscountLevel
{
	private Integer lowerBound;

	private Double value;

	/**
	 * Either argument may be null, and with NON_NULL inclusion a null field is left out of the
	 * JSON instead of being written as null.
	 */
	public static SpApiListingDiscountLevel build(Integer lowerBound, Double value)
	{
		SpApiListingDiscountLevel res = new SpApiListingDiscountLevel();

		res.setLowerBound(lowerBound);
		res.setValue(value);

		return res;
	}
}
