/*
 * Holds an exemption status and its expiry date.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.amazon_api.sp_api.enums.SpApiIssueExemptionEnum;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SpApiListingItemIssueExemption
{
	private SpApiIssueExemptionEnum status;

	/**
	 * The Z in the pattern is a quoted literal, not a parsed zone, so the time is read and written
	 * in the formatter's time zone, which Jackson defaults to UTC.
	 */
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
	private Date expiryDate;
}
