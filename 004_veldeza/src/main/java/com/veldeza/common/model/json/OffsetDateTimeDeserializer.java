/*
 * Turns a JSON value into an OffsetDateTime for Jackson, with blank input read as null.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.OffsetDateTime;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads an ISO-8601 date-time with offset, such as "2020-07-13T19:42:04.284Z"; blank text gives
 * null.
 */
public class OffsetDateTimeDeserializer extends JsonDeserializer<OffsetDateTime> {

	@Override
	public OffsetDateTime deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
		// JSON null and non-scalar tokens give null here, and isBlank treats null like empty or
		// whitespace-only text.
		String text = p.getValueAsString();
		if (StringUtils.isBlank(text)) {
			return null;
		}
		// Text without an offset, such as "2020-07-13T19:42:04", makes parse throw
		// DateTimeParseException.
		return OffsetDateTime.parse(text.trim());
	}
}
