/*
 * Builds a status constant from a JSON object holding a numeric id and an optional detailID, e.g.
 * {"id":6,"detailID":2} gives REJECTED.
 */
package com.veldeza.courier.qapla.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.courier.qapla.enums.QaplaShipmentStatusEnum;

import java.io.IOException;

public class QaplaShipmentStatusDeserializer extends JsonDeserializer<QaplaShipmentStatusEnum> {

    @Override
    public QaplaShipmentStatusEnum deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        JsonNode node = jp.getCodec().readTree(jp);
        // get returns null for a missing id, so that field is required; a missing detailID falls
        // back to 0 through path.
        Integer id = node.get("id").asInt();
        Integer detailID = node.path("detailID").asInt(0);
        return QaplaShipmentStatusEnum.create(id, detailID);
    }
}
