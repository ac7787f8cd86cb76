/*
 * Code, message and severity of one listing issue, set directly or copied from an SP-API listing
 * item issue.
 */
package com.veldeza.marketplace.amazon;

import com.veldeza.amazon_api.sp_api.SpApiListingItemIssue;
import com.veldeza.marketplace.amazon.enums.ApiIssueSeverityEnum;

public class ApiIssue {

	private String code;
	private String message;
	private ApiIssueSeverityEnum severity;
	
	public ApiIssue(String code, String message, ApiIssueSeverityEnum severity) {
		this.code = code;
		this.message = message;
		this.severity = severity;		
	}
	
	public ApiIssue(SpApiListingItemIssue issue) {
		this.code = issue.getCode();
		this.message = issue.getMessage();
		// Maps severity by its text name, so valueOf throws IllegalArgumentException for a name
		// the local enum lacks; a missing severity becomes ERROR.
		this.severity = issue.getSeverity() != null ? ApiIssueSeverityEnum.valueOf(issue.getSeverity().toString()) : ApiIssueSeverityEnum.ERROR;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public ApiIssueSeverityEnum getSeverity() {
		return severity;
	}

	public void setSeverity(ApiIssueSeverityEnum severity) {
		this.severity = severity;
	}
}
