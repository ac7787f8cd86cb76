/*
 * Supplies a category id and name for an SP-API catalog item, taken from one of two places in the
 * item. The first choice is the browse classification of the first summary; failing that, the
 * first classification rank of the first sales-rank entry. Both getters and hasProductCategory use
 * the same two private checks, so a getter only indexes into a list after the matching check has
 * found it non-empty. When neither source is present, both getters return an empty string.
 */
package com.veldeza.marketplace.amazon.sp_api;

import com.veldeza.amazon_api.sp_api.SpApiCatalogItem;
import com.veldeza.amazon_api.sp_api.SpApiItemClassificationSalesRank;
import com.veldeza.amazon_api.sp_api.SpApiItemSalesRankByMarketplace;
import com.veldeza.amazon_api.sp_api.SpApiItemSummary;
import com.veldeza.marketplace.amazon.ApiCategory;

import org.apache.commons.collections.CollectionUtils;

public class SpApiCatalogCategoriesItemWrp extends ApiCategory<SpApiCatalogItem> {

	public SpApiCatalogCategoriesItemWrp(SpApiCatalogItem object) {
		super(object);
	}

	@Override
	public String getProductCategoryId() {

		if (this.hasBrowseClassification()) {
			// BROWSE CLASSIFICATION
			return this.getObject().getSummaries().get(0).getBrowseClassification().getClassificationId();
		} else if (this.hasSalesRackClassification()) {
			// SALES RANKS CLASSIFICATION
			return this.getObject().getSalesRanks().get(0).getClassificationRanks().get(0).getClassificationId();
		}

		// Reached only when hasProductCategory would be false, so callers get "" rather than null.
		return "";

	}

	@Override
	public String getProductCategoryName() {

		// We will always use the first SalesRanks. I do not know when an item has more
		// than 1 salesRanks

		if (this.hasBrowseClassification()) {
			// BROWSE CLASSIFICATION
			return this.getObject().getSummaries().get(0).getBrowseClassification().getDisplayName();

		} else if (this.hasSalesRackClassification()) {
			// SALES RANKS CLASSIFICATION
			return this.getObject().getSalesRanks().get(0).getClassificationRanks().get(0).getTitle();
		}

		return "";
	}

	@Override
	public boolean hasProductCategory() {

		return this.hasBrowseClassification() || this.hasSalesRackClassification();
	}

	/**
	 * True only when summaries is non-null and non-empty and its first entry has a browse
	 * classification; later summaries are never examined.
	 */
	private boolean hasBrowseClassification() {
		return CollectionUtils.isNotEmpty(this.getObject().getSummaries())
				&& this.getObject().getSummaries().get(0).getBrowseClassification() != null;
	}

	/**
	 * Looks only at the first sales-rank entry: if it has no classification ranks, the item counts
	 * as having none, even when later entries have some.
	 */
	private boolean hasSalesRackClassification() {
		return CollectionUtils.isNotEmpty(this.getObject().getSalesRanks())
				&& CollectionUtils.isNotEmpty(this.getObject().getSalesRanks().get(0).getClassificationRanks());
	}

}
