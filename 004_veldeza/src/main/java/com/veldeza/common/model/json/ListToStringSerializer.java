package com.veldeza.common.model.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Writes a list of strings as one comma-separated string, the form StringToListDeserializer reads
 * back; null elements are left out.
 */
public class ListToStringSerializer extends JsonSerializer<List<String>> {

	@Override
	public void serialize(List<String> value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
		// An empty list, or one holding only nulls, gives the empty string; ["a", null, "b"] gives
		// "a,b".
		gen.writeString(value.stream().filter(Objects::nonNull).collect(Collectors.joining(",")));
	}
}
