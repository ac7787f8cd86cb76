/*
 * Reads a setting node that has a dataType of JsonNode but no uiType, converts it back to a tree
 * with the same ObjectMapper, and checks that the object value survives, so value.a is still 1.
 */
package com.veldeza.master.ws.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

/**
 * A meta template node is written back the way SettingController.saveSetting stores it.
 */
class JsonSettingTest {

	@Test
	void nodeWithoutUiTypeIsWrittenWithItsJsonValue() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		JsonSetting setting = mapper.readValue("{\"key\":\"k\",\"dataType\":\"JsonNode\",\"array\":false,\"value\":{\"a\":1}}", JsonSetting.class);

		JsonNode written = mapper.convertValue(setting, JsonNode.class);

		assertEquals(1, written.at("/value/a").asInt(), written.toString());
	}
}
