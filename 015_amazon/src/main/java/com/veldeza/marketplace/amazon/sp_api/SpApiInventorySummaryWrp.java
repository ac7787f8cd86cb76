/*
 * Exposes an SP-API inventory summary's seller SKU and its stock, which is the fulfillable
 * quantity from the inventory details. Stock is null when those details are absent, so callers can
 * tell an unknown stock from zero.
 */
package com.veldeza.marketplace.amazon.sp_api;

import com.veldeza.amazon_api.sp_api.SpApiInventorySummary;
import com.veldeza.marketplace.amazon.ApiInventorySupply;

public class SpApiInventorySummaryWrp extends ApiInventorySupply<SpApiInventorySummary> {

	public SpApiInventorySummaryWrp(SpApiInventorySummary object) {
		super(object);
	}

	@Override
	public String getSellerSku() {
		return this.getObject().getSellerSku();
	}

	@Override
	public Integer getStockQuantity() {

		if (this.getObject().getInventoryDetails() != null) {
			return this.getObject().getInventoryDetails().getFulfillableQuantity();
		}

		return null;

	}

}
