/*
 * Derives the country-of-origin attribute by looking up the policy's shipped-from country in the
 * bundle's ISO-2 country table. The bundle-based build returns null rather than an object with an
 * empty value when no code is found, so callers must check before adding the attribute. The string
 * build wraps any value unconditionally.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.google.common.base.Strings;
import com.veldeza.common.model.json.PolicySetting;
import com.veldeza.marketplace.ListingBundle;
import com.veldeza.marketplace.ListingsBundle;

import org.apache.commons.lang.StringUtils;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SpApiListingCountryOfOrigin extends SpApiListingValue<String>
{
	@JsonIgnore
	public static final String path = "/attributes/country_of_origin";

	/**
	 * 
	 * @param listingBundle
	 * @param listingsBundle
	 * @return may return null
	 */
	public static SpApiListingCountryOfOrigin build(ListingBundle listingBundle, ListingsBundle listingsBundle)
	{
		String country_of_origin = "";

		PolicySetting policySetting = listingBundle.getPolicySetting();

		// Both the policy and the country table must be present, otherwise the empty initial value
		// survives and the method returns null. A null shipped-from country is looked up as the
		// empty string, and a missing table entry also becomes empty, so neither case throws here.
		if (policySetting != null && listingsBundle.getCountries_iso_2() != null)
		{
			country_of_origin = Strings
				.nullToEmpty(listingsBundle.getCountries_iso_2().get(Strings.nullToEmpty(policySetting.getShipped_from_country())));
		}

		// Blank covers empty and whitespace-only codes, so a table entry of a single space still
		// yields null.
		if (StringUtils.isNotBlank(country_of_origin))
		{
			return build(country_of_origin);
		}

		return null;
	}

	/**
	 * 
	 * @param value
	 * @return never null
	 */
	public static SpApiListingCountryOfOrigin build(String value)
	{
		SpApiListingCountryOfOrigin countryOfOrigin = new SpApiListingCountryOfOrigin();
		countryOfOrigin.setValue(value);

		return countryOfOrigin;
	}
}
