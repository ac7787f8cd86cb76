/*
 * Passes a catalog category's id and name straight through to the category interface.
 */
package com.veldeza.marketplace.amazon.sp_api;

import com.veldeza.amazon_api.sp_api.SpApiCatalogCategory;
import com.veldeza.marketplace.amazon.ApiCategory;

public class SpApiCatalogCategoriesWrp extends ApiCategory<SpApiCatalogCategory> {

	public SpApiCatalogCategoriesWrp(SpApiCatalogCategory object) {
		super(object);
	}

	@Override
	public String getProductCategoryId() {
		return this.getObject().getProductCategoryId();
	}

	@Override
	public String getProductCategoryName() {
		return this.getObject().getProductCategoryName();
	}

	@Override
	public boolean hasProductCategory() {
		// No presence check is made, unlike the item-based wrapper, so the getters return the
		// underlying values as they are, null included.
		return true;
	}

}
