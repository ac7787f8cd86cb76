/*
 * Adapts an MWS inventory supply record held as JSON, reading SellerSKU and InStockSupplyQuantity
 * through MpUtils helpers.
 */
package com.veldeza.marketplace.amazon.mws;

import com.veldeza.marketplace.MpUtils;
import com.veldeza.marketplace.amazon.ApiInventorySupply;

import org.json.JSONObject;

public class MWSInventorySupply extends ApiInventorySupply<JSONObject> {

	public MWSInventorySupply(JSONObject object) {
		super(object);
	}

	@Override
	public String getSellerSku() {
		return MpUtils.getStringIfSet(getObject(), "SellerSKU");
	}

	@Override
	public Integer getStockQuantity() {
		return MpUtils.getIntIfSet(getObject(), "InStockSupplyQuantity");
	}
}
