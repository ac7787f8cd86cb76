/*
 * Custom Jackson deserializer that builds a rejection response by hand from the nested data
 * object: it reads the whole JSON tree, copies four text fields and parses a yyyy-MM-dd date
 * string.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.text.SimpleDateFormat;

public class EInvoiceRejectionResponseDeserializer extends JsonDeserializer<EInvoiceRejectionResponse> {
    @Override
    public EInvoiceRejectionResponse deserialize(JsonParser jp, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {
        JsonNode node = jp.getCodec().readTree(jp);
        EInvoiceRejectionResponse res = new EInvoiceRejectionResponse();
        // A new formatter is made on each call, so the non-thread-safe SimpleDateFormat is never
        // shared between concurrent parses.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Fields are set in this order; if data or any key is absent, or the date does not parse,
        // the exception is swallowed and the object comes back with only the fields set before
        // that point.
        try {
            JsonNode data = node.get("data");
            res.setReason(data.get("reason").asText());
            res.setEiStatus(data.get("ei_status").asText());
            res.setSolution(data.get("solution").asText());
            res.setCode(data.get("code").asText());
            res.setDate(sdf.parse(data.get("date").asText()));
        } catch (Exception ignored) {
        }

        return res;
    }
}
