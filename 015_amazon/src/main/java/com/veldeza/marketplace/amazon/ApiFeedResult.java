/*
 * Holds a feed submission's parsed issues and full response text; both are null until their
 * setters run.
 */
package com.veldeza.marketplace.amazon;

import java.util.List;

public class ApiFeedResult {
			
	private List<ApiFeedIssue> issues;
	private String fullResponse;

	public List<ApiFeedIssue> getIssues() {
		return issues;
	}

	public void setIssues(List<ApiFeedIssue> issues) {
		this.issues = issues;
	}
	
	public String getFullResponse() {
		return this.fullResponse;
	}
	
	public void setFullResponse(String fullResponse) {
		this.fullResponse = fullResponse;
	}
}
