package com.veldeza.common.model.db.company;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * Resetting a shipment clears its courier data but keeps the order link and driver_info.
 */
class Shipping_infoTest {

	@Test
	void resetInfoClearsShipmentData() {
		Shipping_info si = new Shipping_info();
		si.setOrder_head(7L);
		si.setCode("SHP1");
		si.setTracking("TRK");
		si.setStatus("picked");
		si.setDate_pick(new Date());
		si.setLabel2("PDF:AAA");
		si.setDriver_info("{\"reference\":\"R\"}");
		assertEquals("PDF:AAA", si._getLabel(2));

		si.resetInfo();

		assertEquals("", si.getCode());
		assertEquals("", si.getTracking());
		assertEquals("none", si.getStatus());
		assertNull(si.getDate_pick());
		assertEquals("", si._getLabel(2));
		assertEquals(7L, si.getOrder_head());
		assertEquals("R", si.getDriver_info().get("reference").asText());
	}
}
