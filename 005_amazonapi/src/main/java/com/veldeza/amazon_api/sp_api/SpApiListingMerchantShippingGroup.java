/*
 * Wraps a merchant shipping group name as a listing attribute value, together with the patch path
 * it is written to.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SpApiListingMerchantShippingGroup extends SpApiListingValue<String>
{
	/**
	 * JsonIgnore keeps the path out of the serialized value;
	 * SpApiListingMessage.buildItemPatch(group, path) turns it into a replace patch at this
	 * location.
	 */
	@JsonIgnore
	public static final String path = "/attributes/merchant_shipping_group";

	/**
	 * 
	 * @param value
	 * @return never null
	 */
	public static SpApiListingMerchantShippingGroup build(String value)
	{
		// The name is stored as given; null or blank input is not rejected.
		SpApiListingMerchantShippingGroup merchantShippingGroupName = new SpApiListingMerchantShippingGroup();
		merchantShippingGroupName.setValue(value);

		return merchantShippingGroupName;
	}
}
