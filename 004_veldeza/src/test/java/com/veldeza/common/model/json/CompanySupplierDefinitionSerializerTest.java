/*
 * Serializes one CompanySupplierDefinition whose extra info sets a single flag, through an
 * ObjectMapper with CompanySupplierDefinitionSerializer registered for one supplier, and checks
 * that the output holds that flag's entry.
 */
package com.veldeza.common.model.json;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.veldeza.common.enums.SettingPropertyEnum;
import com.veldeza.common.enums.SettingSectionEnum;
import com.veldeza.common.enums.SettingSupplierEnum;

import org.junit.jupiter.api.Test;

/**
 * Supplier definitions written as the flat array of {key, value, children} entries.
 */
class CompanySupplierDefinitionSerializerTest {

	@Test
	void extraInfoSectionIsWritten() throws Exception {
		SettingSupplierEnum supplier = SettingSupplierEnum.SUPPLIER_ESPRINET;
		CompanySupplierDefinitionProperties extraInfo = new CompanySupplierDefinitionProperties();
		extraInfo.setUseCustomShippers(Boolean.TRUE);
		CompanySupplierDefinition definition = new CompanySupplierDefinition();
		definition.setExtraInfo(extraInfo);
		ObjectMapper mapper = new ObjectMapper();
		SimpleModule simpleModule = new SimpleModule();
		// The serializer is bound to this supplier, and the same supplier's buildPropertyKey below
		// must yield the key that the serializer writes.
		simpleModule.addSerializer(CompanySupplierDefinition.class, new CompanySupplierDefinitionSerializer(supplier));
		mapper.registerModule(simpleModule);

		String json = mapper.writeValueAsString(definition);

		String key = supplier.buildPropertyKey(SettingSectionEnum.EXTRA_INFO, SettingPropertyEnum.USE_CUSTOM_SHIPPERS);
		// The match is on exact text, so the field order key, value, children, the unquoted
		// boolean and the empty children array are all checked; the JSON is passed as the failure
		// message.
		assertTrue(json.contains("{\"key\":\"" + key + "\",\"value\":true,\"children\":[]}"), json);
	}
}
