/*
 * Builds the fulfillment-availability attribute from a listing bundle: quantity and delivery days
 * come from the listing, the channel code from the shipping setting. The bundle build resolves
 * these and delegates to the explicit build, which fills the object and decides whether the lead
 * time is included. Neither build sets marketplaceId, so it is dropped from the JSON unless a
 * caller sets it.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.json.ShippingSetting;
import com.veldeza.marketplace.ListingBundle;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang.StringUtils;

@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SpApiListingFulfillmentAvailability
{
	@JsonIgnore
	public static final String path = "/attributes/fulfillment_availability";

	private Long quantity;

	private String fulfillmentChannelCode;

	private Integer leadTimeToShipMaxDays;

	private String marketplaceId;

	/**
	 * 
	 * @param listingBundle
	 * @return never null
	 */
	public static SpApiListingFulfillmentAvailability build(ListingBundle listingBundle)
	{
		Listing listing = listingBundle.getListing();
		ShippingSetting shippingSetting = listingBundle.getShippingSetting();

		// DEFAULT stays in place when there is no shipping setting or its channel is blank, so a
		// channel code is always sent.
		String fulfillmentChannel = "DEFAULT";
		if (shippingSetting != null)
		{
			if (StringUtils.isNotBlank(shippingSetting.getMarketplace_fulfillment_channel()))
			{
				fulfillmentChannel = shippingSetting.getMarketplace_fulfillment_channel();
			}
		}

		// The listing and its quantity must be non-null, since longValue is called on the quantity
		// directly.
		return build(listing.getQuantity().longValue(), fulfillmentChannel, listing.getDelivery_days());
	}

	/**
	 * 
	 *
	 * @param quantity
	 * @param fulfillmentChannelCode
	 * @param deliveryDays
	 * @return never null
	 */
	public static SpApiListingFulfillmentAvailability build(Long quantity, String fulfillmentChannelCode, Integer deliveryDays)
	{
		SpApiListingFulfillmentAvailability fulfillmentAvailability = new SpApiListingFulfillmentAvailability();

		fulfillmentAvailability.setQuantity(quantity);

		fulfillmentAvailability.setFulfillmentChannelCode(fulfillmentChannelCode);

		// Nel caso in cui Days to Ship sia impostato a 0 o senza valore, il parametro lead_time_to_ship_max_days andrà omesso
		if (deliveryDays != null && deliveryDays > 0)
		{
			fulfillmentAvailability.setLeadTimeToShipMaxDays(deliveryDays);
		}

		return fulfillmentAvailability;
	}
}
