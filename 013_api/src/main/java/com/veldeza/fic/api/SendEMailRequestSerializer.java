/*
 * Writes a SendEMailRequest nested under a single data key, converting the request to a tree with
 * a new default ObjectMapper so that its snake_case and non-null annotations shape the inner
 * object.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class SendEMailRequestSerializer extends JsonSerializer<SendEMailRequest> {

	@Override
	public void serialize(SendEMailRequest value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
		try {
			// A null request produces no output, not even an empty object.
			if (value != null) {
				gen.writeStartObject();
				gen.writeObjectField("data", new ObjectMapper().convertValue(value, JsonNode.class));
				gen.writeEndObject();
			}
		} catch (Exception e) { }
	}
}
