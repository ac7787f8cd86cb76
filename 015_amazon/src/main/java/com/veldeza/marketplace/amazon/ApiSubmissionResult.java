/*
 * Abstract wrapper over one submission response of type T, held in a final field set once by the
 * constructor; subclasses report its id, status, issues and ASIN.
 */
package com.veldeza.marketplace.amazon;

import com.veldeza.marketplace.amazon.enums.ApiSubmissionStatusEnum;

import java.util.List;

import lombok.Getter;

public abstract class ApiSubmissionResult<T> {

	@Getter	private final T object;

	public ApiSubmissionResult(T object) {
		this.object = object;
	}
	
	public abstract String getSubmissionId();
	
	public abstract ApiSubmissionStatusEnum getSubmissionStatus();
	
	public abstract boolean hasIssues();
	
	public abstract List<ApiIssue> getIssues();
	
	public abstract String getAsin();

}
