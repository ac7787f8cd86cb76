package com.veldeza.common.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.common.model.db.company.Listing;

import org.junit.jupiter.api.Test;

/**
 * A listing id sent by the client is kept only when it is a number.
 */
class NullIfNotALongDeserializerTest {

	private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	@Test
	void clientSideIdBecomesNullAndNumbersAreKept() throws Exception {
		assertNull(mapper.readValue("{\"id\":\"ext-record-3\"}", Listing.class).getId());
		assertEquals(15L, mapper.readValue("{\"id\":\"15\"}", Listing.class).getId());
		assertEquals(16L, mapper.readValue("{\"id\":16}", Listing.class).getId());
	}
}
