package com.veldeza.common.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

/**
 * Reads a Long; an integral number or a text holding one gives its value, anything else (such as
 * a client-side id like "ext-record-1") gives null.
 */
public class NullIfNotALongDeserializer extends JsonDeserializer<Long> {

	@Override
	public Long deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
		JsonToken token = p.currentToken();
		if (token == JsonToken.VALUE_NUMBER_INT) {
			// Only integral numbers come here. 3.5 is a float token and gives null further down.
			return p.getLongValue();
		}
		if (token == JsonToken.VALUE_STRING) {
			try {
				// The text is trimmed, so " 42 " gives 42. "ext-record-1" does not parse and gives
				// null.
				return Long.valueOf(p.getText().trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		// objects and arrays are skipped whole
		p.skipChildren();
		// Booleans and floats reach here too; skipChildren does nothing for them.
		return null;
	}
}
