/*
 * Adapts MWS FinancialEvents to ApiFinancialEvents, exposing one shipment event's posted date
 * converted through MWSUtils.convertDate.
 */
package com.veldeza.marketplace.amazon.mws;

import com.amazon.mws.finances._2015_05_01.model.FinancialEvents;
import com.veldeza.marketplace.amazon.ApiFinancialEvents;

import java.util.Date;

public class MWSFinancialEvents extends ApiFinancialEvents<FinancialEvents> {

	public MWSFinancialEvents(FinancialEvents object) {
		super(object);
	}

	/**
	 * sitemIdx is a zero-based position in the model's shipment event list.
	 */
	@Override
	public Date getShipmentEvent_PostedDate( int sitemIdx ) {
		// Throws if the index is outside the shipment event list.
		return MWSUtils.convertDate(getObject().getShipmentEventList().get( sitemIdx ).getPostedDate());
	}
}
