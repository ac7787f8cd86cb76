/*
 * Describes one issue on a listing item: its code, message, severity, the attribute names and
 * categories it concerns, and its enforcements. Field names keep their Java camelCase form in
 * JSON, for example attributeNames.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.amazon_api.sp_api.enums.SpApiSeverityEnum;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SpApiListingItemIssue
{
	private String code;

	private String message;

	private SpApiSeverityEnum severity;

	private List<String> attributeNames;

	private List<String> categories;

	private SpApiListingItemIssueEnforcements enforcements;
}
