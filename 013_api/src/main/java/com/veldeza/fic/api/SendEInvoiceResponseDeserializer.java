/*
 * Builds a SendEInvoiceResponse from the name and date fields of the reply's data object, parsing
 * the date with the pattern yyyy-MM-dd HH:mm:ss in the JVM default time zone.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.text.SimpleDateFormat;

public class SendEInvoiceResponseDeserializer extends JsonDeserializer<SendEInvoiceResponse> {

	@Override
	public SendEInvoiceResponse deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException, JsonProcessingException {
		final JsonNode node = jp.getCodec().readTree(jp);

		SendEInvoiceResponse res = new SendEInvoiceResponse();
		// Creating the formatter on each call means no SimpleDateFormat instance is shared between
		// threads.
		var sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			// Name is set before the date is parsed, so a missing data key leaves both fields
			// unset, while a date without its time part leaves only the name set.
			res.setName(node.get("data").get("name").asText());
			res.setDate(sdf.parse(node.get("data").get("date").asText()));
		} catch (Exception e) {
		}

		return res;
	}
}
