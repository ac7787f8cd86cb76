package com.veldeza.common.model.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

/**
 * The subscription setting is read from snake_case JSON; resetting the payment forgets only the
 * payment method.
 */
class SettingSubscriptionTest {

	@Test
	void resetPaymentInfoKeepsCustomerStatusAndHistory() throws Exception {
		SettingSubscription s = new ObjectMapper().readValue("{\"status\":\"active\",\"payment_type\":\"card\",\"payment_method\":\"pm_1\","
				+ "\"session_id\":\"cs_1\",\"customer\":{\"id\":\"cus_1\"},\"status_change\":[{\"status\":\"active\"}],\"unknown\":1}", SettingSubscription.class);

		s.resetPaymentInfo();

		assertNull(s.getPaymentType());
		assertNull(s.getPaymentMethod());
		assertNull(s.getSessionId());
		assertEquals("active", s.getStatus());
		assertEquals("cus_1", s.getCustomer().get("id").asText());
		assertEquals(1, s.getStatusChange().size());
	}
}
