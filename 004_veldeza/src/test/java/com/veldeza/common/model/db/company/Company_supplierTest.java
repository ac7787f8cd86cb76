package com.veldeza.common.model.db.company;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.veldeza.common.model.json.CompanySupplierExtraInfo;

import org.junit.jupiter.api.Test;

/**
 * The supplier extra_info is read as a CompanySupplierExtraInfo and changes are kept once set
 * back.
 */
class Company_supplierTest {

	@Test
	void extraInfoIsParsedAndChangesAreKept() {
		Company_supplier cs = new Company_supplier();
		cs.setExtra_info("{\"counter\":4,\"shippers\":[{\"code\":\"BRT\",\"description\":\"Bartolini\",\"is_default\":true}]}");

		CompanySupplierExtraInfo info = cs.extraInfoAsPOJO();
		assertEquals(4, info.getCounter());
		assertEquals("BRT", info.getShippers().get(0).getCode());
		assertNotNull(info.getSupplierOptions());

		info.getSupplierOptions().setDefaultShipperId("BRT");
		cs.extraInfoAsPOJO(info);
		assertEquals("BRT", cs.getExtra_info().get("supplier_options").get("default_shipper_id").asText());
		assertEquals("BRT", cs.extraInfoAsPOJO().getSupplierOptions().getDefaultShipperId());
	}
}
