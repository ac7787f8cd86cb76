/*
 * Wraps an SP-API listing item and exposes its SKU and its issues. The constructor converts each
 * raw issue into an ApiIssue once, keeping the original order.
 */
package com.veldeza.marketplace.amazon.sp_api;

import com.veldeza.amazon_api.sp_api.SpApiListingItem;
import com.veldeza.marketplace.amazon.ApiIssue;
import com.veldeza.marketplace.amazon.ApiListingItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class SpApiListingItemWrp extends ApiListingItem<SpApiListingItem> {

	/**
	 * Stays null, not empty, when the item reports no issues, so hasIssues is the null-safe check.
	 */
	private List<ApiIssue> issues;

	public SpApiListingItemWrp(SpApiListingItem object) {
		super(object);

		if (CollectionUtils.isNotEmpty(this.getObject().getIssues())) {

			issues = new ArrayList<>();
			this.getObject().getIssues().forEach(i -> {
				var issue = new ApiIssue(i);
				issues.add(issue);
			});
		}

	}

	@Override
	public String getSku() {
		return this.getObject().getSku();
	}

	@Override
	public boolean hasIssues() {
		return CollectionUtils.isNotEmpty(this.getIssues());
	}

	@Override
	public List<ApiIssue> getIssues() {
		return issues;
	}

}
