/*
 * Models one listing message: required message id, sku and operation type, plus optional product
 * type, requirements, attributes and patches. The static buildItemPatch helpers turn one item or a
 * list of items into a replace patch at a given attribute path, ready to add to patches.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.veldeza.amazon_api.sp_api.enums.SpApiListingOperationTypeEnum;
import com.veldeza.amazon_api.sp_api.enums.SpApiListingPatchOperationEnum;
import com.veldeza.amazon_api.sp_api.enums.SpApiListingRequirementEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SpApiListingMessage
{
	@JsonProperty(required = true)
	private Integer messageId;

	@JsonProperty(required = true)
	private String sku;

	@JsonProperty(required = true)
	private SpApiListingOperationTypeEnum operationType;

	private String productType;

	private SpApiListingRequirementEnum requirements;

	private SpApiListingAttributes attributes;

	private List<SpApiListingPatch<?>> patches;

	/**
	 * Wraps the single item in a one-element list, so the patch value is always a list, as the
	 * list overload requires.
	 */
	public static <T> SpApiListingPatch<T> buildItemPatch(T item, String path)
	{
		return buildItemPatch(Arrays.asList(item), path);
	}

	/**
	 * The items are copied into a new ArrayList, so later changes to the caller's list do not
	 * reach the patch, though the items themselves are shared. A null list fails in the ArrayList
	 * constructor.
	 */
	public static <T> SpApiListingPatch<T> buildItemPatch(List<T> items, String path)
	{
		SpApiListingPatch<T> result = new SpApiListingPatch<>();

		result.setOp(SpApiListingPatchOperationEnum.REPLACE);
		result.setPath(path);
		result.setValue(new ArrayList<>(items));

		return result;
	}
}
