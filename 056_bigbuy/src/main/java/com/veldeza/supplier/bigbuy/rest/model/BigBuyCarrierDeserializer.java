/*
 * Jackson deserializer that turns a carrier JSON object into a CourierEnum by its numeric id.
 */
package com.veldeza.supplier.bigbuy.rest.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.supplier.bigbuy.enums.CourierEnum;

import java.io.IOException;

public class BigBuyCarrierDeserializer extends JsonDeserializer<CourierEnum> {
    @Override
    public CourierEnum deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        JsonNode node = jp.getCodec().readTree(jp);
        // Only the "id" field is used. A missing id makes get return null and fails with
        // NullPointerException, and a non-numeric value gives 0 from asInt before the lookup.
        return CourierEnum.fromCode(node.get("id").asInt());
    }
}
