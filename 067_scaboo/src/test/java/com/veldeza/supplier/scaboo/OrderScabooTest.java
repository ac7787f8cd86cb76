/*
 * Tests OrderScaboo.updateOrderStatus on a parsed OrderResponse. The supplier status is copied
 * onto the supplier head, and on shipment the courier and tracking go onto the order head. Each
 * test builds a bundle with empty row lists, a head, and a supplier head whose code S1 matches the
 * order_id in the reply.
 */
package com.veldeza.supplier.scaboo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_head_supplier;
import com.veldeza.supplier.OrderBundleSupplier;
import com.veldeza.supplier.scaboo.rest.OrderResponse;

import java.util.List;

import org.junit.jupiter.api.Test;

class OrderScabooTest {

    @Test
    void shippedStatusSetsCourierTrackingAndStopsPolling() throws Exception {
        OrderResponse response = new ObjectMapper().readValue("{\"result\":\"success\",\"order\":{\"order_id\":\"S1\","
                + "\"order_status\":\"SHIPPED\",\"courier_id\":3,\"tracking_code\":\"TRK9\"}}", OrderResponse.class);
        Order_head_supplier ohs = new Order_head_supplier();
        ohs.setCode("S1");
        // Starts at 1, so the assertion below shows that the shipped status resets it to 0.
        ohs.setPending(1);
        OrderBundleSupplier obs = new OrderBundleSupplier();
        obs.setOrder_head(new Order_head());
        obs.setOrder_head_supplier(ohs);
        obs.setOrder_rows(List.of());
        obs.setOrder_rows_supplier(List.of());

        new OrderScaboo(obs).updateOrderStatus(response);

        assertEquals("shipped", ohs.getStatus());
        assertEquals(0, ohs.getPending());
        // courier_id 3 comes out as the courier code DHL.
        assertEquals("DHL", obs.getOrder_head().getCourier_code());
        assertEquals("TRK9", obs.getOrder_head().getTracking());
    }

    @Test
    void statusWithoutCourierIdIsStillRead() throws Exception {
        // No courier_id, so courierId stays null and getCourier returns null.
        OrderResponse response = new ObjectMapper().readValue("{\"result\":\"success\",\"order\":{\"order_id\":\"S1\","
                + "\"order_status\":\"CONFIRMED\"}}", OrderResponse.class);
        Order_head_supplier ohs = new Order_head_supplier();
        ohs.setCode("S1");
        OrderBundleSupplier obs = new OrderBundleSupplier();
        obs.setOrder_head(new Order_head());
        obs.setOrder_head_supplier(ohs);
        obs.setOrder_rows(List.of());
        obs.setOrder_rows_supplier(List.of());

        new OrderScaboo(obs).updateOrderStatus(response);

        // CONFIRMED becomes accepted, so a missing courier does not block the status update.
        assertEquals("accepted", ohs.getStatus());
    }
}
