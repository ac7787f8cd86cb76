/*
 * Carries the seller id, a fixed version of 2.0 and an issue locale for a listing message header.
 * No naming strategy is set, so fields are written as sellerId, version and issueLocale.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Locale;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SpApiListingHeader
{
	@JsonProperty(required = true)
	private String sellerId;

	@JsonProperty(required = true)
	private String version;

	private String issueLocale;

	/**
	 * Defaults the locale to Locale.ITALY.toString(), which is it_IT.
	 */
	public SpApiListingHeader(String sellerId)
	{
		this(sellerId, Locale.ITALY.toString());
	}

	public SpApiListingHeader(String sellerId, String issueLocale)
	{
		super();

		this.sellerId = sellerId;
		this.version = "2.0";
		this.issueLocale = issueLocale;
	}
}
