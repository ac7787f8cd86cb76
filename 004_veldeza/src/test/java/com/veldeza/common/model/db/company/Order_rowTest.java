package com.veldeza.common.model.db.company;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * The courier info of a row is created on request and what is set on it is stored.
 */
class Order_rowTest {

	@Test
	void courierInfoSetThroughPojoIsStored() {
		Order_row row = new Order_row();
		assertNull(row.courierInfoAsPOJO());
		assertNull(row.getCourier_info());

		row.courierInfoAsPOJO(true).setTrackingUrl("https://track/9");
		assertEquals("https://track/9", row.getCourier_info().get("tracking_url").asText());

		Order_row loaded = new Order_row();
		loaded.setCourier_info(row.getCourier_info().toString());
		assertEquals("https://track/9", loaded.courierInfoAsPOJO().getTrackingUrl());
	}
}
