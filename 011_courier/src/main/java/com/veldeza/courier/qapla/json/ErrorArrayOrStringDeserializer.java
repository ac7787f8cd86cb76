/*
 * Turns an error field that arrives either as an array of objects or as a single string into one
 * flat map of message texts.
 */
package com.veldeza.courier.qapla.json;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ErrorArrayOrStringDeserializer extends StdDeserializer<Map<String, String>> {

    protected ErrorArrayOrStringDeserializer() {
        super(Map.class);
    }

    @Override
    public Map<String, String> deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JacksonException {

        var node = jp.getCodec().<JsonNode>readTree(jp);
        var result = new HashMap<String, String>();
        //node message:[{"FIELD": "..."}] - Array
        if (node.isArray()) {
            // Every field of every array element goes into the same map, so a key repeated in a
            // later element overwrites the earlier text.
            for(var element: node) {
                Iterator<Map.Entry<String, JsonNode>> errors = element.fields();
                while (errors.hasNext()) {
                    var error = errors.next();
                    result.put(error.getKey(), error.getValue().asText());
                }
            }
        }
        //node message:"FIELD" - String
        else if (node.isTextual()) {
            // A bare string has no field name, so it is stored under key "0"; null, numbers and
            // objects leave the map empty.
            result.put("0", node.asText());
        }
        return result;
    }
}
