/*
 * Submission statuses keyed by their SP-API string, resolved through a static lookup.
 */
package com.veldeza.marketplace.amazon.enums;

/**
 * Submission status, mapped from its SP-API value.
 */
public enum ApiSubmissionStatusEnum{

	
	ACCEPTED("ACCEPTED"),

	INVALID("INVALID"),

	VALID("VALID");

	/**
	 * Linear, case-sensitive scan of the constants. Unknown text or null returns null instead of
	 * throwing.
	 */
	public static ApiSubmissionStatusEnum fromSpApiValue(String text) {
	    for (ApiSubmissionStatusEnum b : ApiSubmissionStatusEnum.values()) {
	      if (String.valueOf(b.spApiValue).equals(text)) {
	        return b;
	      }
	    }
	    return null;
	  }
	
	private final String spApiValue;

	private ApiSubmissionStatusEnum(String spApiValue) {
		this.spApiValue = spApiValue;
	}
}
