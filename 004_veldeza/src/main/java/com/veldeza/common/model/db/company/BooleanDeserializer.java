/*
 * Jackson deserializer that reads a token's text as a Boolean. After trimming and lower-casing,
 * "1" and "true" give TRUE, "0" and "false" give FALSE, and null text gives null.
 */
package com.veldeza.common.model.db.company;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;

import java.io.IOException;

public class BooleanDeserializer extends JsonDeserializer<Boolean> {

    @Override
    public Boolean deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        String text = p.getText();
        if (text == null) {
            return null;
        }
        
        text = text.trim().toLowerCase();
        if ("1".equals(text) || "true".equals(text)) {
            return Boolean.TRUE;
        } else if ("0".equals(text) || "false".equals(text)) {
            return Boolean.FALSE;
        } else {
            // Prova a parsare come numero
            try {
                // Any other integer counts as true unless it is zero, so "2" or "-5" give TRUE.
                // Text such as "yes" or "1.0" fails to parse and raises an InvalidFormatException
                // that names the accepted values.
                int num = Integer.parseInt(text);
                return num != 0;
            } catch (NumberFormatException e) {
                throw InvalidFormatException.from(p, 
                    "Valore non valido per booleano: " + text + ". Accettati: 1, 0, true, false", 
                    text, Boolean.class);
            }
        }
    }
}
