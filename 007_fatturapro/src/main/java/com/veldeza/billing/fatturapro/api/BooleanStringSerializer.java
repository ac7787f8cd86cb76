package com.veldeza.billing.fatturapro.api;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/**
 * Writes a Boolean as the text "true" or "false", the form BooleanStringDeserializer reads back.
 */
public class BooleanStringSerializer extends JsonSerializer<Boolean> {

    @Override
    public void serialize(Boolean value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        // Writes the value as a JSON string, "true" in quotes, not the bare literal true.
        gen.writeString(value.toString());
    }
}
