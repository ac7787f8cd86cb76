/*
 * Maps token text to a Boolean: exactly "true" or "false" give the matching value, and anything
 * else, such as "TRUE", "1" or an empty string, gives null.
 */
package com.veldeza.billing.fatturapro.api;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class BooleanStringDeserializer extends JsonDeserializer<Boolean> {

    @Override
    public Boolean deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        if ("true".equals(p.getText())) {
            return Boolean.TRUE;
        } else if ("false".equals(p.getText())) {
            return Boolean.FALSE;
        } else {
            return null;
        }
    }
}
