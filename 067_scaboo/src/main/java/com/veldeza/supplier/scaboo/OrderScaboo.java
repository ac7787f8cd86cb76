/*
 * Applies a supplier's replies to one order bundle: its head, supplier head, rows and driver info,
 * all taken from the OrderBundleSupplier given to the constructor. updateOrderSent handles the
 * reply to sending an order and stores the supplier's order code. updateOrderStatus applies a
 * later status reply. onError and onOrderResponseInError record failures. Every message goes
 * through appendOrderHeadSupplierMessage, where only the "error" class raises the driver-info
 * error count; once that count reaches MAX_ERROR_COUNT the order is switched off. A status update
 * that gets through all its checks sets the count back to zero.
 */
package com.veldeza.supplier.scaboo;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.veldeza.common.enums.ScabooOrderStatusEnum;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_head_supplier;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.company.Order_row_supplier;
import com.veldeza.common.model.json.HistoryRecord;
import com.veldeza.common.model.json.OrderHeadSupplierDriverInfo;
import com.veldeza.supplier.OrderBundleSupplier;
import com.veldeza.supplier.scaboo.enums.CourierEnum;
import com.veldeza.supplier.scaboo.enums.OrderRequestErrorEnum;
import com.veldeza.supplier.scaboo.rest.OrderResponse;
import com.veldeza.supplier.scaboo.rest.OrderStatus;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.HttpStatus;

public class OrderScaboo {

    /**
     * Limit checked in incrementErrorCount: the count climbs from 0 to 144, and the next counted
     * error after that switches the order off instead of adding one.
     */
    public static final int MAX_ERROR_COUNT = 24 * 6;
    private Order_head_supplier order_head_supplier;
    private final Order_head order_head;
    private final List<Order_row_supplier> order_rows_supplier;
    private final List<Order_row> order_rows;
    private final OrderBundleSupplier obs;

    /**
     * The bundle is also kept as obs, because driver info, message appending, history logging and
     * switch-off all go through it.
     */
    public OrderScaboo(OrderBundleSupplier ob) {
        this.order_head_supplier = ob.getOrder_head_supplier();
        this.order_head = ob.getOrder_head();
        this.order_rows_supplier = ob.getOrder_rows_supplier();
        this.order_rows = ob.getOrder_rows();
        this.obs = ob;
    }

    /**
     * Clears only the stored message fields; the driver-info error count and throttling flag are
     * left as they are.
     */
    public void resetErrors() {
        this.order_head_supplier.setMessage_code("");
        this.order_head_supplier.setMessage_class("none");
        this.order_head_supplier.setMessage_content("");

    }

    public void updateOrderStatus(OrderResponse orderResponse) {
        OrderStatus orderStatus = orderResponse.getOrder();

        String orderId = orderStatus.getOrderId();
        // A reply for another order code changes nothing except adding an error message, which
        // counts toward the error limit.
        if (!orderId.equals(order_head_supplier.getCode())) {
            appendOrderHeadSupplierMessage("error", "SUPPLIER_APP_ERROR", "for order_head_supplier " + order_head_supplier.getId() + " and code " + order_head_supplier.getCode() + " returned response for " + orderId);
            return;
        }
        OrderHeadSupplierDriverInfo driverInfo = obs.getOrderDriverInfo();

        CourierEnum courier = orderStatus.getCourier();
        // An unrecognised positive courier id only adds a warning, and warnings are not counted;
        // the head's courier code then keeps its earlier value.
        if (courier == null) {
            if (orderStatus.getCourierId() != null && orderStatus.getCourierId() > 0) {
                appendOrderHeadSupplierMessage("warning", "SUPPLIER_APP_ERROR", "Courier id unknown (" + orderStatus.getCourierId() + ")");
            }
        } else {
            order_head.setCourier_code(courier.getSrCode());
        }
        // The raw courier id and tracking code go into driver info even when null or unknown.
        driverInfo.setCourierCode(orderStatus.getCourierId());
        // Tracking is copied to the head only when a courier code is present on the head, whether
        // set just above or earlier, and the tracking code is not blank.
        if (!StringUtils.isBlank(order_head.getCourier_code()) && !StringUtils.isBlank(orderStatus.getTrackingCode())) {
            order_head.setTracking(orderStatus.getTrackingCode());
        }
        driverInfo.setTrackingCode(orderStatus.getTrackingCode());
        if (!StringUtils.isBlank(orderStatus.getTrackingUrl())) {
            order_head.putCourierInfoField(Order_head.CourierInfoField.TRACKING_URL, orderStatus.getTrackingUrl());
        }
        driverInfo.setLastStatusReceived(orderStatus.getStatusCode());
        ScabooOrderStatusEnum status = orderStatus.getOrderStatusCode();
        // An unknown status both counts an error and switches the order off at once, whatever the
        // count. It returns before the count is reset.
        if( status == null) {
            appendOrderHeadSupplierMessage("warning", "SUPPLIER_APP_ERROR", "Order status retrieved unknown (" + orderStatus.getStatusCode() + ")");
            incrementErrorCount();
            obs.switchOffOrder();
            return;
        }
        order_head_supplier.setStatus(status.getOrder_head_supplier_status());
        
        // A final status clears pending only with tracking and a positive courier id. For example,
        // a final status with tracking but courier id 0 stays pending.
        boolean isTrackingCodeSet = StringUtils.isNotBlank(orderStatus.getTrackingCode()) && orderStatus.getCourierId() != null && orderStatus.getCourierId() > 0;
        if (status.is_final() && isTrackingCodeSet) {
            order_head_supplier.setPending(0);
        }

        // Cancelled or refunded always clears pending, with no tracking needed.
        if (Sets.newHashSet(ScabooOrderStatusEnum.CANCELLED, ScabooOrderStatusEnum.REFUNDED).contains(status)) {
            order_head_supplier.setPending(0);
        }

        // Checks the status string just mapped from the enum. For these two values, every supplier
        // row is confirmed for its full ordered quantity.
        if (Sets.newHashSet("shipped", "accepted").contains(order_head_supplier.getStatus())) {
            for (Order_row_supplier ors : order_rows_supplier) {
                ors.setQuantity_confirmed(ors.getQuantity());
            }
        }
        obs.getOrderDriverInfo().setErrorCount(0);
        order_head_supplier.setModified(new Date());
    }

    /**
     * Only the "error" class is counted; "warning" and other classes are just appended.
     */
    private void appendOrderHeadSupplierMessage(String message_class, String message_code, String message_content) {
        obs.appendOrderHeadSupplierMessage(message_class, message_code, message_content);
        if ("error".equals(message_class)) {
            incrementErrorCount();
        }
    }

    private void incrementErrorCount() {
        int errorCount = obs.getOrderDriverInfo().getErrorCount();
        if (errorCount >= MAX_ERROR_COUNT) {
            obs.switchOffOrder();
        } else {
            obs.getOrderDriverInfo().setErrorCount(errorCount + 1);
        }
    }

    public void onError(String message, String httpResponseMessage) {
        onError(message, httpResponseMessage, null);
    }

    /**
     * Builds the text in this order: message, exception class and message, response body, stack
     * trace. The result is always recorded as a counted error.
     */
    public void onError(String message, String httpResponseMessage, Throwable ex) {
        String message_code = "SUPPLIER_APP_ERROR";

        StringBuilder sb = new StringBuilder();
        sb.append(message);
        if (ex != null) {
            sb.append("Exception: ").append(ex.getClass().getSimpleName()).append(" with message ").append(ex.getMessage());
        }
        if (httpResponseMessage != null) {
            sb.append("\n").append("response was \n").append(httpResponseMessage);
        }
        if (ex != null) {
            sb.append("\n").append("stacktrace was \n").append(Throwables.getStackTraceAsString(ex));
        }

        appendOrderHeadSupplierMessage("error", message_code, sb.toString());
    }

    public void onOrderResponseInError(int responseCode, OrderResponse orderResponse) {
        // The error kind is derived from the HTTP code together with the response message; null
        // means it could not be classified.
        OrderRequestErrorEnum errorStatus = OrderRequestErrorEnum.fromParams(responseCode, orderResponse.getMessage());
        // Exceeding the hourly rate is a warning plus throttling, so it does not count toward the
        // error limit.
        if (OrderRequestErrorEnum.NUM_REQUEST_PER_HOUR_EXCEDEED.equals(errorStatus)) {
            onNumRequestPerHourExceeded(orderResponse.getMessage(), errorStatus);
        } else {
            List<String> errors = orderResponse.getErrors();
            // Errors are joined with commas. For example, ["a","b"] gives ". Errors: a,b", and an
            // empty list adds nothing.
            String errorsAsString = errors.isEmpty() ? "" : ". Errors: " + Joiner.on(",").join(errors);
            // Any other classified error is counted and also turns throttling on. Unclassified
            // errors are counted without throttling.
            if (errorStatus != null) {
                appendOrderHeadSupplierMessage("error", "SUPPLIER_APP_ERROR", "Error translated as: " + errorStatus + ". Message: " + orderResponse.getMessage() + errorsAsString);
                obs.getOrderDriverInfo().setThrottling(Boolean.TRUE);
            } else if (Strings.isNullOrEmpty(orderResponse.getMessage())) {
                appendOrderHeadSupplierMessage("error", "SUPPLIER_APP_ERROR", "Unable to translate error. Message: N/A" + errorsAsString);
            } else {
                appendOrderHeadSupplierMessage("error", "SUPPLIER_APP_ERROR", "Message: " + orderResponse.getMessage() + errorsAsString);
            }
        }
    }

    private void onNumRequestPerHourExceeded(String message, OrderRequestErrorEnum errorStatus) {
        appendOrderHeadSupplierMessage("warning", "SUPPLIER_APP_ERROR", "Error translated as: " + errorStatus + ". Message: " + message);
        obs.getOrderDriverInfo().setThrottling(Boolean.TRUE);
    }

    /**
     * i is the key of this order in the response's "order_ids" and "errors" objects. For example,
     * i = 2 looks up the key "2".
     */
    public void updateOrderSent(HttpStatus responseCode, ObjectNode response, int i) {
        try {
            // path() on a missing field gives a missing node, so asText("") yields "" rather than
            // failing.
            String message = response.path("message").asText("");
            OrderRequestErrorEnum errorStatus = OrderRequestErrorEnum.fromParams(responseCode, message);
            if (OrderRequestErrorEnum.NUM_REQUEST_PER_HOUR_EXCEDEED.equals(errorStatus)) {
                onNumRequestPerHourExceeded(message, errorStatus);
                return;
            }

            order_head_supplier.setModified(new Date());
            JsonNode orderIds = response.path("order_ids");
            JsonNode errors = response.path("errors");
            String key = Integer.toString(i);
            // Success: the order becomes pending with the returned code on the head and on every
            // order row, and the pending date is stamped.
            if (orderIds.has(key)) {
                order_head_supplier.setStatus("pending");
                String order_supplier_code = orderIds.path(key).asText("");
                // A code already present means the order was sent before. A duplication is logged,
                // naming the previous code when it differs, ignoring case.
                if (StringUtils.isNotEmpty(order_head_supplier.getCode())) {
                    String comment = "";
                    if (order_head_supplier.getCode().compareToIgnoreCase(order_supplier_code) != 0) {
                        comment = "previous code " + order_head_supplier.getCode();
                    }
                    obs.logHistorySupplier(HistoryRecord.Action.DUPLICATION, comment);
                }
                order_head_supplier.setCode(order_supplier_code);
                order_rows.forEach(or -> {
                    or.setOrder_supplier_code(order_supplier_code);
                });
                order_head_supplier.setPending(1);
                order_head_supplier.setDate_pending(new Date());
            } else if (errors.has(key)) {
                // Renders this order's error entry as JSON with two-space indentation for the
                // stored message.
                DefaultPrettyPrinter prettyPrinter = new DefaultPrettyPrinter();
                prettyPrinter.indentObjectsWith(new DefaultIndenter("  ", "\n"));
                String errorsAsString = new ObjectMapper().writer(prettyPrinter).writeValueAsString(errors.path(key));
                appendOrderHeadSupplierMessage("error", "SUPPLIER_APP_ERROR", "Errors: " + errorsAsString);
            } else {
                // Neither key is present. A 200 reply stores the whole response, while other codes
                // store only its message.
                if (responseCode.equals(HttpStatus.OK)) {
                    appendOrderHeadSupplierMessage("error", "SUPPLIER_SYS_ERROR", "Supplier order sent but received no specific feedback: " + response.toString());
                } else {
                    appendOrderHeadSupplierMessage("error", "SUPPLIER_SYS_ERROR", "Error received: " + message);
                }
            }
        } catch (RuntimeException | JsonProcessingException re) {
            onError("Error on updateOrderSent for oh " + order_head.getId() + " ohs " + order_head_supplier.getId(), response.toString(), re);
        }
    }

}
