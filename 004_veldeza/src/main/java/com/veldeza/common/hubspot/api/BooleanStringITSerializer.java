package com.veldeza.common.hubspot.api;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/**
 * Writes a Boolean as the lowercase Italian "si" / "no", the inverse of BooleanStringITDeserializer.
 */
public class BooleanStringITSerializer extends JsonSerializer<Boolean> {

    @Override
    public void serialize(Boolean value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        // Only Boolean.TRUE gives "si". FALSE and a null that reaches this method both give "no",
        // never JSON null.
        gen.writeString(Boolean.TRUE.equals(value) ? "si" : "no");
    }
}
