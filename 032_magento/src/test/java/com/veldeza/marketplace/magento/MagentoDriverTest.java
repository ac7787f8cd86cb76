/*
 * Calls MagentoDriver.getSettingKeys on an empty ShippingSetting and checks that six details come
 * back, the first defaulting is_enabled to true.
 */
package com.veldeza.marketplace.magento;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldeza.common.model.json.ShippingSetting;

import org.junit.jupiter.api.Test;

class MagentoDriverTest {

	@Test
	void shippingSettingKeysCarryDetailConstraints() throws Exception {
		ShippingSetting setting = (ShippingSetting) MagentoDriver.getSettingKeys(new ShippingSetting());

		assertEquals(6, setting.getDetails().size());
		assertEquals(true, setting.getDetails().get(0).getFieldConstraints().get("is_enabled").defaultValue);
	}
}
