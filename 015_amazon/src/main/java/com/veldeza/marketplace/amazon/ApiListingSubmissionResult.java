/*
 * Forwards each query to the wrapped submission result, which must be set before any forwarding
 * method is called.
 */
package com.veldeza.marketplace.amazon;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.marketplace.amazon.enums.ApiSubmissionStatusEnum;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

public class ApiListingSubmissionResult {

	@Getter @Setter private ApiSubmissionResult<?> result;

	public boolean hasIssues() {
	    return getResult().hasIssues();
	  }

	public List<ApiIssue> getIssues() {
	    return getResult().getIssues();
	  }
	
	public String getSubmissionId() {
		return getResult().getSubmissionId();
	}
	
	public ApiSubmissionStatusEnum getSubmissionStatus() {
		return getResult().getSubmissionStatus();
	}
	
	public String getAsin() {
	  return getResult().getAsin();
	}
	
	/**
	 * Any failure, including an unset result, gives an empty string instead of an exception.
	 */
	public String getObjectAsString() {
	  try {
	    return new ObjectMapper().writeValueAsString(getResult().getObject());
	  }
	  catch (Exception e) {
	    return "";
	  }
	}

}
