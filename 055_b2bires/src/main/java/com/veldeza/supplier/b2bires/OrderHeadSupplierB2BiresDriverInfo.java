/*
 * Typed accessors over the inherited JSON data of an order head supplier's driver info. They store
 * the transaction id, courier, tracking code and last received status under fixed keys.
 */
package com.veldeza.supplier.b2bires;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.json.OrderHeadSupplierDriverInfo;

public class OrderHeadSupplierB2BiresDriverInfo extends OrderHeadSupplierDriverInfo {

    public OrderHeadSupplierB2BiresDriverInfo(ObjectNode driverInfo) {

        super(driverInfo);

    }

    public void setTransId(String transId) {
        data.put("transId", transId);
    }

    public String getTransId() {
        // path with asText("") returns an empty string when the key is absent instead of failing.
        return data.path("transId").asText("");
    }

    public void setCourier(String courier) {
        // Stored under the key "corriere", which differs from the setter name, so readers of this
        // data must use that key.
        data.put("corriere", courier);
    }

    public void setTrackingCode(String trackingCode) {
        data.put("tracking_code", trackingCode);
    }

    public void setLastStatusReceived(String lastStatusReceived) {
        data.put("lastStatusReceived", lastStatusReceived);
    }

}
