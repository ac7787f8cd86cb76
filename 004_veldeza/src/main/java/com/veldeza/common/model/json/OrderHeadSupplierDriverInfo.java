/*
 * Wraps a JSON object of courier-integration state for one supplier order, lets callers read,
 * write and remove its fields by Property key, and writes the whole object back into an
 * Order_head_supplier's driver_info text through update. The data tree and the om mapper come from
 * DriverInfoWithHistory, and the constructor gives that mapper a custom serializer for
 * Order_head_supplier.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.db.company.Order_head_supplier;

import java.io.IOException;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrderHeadSupplierDriverInfo extends DriverInfoWithHistory<Order_head_supplier> {

    private static final Logger logger = LoggerFactory.getLogger(OrderHeadSupplierDriverInfo.class);

    /**
     * The module is registered after the superclass constructor runs, so from then on any
     * Order_head_supplier that om writes goes through OrderHeadSupplierHistorySerializer instead
     * of default bean serialization.
     */
    public OrderHeadSupplierDriverInfo(ObjectNode driverInfo) {
        super(driverInfo);
        SimpleModule module = new SimpleModule();
        module.addSerializer(Order_head_supplier.class, new OrderHeadSupplierHistorySerializer());
        om.registerModule(module);
    }

    /**
     * Each constant's name is used verbatim as a JSON field key, so renaming a constant changes
     * the stored key and leaves data saved under the old name unread.
     */
    public enum Property {
        order_sent,
        order_response,
        courier_code,
        tracking_code,
        lastStatusReceived,
        throttling,
        error_count,
        response_date,
        get_tracking_response,
        get_tracking_date,
        create_order_request,
        create_order_date,
        order_status_response,
        trackingNumber,
        rifNumero,
        rifTesto,
        num_of_tracks,
        data,
        nsped,
        ncolli,
        segnacolli,
        document_id,
    }

    public void setProperty(Property prop, JsonNode jsonNode) {
        setProperty(prop.toString(), jsonNode);
    }

    public void setProperty(Property prop, String value) {
        setProperty(prop.toString(), value);
    }

    public void setProperty(Property prop, Long value) {
        setProperty(prop.toString(), value);
    }

    public void setProperty(Property prop, Integer value) {
        setProperty(prop.toString(), value);
    }

    public String getPropertyAsString(Property property) {
        return data.path(property.toString())
                .asText("");
    }

    public JsonNode getProperty(Property property, JsonNode value) {
        return getProperty(property.toString(), value);
    }

    /**
     * The org.json object is round-tripped through its text into a Jackson tree so it is stored as
     * nested JSON; if parsing fails, the raw text is kept as a string value and the field is still
     * written.
     */
    public void setOrderSent(JSONObject jsonNode) {
        try {
            data.set(Property.order_sent.toString(), om.readTree(jsonNode.toString()));
        } catch (IOException ioe) {
            logger.error("unable to deserialize {}", jsonNode.toString(), ioe);
            data.put(Property.order_sent.toString(), jsonNode.toString());
        }
    }

    /**
     * Uses the same fallback as setOrderSent: a payload that is not valid JSON is stored as a
     * plain string rather than dropped.
     */
    public void setOrderResponse(String payload) {
        try {
            data.set(Property.order_response.toString(), om.readTree(payload));
        } catch (IOException ioe) {
            logger.error("unable to deserialize {}", payload, ioe);
            data.put(Property.order_response.toString(), payload);
        }
    }

    /**
     * The Integer and String overloads store a number and a text node under the same key, so
     * readers must accept either type.
     */
    public void setCourierCode(Integer courierCode) {
        data.put(Property.courier_code.toString(), courierCode);

    }

    public void setCourierCode(String courierCode) {
        data.put(Property.courier_code.toString(), courierCode);
    }

    public void setTrackingCode(String trackingCode) {
        data.put(Property.tracking_code.toString(), trackingCode);
    }

    public String getTrackingCode() {
        return data.path(Property.tracking_code.toString()).asText();
    }

    public void setLastStatusReceived(String lastStatusReceived) {
        data.put(Property.lastStatusReceived.toString(), lastStatusReceived);
    }

    public void setThrottling(Boolean throttling) {
        data.put(Property.throttling.toString(), throttling);
    }

    public void setErrorCount(int errorCount) {
        data.put(Property.error_count.toString(), errorCount);
    }

    /**
     * A missing field reads as 0, so setErrorCount(getErrorCount() + 1) on a fresh object stores
     * 1.
     */
    public int getErrorCount() {
        return data.path(Property.error_count.toString()).asInt(0);
    }

    /**
     * A missing or null field reads as false, so throttling stays off until it is set to true.
     */
    public Boolean getThrottling() {
        return data.path(Property.throttling.toString())
                .asBoolean(false);
    }

    public void remove(Property property) {
        data.remove(property.toString());
    }

    public void removeProperties(Set<Property> properties) {
        data.remove(properties.stream()
                .map(Object::toString)
                .collect(Collectors.toSet()));
    }

    /**
     * Sets driver_info on ohs without saving it; if serialization fails, the error is logged and
     * driver_info keeps its previous value.
     */
    public void update(Order_head_supplier ohs) {
        try {
            ohs.setDriver_info(om.writeValueAsString(this.data));
        } catch (Exception ex) {
            logger.error("Unable to update Shipping_info.driver_info {}: {} ", ohs.getId(), this.data);
        }
    }


}
