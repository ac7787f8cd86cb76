/*
 * Adapts an SP-API offer to the offer-detail interface in the same way as the lowest-price
 * wrapper, except that isMyOffer passes through the offer's own flag. Listing and shipping amounts
 * are converted to double without null checks, so each getter needs its isSet method to be true
 * first.
 */
package com.veldeza.marketplace.amazon.sp_api;

import com.veldeza.amazon_api.sp_api.SpApiOfferDetail;
import com.veldeza.marketplace.amazon.ApiOfferDetail;

public class SpApiOfferDetailWrp extends ApiOfferDetail<SpApiOfferDetail> {

	public SpApiOfferDetailWrp(SpApiOfferDetail object) {
		super(object);
	}

	@Override
	public Boolean isSetPrice() {
		return this.getObject().getListingPrice() != null;
	}

	@Override
	public Double getListingPrice() {
		return this.getObject().getListingPrice().getAmount().doubleValue();
	}

	@Override
	public Boolean isSetShipping() {
		return this.getObject().getShipping() != null;
	}

	@Override
	public Double getShippingAmount() {
		return this.getObject().getShipping().getAmount().doubleValue();
	}

	@Override
	public Boolean isMyOffer() {
		return this.getObject().getMyOffer();
	}

}
