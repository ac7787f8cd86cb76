/*
 * Builds the discount payload as a list of schedules, and build always starts it with exactly one
 * schedule of the requested type and no levels yet. Levels are added afterwards through
 * addDiscountLevel on that schedule.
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
public class SpApiListingDiscount
{
	/**
	 * Serialized as schedule; build creates a fresh list, so its single entry sits at index 0.
	 */
	private List<SpApiListingDiscountSchedule> schedule;

	/**
	 * 
	 * @param type
	 * @return never null
	 */
	public static SpApiListingDiscount build(ListingDiscountTypeEnum type)
	{
		SpApiListingDiscount res = new SpApiListingDiscount();

		// SCHEDULE
		res.setSchedule(new ArrayList<>());
		res.getSchedule().add(SpApiListingDiscountSchedule.build(type));

		return res;
	}
}
