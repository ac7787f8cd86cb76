/*
 * Writes a SendEInvoiceRequest nested under a single data key, for example
 * {"data":{"cassa_type":...}}, with the inner object built by converting the request to a tree
 * with a new default ObjectMapper.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class SendEInvoiceRequestSerializer extends JsonSerializer<SendEInvoiceRequest> {

	@Override
	public void serialize(SendEInvoiceRequest value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
		try {
			// A null request writes nothing at all, not even an empty object.
			if (value != null) {
				gen.writeStartObject();
				gen.writeObjectField("data", new ObjectMapper().convertValue(value, JsonNode.class));
				gen.writeEndObject();
			}
		} catch (Exception e) { }
	}
}
