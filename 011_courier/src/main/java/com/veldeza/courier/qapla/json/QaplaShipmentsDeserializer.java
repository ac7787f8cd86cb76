/*
 * Wraps a JSON array of shipment objects in a QaplaShipments holder by converting the tree into a
 * List of QaplaShipment.
 */
package com.veldeza.courier.qapla.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.courier.qapla.api.QaplaShipment;
import com.veldeza.courier.qapla.api.QaplaShipments;

import java.io.IOException;
import java.util.List;

public class QaplaShipmentsDeserializer extends JsonDeserializer<QaplaShipments> {

    @Override
    public QaplaShipments deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {

        JsonNode node = jp.getCodec().readTree(jp);

        // The conversion uses a new ObjectMapper with default settings, so modules or features
        // configured on the mapper that invoked this deserializer do not apply to the nested
        // shipments.
        List<QaplaShipment> shipments = new ObjectMapper().convertValue(node, new TypeReference<List<QaplaShipment>>(){});

        QaplaShipments ret = new QaplaShipments();
        ret.setShipments(shipments);

        return ret;
    }
}
