/*
 * Takes the object under the outer result key of a converted XML reply and binds it with a new
 * ObjectMapper. That mapper has none of the API client's module registrations, so it applies only
 * the class's own annotations.
 */
package com.veldeza.billing.fatturapro.api;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class ApiResultAdePasswordDeserializer extends JsonDeserializer<ApiResultAdePassword> {

    @Override
    public ApiResultAdePassword deserialize(JsonParser jp,
            DeserializationContext ctxt) throws IOException, JsonProcessingException {
        JsonNode node = jp.getCodec().readTree(jp);
        JsonNode result = node.get("result");

        return new ObjectMapper().readValue(result.toString(), ApiResultAdePassword.class);
    }
}
