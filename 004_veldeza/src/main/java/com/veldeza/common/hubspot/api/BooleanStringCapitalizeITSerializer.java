package com.veldeza.common.hubspot.api;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/**
 * Writes a Boolean as the capitalized Italian "S\u00ec" / "No", the inverse of
 * BooleanStringCapitalizeITDeserializer.
 */
public class BooleanStringCapitalizeITSerializer extends JsonSerializer<Boolean> {

    @Override
    public void serialize(Boolean value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        // Only Boolean.TRUE gives "Sì". FALSE and a null that reaches this method both give "No",
        // never JSON null.
        gen.writeString(Boolean.TRUE.equals(value) ? "S\u00ec" : "No");
    }
}
