package com.veldeza.common.model.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import org.junit.jupiter.api.Test;

/**
 * Notification timestamps are read with their offset; an empty one is no date.
 */
class OffsetDateTimeDeserializerTest {

	private final ObjectMapper mapper = new ObjectMapper()
			.registerModule(new SimpleModule().addDeserializer(OffsetDateTime.class, new OffsetDateTimeDeserializer()));

	@Test
	void readsIsoTimestampAndBlankAsNull() throws Exception {
		OffsetDateTime t = mapper.readValue("\"2020-07-13T19:42:04.284Z\"", OffsetDateTime.class);
		assertEquals(OffsetDateTime.of(2020, 7, 13, 19, 42, 4, 284_000_000, ZoneOffset.UTC), t);
		assertEquals(ZoneOffset.ofHours(2), mapper.readValue("\"2020-07-13T21:42:04+02:00\"", OffsetDateTime.class).getOffset());
		assertNull(mapper.readValue("\" \"", OffsetDateTime.class));
	}
}
