/*
 * Adapts an MWS Categories entry to ApiCategory by delegating id and name. hasProductCategory
 * returns true unconditionally.
 */
package com.veldeza.marketplace.amazon.mws;

import com.amazonservices.mws.products.model.Categories;
import com.veldeza.marketplace.amazon.ApiCategory;

public class MWSCategory extends ApiCategory<Categories> {

	public MWSCategory(Categories object) {
		super(object);
	}

	@Override
	public String getProductCategoryId() {
		return getObject().getProductCategoryId();
	}

	@Override
	public String getProductCategoryName() {
		return getObject().getProductCategoryName();
	}

	@Override
	public boolean hasProductCategory() {
		return true;
	}
}
