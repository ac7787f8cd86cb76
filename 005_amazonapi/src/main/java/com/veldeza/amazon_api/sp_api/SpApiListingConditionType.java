/*
 * Produces the condition-type attribute for a listing, either from a listing and product pair or
 * directly from an enum value. The two-argument build resolves the marketplace condition through
 * ListingToBePublished, maps it to SpApiConditionEnum and hands off to the enum build, which does
 * the construction.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.veldeza.amazon_api.sp_api.enums.SpApiConditionEnum;
import com.veldeza.common.listing.ListingToBePublished;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;

import java.util.function.Function;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SpApiListingConditionType extends SpApiListingValue<SpApiConditionEnum>
{
	@JsonIgnore
	public static final String path = "/attributes/condition_type";

	/**
	 * 
	 * @param listing
	 * @param product
	 * @return never null
	 */
	public static SpApiListingConditionType build(Listing listing, Product product)
	{
		ListingToBePublished ll = new ListingToBePublished(listing, product);
		// NewNew is passed as the fallback argument of fromSrValue, for the case where the
		// resolved condition text does not map to an enum constant.
		SpApiConditionEnum condition =
			SpApiConditionEnum.fromSrValue(ll.getMarketplaceCondition(Function.identity()), SpApiConditionEnum.NewNew);

		return build(condition);
	}

	/**
	 * 
	 * @param value
	 * @return never null
	 */
	public static SpApiListingConditionType build(SpApiConditionEnum value)
	{
		// Both build paths end here, so this is the single place the object is constructed and its
		// value set.
		SpApiListingConditionType conditionType = new SpApiListingConditionType();
		conditionType.setValue(value);

		return conditionType;
	}
}
