/*
 * Wraps one order for a courier driver: its head, rows, shipping info and computed fields, plus
 * helpers that change the shipping info and record history for it. Every helper except
 * buildShippingInfo works on the current shipping_info, so it must be set or built first. History
 * entries go through a ShippingInfoDriverInfo made from the shipping info's driver_info JSON.
 */
package com.veldeza.courier;

import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.company.Shipping_info;
import com.veldeza.common.model.json.HistoryRecord;
import com.veldeza.common.model.json.ShippingInfoDriverInfo;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrderBundleCourier {
    private final static Logger logger = LoggerFactory.getLogger(OrderBundleCourier.class);

    public Order_head order_head;
    public List<Order_row> order_rows;
    public Shipping_info shipping_info;
    public Map<String, String> computed_fields;

    public Map<String, String> getComputed_fields() {
        return computed_fields;
    }

    public void setComputed_fields(Map<String, String> computed_fields) {
        this.computed_fields = computed_fields;
    }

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

    public Shipping_info getShipping_info() {
        return shipping_info;
    }

    public void setShipping_info(Shipping_info  shipping_info) {
        this.shipping_info = shipping_info;
    }

    /**
     * Replaces any existing shipping info with a new one stamped with the current time and an
     * empty JSON object as driver info.
     */
    public Shipping_info buildShippingInfo() {
        shipping_info = new Shipping_info();

        shipping_info.setCreated(new Date());
        // Define basic driver_info json field (empty json)


        shipping_info.setDriver_info("{}");


        return shipping_info;
    }


    /**
     * The description joins code, status and, when not blank, the comment with commas: code SH1,
     * status NEW and comment "before delete" give "SH1,NEW,before delete". Any failure is logged
     * with the shipping info id and not rethrown.
     */
    public void logHistorySupplier(HistoryRecord.Action action, String comment) {
        try {
            HistoryRecord<Shipping_info> entry = new HistoryRecord<Shipping_info>();
            entry.setAction(action);
            entry.setDateUTC(new Date());
            entry.setCurrentObject(this.shipping_info);
            String description = this.shipping_info.getCode() + "," + this.shipping_info.getStatus();
            if (StringUtils.isNotBlank(comment))
                description = description + "," + comment;
            entry.setDescription(description);
            getDriverInfo().addHistoryDriver(entry);
        } catch(Exception e) {
            logger.error("error logging history for shipping_info {}", this.shipping_info.getId(), e);
        }
    }


    /**
     * Builds a new ShippingInfoDriverInfo from the driver_info string on every call.
     */
    public ShippingInfoDriverInfo getDriverInfo() {
        return new ShippingInfoDriverInfo(this.shipping_info.getDriver_info());
    }

    public void setShippingInfoMessage(String message_class, String message_code, String message_content) {
        Shipping_info shipping_info = this.getShipping_info();
        shipping_info.setMessage_class(message_class);
        shipping_info.setMessage_code(message_code);
        shipping_info.setMessage_content(message_content);

        // Every message set this way is recorded as an ERROR history entry, whatever the message
        // class.
        logHistorySupplier(HistoryRecord.Action.ERROR, null);
    }


    public void cleanShippingInfoMessage() {
        Shipping_info info = this.getShipping_info();

        info.setMessage_content("");
        info.setMessage_code("");
        // The class becomes "none" rather than empty.
        info.setMessage_class("none");
    }


    public void resetShippingInfo() {

        Shipping_info info = this.getShipping_info();

        // History is logged before resetInfo, so its description still carries the code and status
        // from before the reset.
        logHistorySupplier(HistoryRecord.Action.CANCEL, "before delete");
        cleanShippingInfoMessage();

        info.resetInfo();

        ShippingInfoDriverInfo di = this.getDriverInfo();
        di.removeProperty(ShippingInfoDriverInfo.Property.SHIPMENT_CONFIRM_MANIFEST);

    }
}
