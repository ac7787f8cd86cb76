package com.veldeza.common.model.db.company;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Fields kept in the courier_info and billing_info JSON of an order.
 */
class Order_headTest {

	@Test
	void courierInfoFieldFallsBackToDefaultAndIsStored() {
		Order_head oh = new Order_head();
		oh.setCourier_info("not json");
		assertTrue(oh.getCourier_info().isEmpty());
		assertEquals("none", oh.extractCourierInfoField(Order_head.CourierInfoField.TRACKING_URL, "none"));
		assertEquals("", oh.extractCourierInfoField(Order_head.CourierInfoField.TRACKING_URL));

		oh.putCourierInfoField(Order_head.CourierInfoField.TRACKING_URL, "https://track/1");
		assertEquals("https://track/1", oh.getCourier_info().get("tracking_url").asText());
	}

	@Test
	void billingInfoIdsAreReadFromStoredJson() {
		Order_head oh = new Order_head();
		oh.setBilling_info("{\"ids\":\"3,4\"}");
		assertEquals("3,4", oh.extractBillingInfoField(Order_head.BillingInfoField.IDS));
		oh.putBillingInfoField(Order_head.BillingInfoField.IDS, "3,4,5");
		assertEquals("3,4,5", oh.getBilling_info().get("ids").asText());
	}

	@Test
	void reservationValueIsYesForAnyNonZeroNumber() {
		assertEquals(Order_head.RESERVATION.NO, Order_head.RESERVATION.valueOf(null));
		assertEquals(Order_head.RESERVATION.NO, Order_head.RESERVATION.valueOf(0));
		assertEquals(Order_head.RESERVATION.YES, Order_head.RESERVATION.valueOf(2));
	}
}
