package com.veldeza.common.model.json;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.common.sro_api.dto.SroApiLibraryProductParams;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Library search lists are sent as one comma-separated value and read back as a list.
 */
class ListToStringSerializerTest {

	@Test
	void listIsWrittenCommaSeparatedAndReadBack() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		SroApiLibraryProductParams params = new SroApiLibraryProductParams();
		params.setAsin(List.of("B01", "B02"));

		JsonNode json = mapper.valueToTree(params);
		assertEquals("B01,B02", json.get("asin").asText());
		assertEquals(List.of("B01", "B02"), mapper.treeToValue(json, SroApiLibraryProductParams.class).getAsin());
	}
}
