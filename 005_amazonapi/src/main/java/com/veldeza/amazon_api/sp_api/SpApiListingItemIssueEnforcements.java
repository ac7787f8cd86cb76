/*
 * Groups the enforcement actions taken on an issue with an optional exemption;
 * SpApiListingItemIssue holds one of these, and a missing exemption is simply left null.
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
public class SpApiListingItemIssueEnforcements
{
	private List<SpApiListingItemIssueEnforcementAction> actions;

	private SpApiListingItemIssueExemption exemption;
}
