/*
 * Wraps a listings submission response, doing all conversion once in the constructor so the
 * getters only return stored values. It converts the raw issues into ApiIssue objects and maps the
 * response status, through its string form, onto the status enum. Issues stay null when none were
 * reported.
 */
package com.veldeza.marketplace.amazon.sp_api;

import com.veldeza.amazon_api.sp_api.ListingsItemSubmissionResponse;
import com.veldeza.amazon_api.sp_api.SpApiItemIdentifierByMarketplace;
import com.veldeza.marketplace.amazon.ApiIssue;
import com.veldeza.marketplace.amazon.ApiSubmissionResult;
import com.veldeza.marketplace.amazon.enums.ApiSubmissionStatusEnum;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class SpApiListingSubmissionWrp extends ApiSubmissionResult<ListingsItemSubmissionResponse> {

	/**
	 * Null rather than an empty list when the response has no issues; check hasIssues before
	 * reading it.
	 */
	private List<ApiIssue> issues;
	private ApiSubmissionStatusEnum submissionStatus;

	public SpApiListingSubmissionWrp(ListingsItemSubmissionResponse object) {
		super(object);

		if (CollectionUtils.isNotEmpty(this.getObject().getIssues())) {

			issues = new ArrayList<>();
			this.getObject().getIssues().forEach(i -> {
				var issue = new ApiIssue(i);
				issues.add(issue);
			});
		}

		// The status is passed as text to fromSpApiValue, so the stored enum depends on that
		// string form of the response status.
		this.submissionStatus = ApiSubmissionStatusEnum.fromSpApiValue(this.getObject().getStatus().toString());
	}

	@Override
	public boolean hasIssues() {
		return CollectionUtils.isNotEmpty(this.getIssues());
	}

	@Override
	public List<ApiIssue> getIssues() {
		return issues;
	}

	@Override
	public String getSubmissionId() {
		return this.getObject().getSubmissionId();
	}

	@Override
	public ApiSubmissionStatusEnum getSubmissionStatus() {
		return this.submissionStatus;
	}

	@Override
	public String getAsin() {

		if (CollectionUtils.isNotEmpty(this.getObject().getIdentifiers())) {
			// Only the first identifier entry is used; any further identifier entries are ignored.
			return this.getObject().getIdentifiers().get(0).getAsin();
		}

		return "";
	}

}
