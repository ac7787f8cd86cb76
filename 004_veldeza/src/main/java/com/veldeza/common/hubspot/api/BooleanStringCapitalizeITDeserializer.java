/*
 * Reads a JSON text value as a Boolean. Exactly "Sì", with an accented ì, gives true, and exactly
 * "No" gives false. Any other text, including lowercase forms, gives null.
 */
package com.veldeza.common.hubspot.api;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class BooleanStringCapitalizeITDeserializer extends JsonDeserializer<Boolean>{

    @Override
    public Boolean deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        if("S\u00ec".equals(p.getText()))
            return true;
        else if("No".equals(p.getText())){
            return false;
        } else
            return null;
    }
}
