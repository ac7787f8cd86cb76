/*
 * Pairs a SKU with its list of issues; unknown JSON properties are ignored and null fields
 * omitted, so an item with no issues serializes as just the sku.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SpApiListingItem
{
	private String sku;

	private List<SpApiListingItemIssue> issues;
}
