package com.veldeza.common.model.json;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.common.sro_api.ApiScopeUtils;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Granted scopes are stored as their text form and parsed back to scopes.
 */
class ApiAccessGrantExtraInfoTest {

	@Test
	void scopesAreStoredAsTextAndReadBack() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		List<String> text = List.of("auth");
		ApiAccessGrantExtraInfo info = new ApiAccessGrantExtraInfo();
		info.setScopes(ApiScopeUtils.parseScopes(text));

		JsonNode json = mapper.valueToTree(info);
		assertEquals("auth", json.get("scopes").get(0).asText());
		ApiAccessGrantExtraInfo read = mapper.treeToValue(json, ApiAccessGrantExtraInfo.class);
		assertEquals(text, ApiScopeUtils.expandScopes(read.getScopes()));
	}
}
