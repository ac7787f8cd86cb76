/*
 * Turns a JSON status object into a FeedStatusEnum by reading the whole value as a tree and
 * passing its internalStatus text to FeedStatusEnum.fromCode.
 */
package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.marketplace.metro.enums.FeedStatusEnum;

import java.io.IOException;

public class FeedStatusEnumDeserializer extends JsonDeserializer<FeedStatusEnum> {
    @Override
    public FeedStatusEnum deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {

        JsonNode node = jp.getCodec().readTree(jp);
        // If the object lacks internalStatus, or the value is a bare string, get returns null and
        // asText throws NullPointerException; a JSON null gives the text "null".
        String internalStatus = node.get("internalStatus").asText();
        return FeedStatusEnum.fromCode(internalStatus);
    }
}
