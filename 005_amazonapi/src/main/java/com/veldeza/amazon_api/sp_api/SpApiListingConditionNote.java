/*
 * Wraps a single free-text condition note as a listing attribute value, paired with the patch path
 * it is written to. The static build method creates the object and stores the string through the
 * inherited setter.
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
public class SpApiListingConditionNote extends SpApiListingValue<String>
{
	@JsonIgnore
	public static final String path = "/attributes/condition_note";

	/**
	 * 
	 * @param value
	 * @return never null
	 */
	public static SpApiListingConditionNote build(String value)
	{
		SpApiListingConditionNote conditionNote = new SpApiListingConditionNote();
		conditionNote.setValue(value);

		return conditionNote;
	}
}
