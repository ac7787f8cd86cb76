/*
 * Reads the value under result from the reply tree into ApiResultOk with a new ObjectMapper. That
 * mapper lacks the module the API client registers, so this deserializer is not entered again.
 */
package com.veldeza.billing.fatturapro.api;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class ApiResultOkDeserializer extends JsonDeserializer<ApiResultOk> {

    @Override
    public ApiResultOk deserialize(JsonParser jp,
            DeserializationContext ctxt) throws IOException, JsonProcessingException {
        JsonNode node = jp.getCodec().readTree(jp);
        JsonNode result = node.get("result");

        return new ObjectMapper().readValue(result.toString(), ApiResultOk.class);
    }
}
