/*
 * Holds the raw reply to a get-fulfillment-order call as a T and defines the view that subclasses
 * must give of it. That view covers the order and shipment status as shared enums, the shipping
 * date and item seller SKU, and the package details. The enums come from this package, so the raw
 * reply type stays hidden from callers.
 */
package com.veldeza.amazon_api;

import com.veldeza.amazon_api.enums.ApiFulfillmentOrderStatusEnum;
import com.veldeza.amazon_api.enums.ApiFulfillmentShipmentStatusEnum;

import java.util.Date;
import java.util.Optional;

public abstract class ApiGetFulfllmentOrderResponse<T> {
    private T object;

    public ApiGetFulfllmentOrderResponse(T object) {
        this.object = object;
    }

    public T getObject() {
        return object;
    }

    /**
     * The return type is Optional of Boolean, so it can hold three states: empty, true or false.
     */
    public abstract Optional<Boolean> hasFulfillmentShipment();

    public abstract ApiFulfillmentOrderStatusEnum getFulfillmentOrderStatus();

    public abstract ApiFulfillmentShipmentStatusEnum getFulfillmentShipmentStatus();

    public abstract Date getFulfillmentShipment_shippingDate();
    public abstract String getFulfillmentShipmentItem_sellerSku();

    /**
     * The package getters return Optional, so an absent package value comes back as empty rather
     * than null.
     */
    public abstract Optional<String> getFulfillmentShipmentPackage_carrierCode();
    public abstract Optional<String> getFulfillmentShipmentPackage_trackingNumber();
    public abstract Optional<Integer> getFulfillmentShipmentPackage_packageNumber();

}
