/*
 * Jackson deserializer that turns a JSON value into a list of strings. An array gives each
 * element's text. A string is split on commas, with the whitespace next to each comma removed and
 * blank pieces dropped. Any other value becomes a one-element list of its text.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class StringToListDeserializer extends JsonDeserializer<List<String>> {

	@Override
	public List<String> deserialize(JsonParser jp, DeserializationContext deserializationContext)
			throws IOException {

		JsonNode node = jp.getCodec().readTree(jp);
		if (node.isArray()) {
			List<String> result = new ArrayList<String>();
			for (JsonNode item : node) {
				// asText gives an empty string for container nodes, so nested objects or arrays
				// add "" entries, which are not filtered here.
				result.add(item.asText());
			}
			return result;
		} else {
			if (node.isTextual()) {
				String text = node.asText();
				// Only whitespace next to commas is removed: " a , ,b" splits into " a", "" and
				// "b", and dropping the blank piece leaves [" a", "b"].
				return Arrays.stream(text.split("\\s*,\\s*")).filter(StringUtils::isNotBlank)
						.collect(Collectors.toList());
			} else {
				String singleValue = node.asText();
				// Arrays.asList returns a fixed-size list, so callers cannot add to this result;
				// the number 5 gives ["5"].
				return Arrays.asList(singleValue);
			}
		}
	}
}
