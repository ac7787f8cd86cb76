/*
 * Wraps a single enforcement action enum value; it is the element type of the actions list in
 * SpApiListingItemIssueEnforcements, and unknown JSON fields are skipped.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.amazon_api.sp_api.enums.SpApiIssueEnforcementActionEnum;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SpApiListingItemIssueEnforcementAction
{
	private SpApiIssueEnforcementActionEnum action;
}
