/*
 * Reads shipment and refund data from an SP-API financial-events response. hasRefunds and
 * getRefund both scan the item adjustments of every refund event for entries whose adjustment item
 * id equals a given order-item id. getRefund then sums the matching entry's charge adjustments and
 * writes the reason, absolute amount and date onto the order row. It changes its argument instead
 * of returning a value and expects exactly one match, so callers run hasRefunds with the row's
 * transaction id first.
 */
package com.veldeza.marketplace.amazon.sp_api;

import com.veldeza.amazon_api.sp_api.SpApiChargeComponent;
import com.veldeza.amazon_api.sp_api.SpApiFinancialEvents;
import com.veldeza.amazon_api.sp_api.SpApiShipmentEvent;
import com.veldeza.amazon_api.sp_api.SpApiShipmentItem;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.marketplace.amazon.ApiFinancialEvents;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class SpApiFinancialEventsWrp extends ApiFinancialEvents<SpApiFinancialEvents> {

	public SpApiFinancialEventsWrp(SpApiFinancialEvents object) {
		super(object);
	}

	@Override
	public Date getShipmentEvent_PostedDate(int index) {
		// The index goes straight to the list, so an out-of-range index or a missing list throws.
		return this.getObject().getShipmentEvents().get(index).getPostedDate();
	}

	@Override
	public boolean hasRefunds(String code) {

		if (CollectionUtils.isNotEmpty(this.getObject().getRefundEvents())) {
			// Events with null or empty adjustment lists are dropped before flattening; compareTo
			// == 0 here means the two ids are equal strings.
			return this.getObject().getRefundEvents().stream()
					.filter(re -> CollectionUtils.isNotEmpty(re.getShipmentItemsAdjustment()))
					.map(SpApiShipmentEvent::getShipmentItemsAdjustment).flatMap(Collection::stream)
					.anyMatch(si -> code.compareTo(si.getOrderAdjustmentItemId()) == 0);
		} else {
			return false;
		}

	}

	@Override
	public void getRefund(Order_row or) {

		List<SpApiShipmentItem> refundItems = this.getObject().getRefundEvents().stream()
				.filter(re -> CollectionUtils.isNotEmpty(re.getShipmentItemsAdjustment()))
				.map(SpApiShipmentEvent::getShipmentItemsAdjustment).flatMap(Collection::stream)
				.filter(si -> or.getTransaction_id().compareTo(si.getOrderAdjustmentItemId()) == 0)
				.collect(Collectors.toList());

		// Zero matches pass this check, and get(0) below then throws, which is why hasRefunds is
		// called first.
		if (refundItems.size() > 1) {
			// This should not happen, investigate
			throw new RuntimeException(
					"Found more than 1 refund item for order item %s".formatted(or.getTransaction_id()));
		}

		List<String> reason = new ArrayList<>();
		BigDecimal amount = BigDecimal.valueOf(0.0d);
		// Charges are summed with their signs and the reason keeps each charge type in order.
		// Charges T1 = -10.005 and T2 = -2.00 give reason "T1,T2" and a sum of -12.005, which abs
		// and HALF_UP to two places store as 12.01.
		for (SpApiChargeComponent cc : refundItems.get(0).getItemChargeAdjustments()) {
			reason.add(cc.getChargeType().getValue());
			amount = amount.add(cc.getChargeAmount().getAmount());
		}

		or.setRefund_reason(StringUtils.join(reason, ","));
		or.setRefund_price(amount.abs().setScale(2, RoundingMode.HALF_UP).doubleValue());
		// The date comes from the first refund event in the response, which need not be the event
		// that holds the matched item.
		or.setRefund_date(this.getObject().getRefundEvents().get(0).getPostedDate());

	}

}
