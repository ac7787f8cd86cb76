/*
 * Reads a JSON text value as a Boolean, with case taken into account: "si" gives true and "no"
 * gives false. Anything else, such as "Si" or "NO", gives null.
 */
package com.veldeza.common.hubspot.api;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class BooleanStringITDeserializer extends JsonDeserializer<Boolean>{

    @Override
    public Boolean deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        if("si".equals(p.getText()))
            return true;
        else if("no".equals(p.getText())){
            return false;
        } else
            return null;
    }
}
