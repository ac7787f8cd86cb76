/*
 * Represents one discount schedule: a discount type plus an ordered list of levels. build sets the
 * type and an empty level list, and addDiscountLevel appends levels in call order.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.veldeza.amazon_api.enums.ListingDiscountTypeEnum;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SpApiListingDiscountSchedule
{
	private ListingDiscountTypeEnum discountType;

	private List<SpApiListingDiscountLevel> levels;

	public static SpApiListingDiscountSchedule build(ListingDiscountTypeEnum type)
	{
		SpApiListingDiscountSchedule res = new SpApiListingDiscountSchedule();

		res.setDiscountType(type);

		res.setLevels(new ArrayList<>());

		return res;
	}

	/**
	 * The list is recreated when null, which covers an instance made with the no-arg constructor
	 * or one whose levels were set to null. Levels are neither sorted nor deduplicated, so adding
	 * lower bound 5 and then 1 keeps that order.
	 */
	public void addDiscountLevel(Integer lowerBound, Double value)
	{
		if (this.levels == null)
		{
			this.setLevels(new ArrayList<>());
		}

		this.levels.add(SpApiListingDiscountLevel.build(lowerBound, value));
	}
}
