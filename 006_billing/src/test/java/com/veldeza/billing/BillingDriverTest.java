/*
 * Checks the behaviour the billing base gives when no specific driver is selected: processing
 * fails with a system error, driver-less codes report no API needs and no options, and
 * billing-info messages are appended to a history kept in driver_info.
 */
package com.veldeza.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.common.model.db.company.Billing_info;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Rules of the billing base that every driver shares.
 */
class BillingDriverTest {

	@Test
	void billingWithoutDriverRefusesToProcessOrders() {
		// A bundle that names no driver yields the plain BillingDriver base; its processOrders
		// throws even for an empty batch, and the same exception object is kept as the driver's
		// failure.
		BillingDriver driver = BillingDriver.getInstance(new BillingDriverBundle());
		assertEquals(BillingDriver.class, driver.getClass());
		BillingException ex = assertThrows(BillingException.class,
				() -> driver.processOrders(new OrdersBundleBilling(List.of())));
		assertEquals(BillingDriver.RESULTS.BI_SYS_ERROR, ex.getCode());
		assertSame(ex, driver.getFailureException());
	}

	@Test
	void billingCodesWithoutDriverNeedNoApiAndHaveNoOptions() {
		// "DANEA" gets the same answers as an unknown code such as "NoSuchBilling": no API
		// management, no authorization, an empty option list.
		assertFalse(BillingDriver.needApiManagement("DANEA"));
		assertFalse(BillingDriver.needApiAuthorization("DANEA"));
		assertTrue(BillingDriver.getAvailableOptions("DANEA").isEmpty());
		assertFalse(BillingDriver.needApiManagement("NoSuchBilling"));
	}

	@Test
	void messageOnBillingInfoIsKeptInHistoryAsError() {
		OrderBundleBilling obb = new OrderBundleBilling();
		Billing_info info = obb.buildBillingInfo();
		// The message is set once before document_id is assigned and once after, so the two
		// history entries show the object's state at each moment.
		obb.setBillingInfoMessage("error", "BILLING_DRIVER_ERROR", "rejected");
		info.setDocument_id("F-1");
		obb.setBillingInfoMessage("error", "BILLING_DRIVER_ERROR", "rejected");
		assertEquals("error", info.getMessage_class());
		assertEquals("rejected", info.getMessage_content());
		// Each call adds one entry; class "error" is recorded with action "ERROR".
		assertEquals(2, info.getDriver_info().path("history").size());
		assertEquals("ERROR", info.getDriver_info().path("history").get(0).path("action").asText());
		// an entry keeps a short copy of the billing_info, not the driver_info holding the history
		JsonNode copy = info.getDriver_info().path("history").get(1).path("current_object");
		assertEquals("F-1", copy.path("document_id").asText());
		assertFalse(copy.has("driver_info"));
	}
}
