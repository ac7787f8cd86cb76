/*
 * Holds one order's head and rows together with the supplier-side head and rows, and applies
 * supplier events to them: pending, accepted, refused, shipped or switched off. Each transition
 * sets the supplier head's status string, pending flag and timestamps, and usually resets the
 * error count in the driver info. Messages on the supplier head are replaced or prepended, and
 * each replacement records an ERROR history entry. History entries and tracking data go into the
 * driver info, which is read through a new wrapper around the supplier head's driver_info on each
 * call.
 */
package com.veldeza.supplier;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_head_supplier;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.company.Order_row_supplier;
import com.veldeza.common.model.json.HistoryRecord;
import com.veldeza.common.model.json.OrderHeadSupplierDriverInfo;
import com.veldeza.common.model.json.OrderRowSupplierDriverInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrderBundleSupplier {

    private static final Logger logger = LoggerFactory.getLogger(OrderBundleSupplier.class);
    public Order_head order_head;
    public List<Order_row> order_rows;
    public Order_head_supplier order_head_supplier;
    public List<Order_row_supplier> order_rows_supplier;
    /**
     * Keyed by supplier row, pointing to the matching order row; nothing in this class reads or
     * fills it apart from the getter and setter.
     */
    public Map<Order_row_supplier, Order_row> order_row_reference_map;
    /**
     * Defaults to FALSE; this class itself only exposes it through the getter and setter.
     */
    private Boolean forceOrderUpdate = Boolean.FALSE;

    public Order_head getOrder_head() {
        return order_head;
    }

    public void setOrder_head(Order_head order_head) {
        this.order_head = order_head;
    }

    public List<Order_row> getOrder_rows() {
        return order_rows;
    }

    public void setOrder_rows(List<Order_row> order_rows) {
        this.order_rows = order_rows;
    }

    public Order_head_supplier getOrder_head_supplier() {
        return order_head_supplier;
    }

    public void setOrder_head_supplier(Order_head_supplier order_head_supplier) {
        this.order_head_supplier = order_head_supplier;
    }

    public List<Order_row_supplier> getOrder_rows_supplier() {
        return order_rows_supplier;
    }

    public void setOrder_rows_supplier(List<Order_row_supplier> order_rows_supplier) {
        this.order_rows_supplier = order_rows_supplier;
    }

    public Map<Order_row_supplier, Order_row> getOrder_row_reference_map() {
        return order_row_reference_map;
    }

    public void setOrder_row_reference_map(Map<Order_row_supplier, Order_row> order_row_reference_map) {
        this.order_row_reference_map = order_row_reference_map;
    }

    public Boolean getForceOrderUpdate() {
        return forceOrderUpdate;
    }

    public void setForceOrderUpdate(Boolean forceOrderUpdate) {
        this.forceOrderUpdate = forceOrderUpdate;
    }

    /**
     * Unlike orderSupplierRefused, this leaves the error count and modified date untouched.
     */
    public void switchOffOrder(){
        getOrder_head_supplier().setStatus("none");
        getOrder_head_supplier().setPending(0);
    }

    /**
     * Resets the message fields without writing a history entry, unlike
     * setOrderHeadSupplierMessage.
     */
    public void cleanOrderHeadSupplierMessage() {
        Order_head_supplier ohs = getOrder_head_supplier();
        ohs.setMessage_class("none");
        ohs.setMessage_code("");
        ohs.setMessage_content("");
        ohs.setModified(new Date());
    }

    public void setOrderHeadSupplierMessage(String message_class,
                                            String message_code, String message_content
    ) {
        Order_head_supplier ohs = getOrder_head_supplier();
        ohs.setMessage_class(message_class);
        ohs.setMessage_code(message_code);
        ohs.setMessage_content(message_content);
        ohs.setModified(new Date());

        // Logged after the fields are set, so the history description carries the new message
        // content, truncated to 512 characters.
        logHistorySupplier(HistoryRecord.Action.ERROR);
    }

    /**
     * New entries go in front of the existing ones. Example: existing code "E1" and new code "E2"
     * give "E2" + line separator + "E1", cut to 50 characters. The new content is capped at 64000
     * characters before the old content is appended, so the combined content can exceed that cap.
     * The existing code and content must be non-null, since isEmpty is called on them.
     */
    public void appendOrderHeadSupplierMessage(String message_class,
                                               String message_code, String _message_content
    ) {
        Order_head_supplier ohs = getOrder_head_supplier();

        String code = ohs.getMessage_code();
        String msg = ohs.getMessage_content();

        String newCode = message_code + (code.isEmpty() ? "" : System.lineSeparator()) + code;

        String message_content;
        if (_message_content.length() > 64000) {
            message_content = _message_content.substring(0, 64000);
        } else {
            message_content = _message_content;
        }

        setOrderHeadSupplierMessage(message_class,
                newCode.length() > 50 ? newCode.substring(0, 50) : newCode,
                message_content + (msg.isEmpty() ? "" : System.lineSeparator()) + msg
        );
    }

    /**
     * The status is set to "pending" before the duplicate check, so a DUPLICATION entry already
     * shows "pending". The comment names the old code only when it differs ignoring case. For
     * example, old "ab12" and new "AB12" log an empty comment.
     */
    public void setOrderSupplierAsPending (String order_supplier_code) {
        order_head_supplier.setStatus("pending");
        if (StringUtils.isNotEmpty(order_head_supplier.getCode())) {
            String comment = "";
            if (order_head_supplier.getCode().compareToIgnoreCase(order_supplier_code) != 0) {
                comment = "previous code " + order_head_supplier.getCode();
            }
            logHistorySupplier(HistoryRecord.Action.DUPLICATION, comment);
        }
        order_head_supplier.setCode(order_supplier_code);
        // Copies the supplier order code onto each order row so the rows match the supplier head.
        order_rows.forEach(or -> or.setOrder_supplier_code(order_supplier_code));
        order_head_supplier.setPending(1);
        order_head_supplier.setDate_pending(new Date());
    }

    public void logHistorySupplier(HistoryRecord.Action action) {
        logHistorySupplier(action, "");
    }

    /**
     * The description joins code, status, comment and message with commas, and blank parts are
     * dropped. Example: code "X1", status "pending", empty comment and blank message give
     * "X1,pending". Any exception is only logged, so a failed history write never interrupts the
     * status change that called it.
     */
    public void logHistorySupplier(HistoryRecord.Action action, String comment) {
        try {
            final HistoryRecord<Order_head_supplier> entry = new HistoryRecord<>();
            entry.setAction(action);
            entry.setDateUTC(new Date());
            entry.setCurrentObject(order_head_supplier);

            List<String> description = new ArrayList<>();
            description.add(order_head_supplier.getCode());
            description.add(order_head_supplier.getStatus());
            description.add(comment);

            String msg = order_head_supplier.getMessage_content();
            // The message is capped at 512 characters so history entries stay bounded even when
            // the content is up to 64000 characters.
            if (StringUtils.isNotBlank(msg) && msg.length() > 512) {
                msg = msg.substring(0, 512);
            }
            description.add(msg);

            entry.setDescription(description.stream()
                    .filter(StringUtils::isNotBlank).collect(Collectors.joining(",")));

            getOrderDriverInfo().addHistoryDriver(entry);
        } catch (Exception e) {
            logger.error("error logging history for order_head_supplier {}", order_head_supplier.getId(), e);
        }
    }

    public OrderHeadSupplierDriverInfo getOrderDriverInfo() {
        return new OrderHeadSupplierDriverInfo(order_head_supplier.getDriver_info());
    }

    /**
     * Matches ids with compareTo and takes the first hit. If no supplier row has that id, this
     * returns null through the overload below.
     */
    public OrderRowSupplierDriverInfo getOrderRowSupplierDriverInfo(Long orsId) {
        Order_row_supplier ors = order_rows_supplier.stream().filter(o -> o.getId().compareTo(orsId) == 0)
                .findFirst().orElse(null);
        return getOrderRowSupplierDriverInfo(ors);
    }

    public OrderRowSupplierDriverInfo getOrderRowSupplierDriverInfo(Order_row_supplier ors) {
        return (ors != null) ? new OrderRowSupplierDriverInfo(ors.getDriver_info()) : null;
    }

    public void setLastStatusReceived(String lastStatusReceived) {
        OrderHeadSupplierDriverInfo driverInfo = getOrderDriverInfo();
        driverInfo.setLastStatusReceived(lastStatusReceived);
        order_head_supplier.setModified(new Date());
    }

    public void orderSupplierAccepted() {
        OrderHeadSupplierDriverInfo driverInfo = getOrderDriverInfo();
        order_head_supplier.setStatus("accepted");
        driverInfo.setErrorCount(0);
        order_head_supplier.setModified(new Date());
    }

    public void orderSupplierRefused() {
        OrderHeadSupplierDriverInfo driverInfo = getOrderDriverInfo();
        order_head_supplier.setStatus("refused");
        order_head_supplier.setPending(0);
        driverInfo.setErrorCount(0);
        order_head_supplier.setModified(new Date());
    }

    /**
     * If the supplier courier code is null or empty, the method returns early, so the order head's
     * courier code is also left unchanged.
     */
    public void setCourierCode(String supplier_courier_code, String order_head_courier_code) {
        if (Strings.isNullOrEmpty(supplier_courier_code))
            return;
        OrderHeadSupplierDriverInfo driverInfo = getOrderDriverInfo();
        order_head.setCourier_code(order_head_courier_code);
        driverInfo.setCourierCode(supplier_courier_code);
        order_head_supplier.setModified(new Date());
    }

    public void setTracking(String tracking_code, String tracking_url) {
        OrderHeadSupplierDriverInfo driverInfo = getOrderDriverInfo();
        if (! Strings.isNullOrEmpty(tracking_code)) {
            // The order head gets the tracking code only if it already has a non-blank courier
            // code. The driver info stores any non-empty code, even one that is only whitespace.
            if ( (! StringUtils.isBlank(order_head.getCourier_code())) && (! StringUtils.isBlank(tracking_code))) {
                order_head.setTracking(tracking_code);
            }
            driverInfo.setTrackingCode(tracking_code);
        }
        if (! Strings.isNullOrEmpty(tracking_url)) {
            order_head.putCourierInfoField(Order_head.CourierInfoField.TRACKING_URL, tracking_url);
        }
    }

    /**
     * Calling this again after a shipment does nothing, so the first ship date is kept. The order
     * head's shipping date is set only when it is still empty. getStatus must be non-null here.
     */
    public void orderSupplierShipped(){
        if (!order_head_supplier.getStatus().equals("shipped")) {
            Date now = new Date();
            order_head_supplier.setStatus("shipped");
            order_head_supplier.setDate_shipped(now);
            order_head_supplier.setPending(0);
            if (order_head.getDate_shipping() == null) {
                order_head.setDate_shipping(now);
                order_head.setModified(now);
            }
            getOrderDriverInfo().setErrorCount(0);
            order_head_supplier.setModified(now);
        }
    }


    /**
     * Stores all map entries as one JSON object under the get_tracking_response property; an empty
     * map leaves the driver info untouched.
     */
    public void setTracking(Map<String, JsonNode> mapTrackings) {
        try {
            if (! mapTrackings.isEmpty()) {
                OrderHeadSupplierDriverInfo driverInfo = getOrderDriverInfo();
                driverInfo.setProperty(OrderHeadSupplierDriverInfo.Property.get_tracking_response,
                        new ObjectMapper().createObjectNode().setAll(mapTrackings));
            }
        } catch (Exception ex) {
            // A failure is recorded as a warning message instead of being thrown. Through
            // setOrderHeadSupplierMessage this also writes an ERROR history entry.
            appendOrderHeadSupplierMessage("warning", "SUPPLIER_APP_ERROR",
                    "Error saving trackings info: " + (ex instanceof BaseException ? ((BaseException) ex).getOriginalMessage() : ex.getMessage()));
        }
    }
}
