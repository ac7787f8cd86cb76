/*
 * Turns an Order_head_supplier into a small JSON object with code, status and pending, adding
 * date_pending as UTC timestamp text only when it is set. All instances share one date format, and
 * both the constructor and serialize take its lock.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.db.company.Order_head_supplier;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class OrderHeadSupplierHistorySerializer extends JsonSerializer<Order_head_supplier> {

    /**
     * Each construction sets the same UTC zone on the shared format, under the lock that serialize
     * also takes, so the zone never changes in the middle of a format call.
     */
    public OrderHeadSupplierHistorySerializer () {
        synchronized (sdf) {
            this.sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
    }

    /**
     * SimpleDateFormat is not thread-safe, and this instance is shared by all serializers, so it
     * is used under its own lock.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    @Override
    public void serialize(Order_head_supplier value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        ObjectNode node = JsonNodeFactory.instance.objectNode();
        node.put("code", value.getCode());
        node.put("status", value.getStatus());
        // When the date is null the key is omitted entirely rather than written as a JSON null.
        if (value.getDate_pending() != null) {
            synchronized (sdf) {
                node.put("date_pending", sdf.format(value.getDate_pending()));
            }
        }
        node.put("pending", value.getPending());
        gen.writeObject(node);
    }
}
