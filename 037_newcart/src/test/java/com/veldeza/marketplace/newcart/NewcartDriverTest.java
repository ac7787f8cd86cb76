/*
 * Calls NewcartDriver.getSettingKeys on an empty ShippingSetting and checks that six details come
 * back, the first defaulting is_enabled to true and the sixth carrying a shipping_fee constraint.
 */
package com.veldeza.marketplace.newcart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldeza.common.model.json.ShippingSetting;

import org.junit.jupiter.api.Test;

class NewcartDriverTest {

	@Test
	void shippingSettingKeysCarryDetailConstraints() throws Exception {
		ShippingSetting setting = (ShippingSetting) NewcartDriver.getSettingKeys(new ShippingSetting());

		assertEquals(6, setting.getDetails().size());
		assertEquals(true, setting.getDetails().get(0).getFieldConstraints().get("is_enabled").defaultValue);
		assertTrue(setting.getDetails().get(5).getFieldConstraints().containsKey("shipping_fee"));
	}
}
