package com.veldeza.supplier.eprice.rest;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a value sent either as a single string or as an array of strings into a list of strings.
 */
public class StringOrArrayDeserializer extends StdDeserializer<List<String>> {

  public StringOrArrayDeserializer() {
    super(List.class);
  }

  @Override
  public List<String> deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
    // The value is read as a tree so the string and array shapes can be told apart before any
    // conversion.
    JsonNode node = jp.getCodec().readTree(jp);
    List<String> result = new ArrayList<>();
    if (node.isArray()) {
      for (JsonNode element : node) {
        // asText returns the text of any scalar, so numbers inside the array arrive as strings.
        result.add(element.asText());
      }
    } else if (!node.isNull() && !node.isMissingNode()) {
      // A single value becomes a one-element list. Null or missing nodes add nothing, leaving the
      // list empty.
      result.add(node.asText());
    }
    return result;
  }
}
