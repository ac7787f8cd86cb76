/*
 * Moves each order's shipping_info through Qapla in stages. The label is created while code is
 * blank and read again while label1 is blank. It is confirmed once date_pick is set, and its
 * tracking is read until the status is final. The next stage is chosen only from shipping_info
 * fields and driver_info properties, chiefly SHIPMENT_CONFIRM_DATE, so those values carry the
 * state between runs. In simulation mode requests are built and stored without the API key but
 * never sent, so code, label and status stay unchanged. A failing order gets an error message, and
 * the loop goes on.
 */
package com.veldeza.courier.qapla;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.company.Shipping_info;
import com.veldeza.common.model.json.HistoryRecord;
import com.veldeza.common.model.json.ShippingInfoDriverInfo;
import com.veldeza.common.model.json.ShippingInfoDriverInfo.Property;
import com.veldeza.courier.CourierDriver;
import com.veldeza.courier.CourierDriverBundle;
import com.veldeza.courier.CourierException;
import com.veldeza.courier.OrderBundleCourier;
import com.veldeza.courier.OrdersBundleCourier;
import com.veldeza.courier.enums.ParcelContentTypeEnum;
import com.veldeza.courier.qapla.api.ConfirmLabelRequest;
import com.veldeza.courier.qapla.api.ConfirmLabelResponse;
import com.veldeza.courier.qapla.api.CreateLabelRequest;
import com.veldeza.courier.qapla.api.CreateLabelResponse;
import com.veldeza.courier.qapla.api.DeleteLabelRequest;
import com.veldeza.courier.qapla.api.DeleteShipmentRequest;
import com.veldeza.courier.qapla.api.QaplaApi;
import com.veldeza.courier.qapla.api.QaplaConfirmLabel;
import com.veldeza.courier.qapla.api.QaplaLabel;
import com.veldeza.courier.qapla.api.QaplaLabelRow;
import com.veldeza.courier.qapla.api.QaplaQueryParameters;
import com.veldeza.courier.qapla.api.QaplaShipment;
import com.veldeza.courier.qapla.api.QaplaShipments;
import com.veldeza.courier.qapla.enums.QaplaApiErrorEnum;
import com.veldeza.courier.qapla.enums.QaplaCODPaymentOptionEnum;
import com.veldeza.courier.qapla.enums.QaplaCourierEnum;
import com.veldeza.courier.qapla.enums.QaplaDeliveryModeEnum;
import com.veldeza.courier.qapla.enums.QaplaShipmentStatusEnum;
import com.veldeza.courier.qapla.enums.ShippingLabelFormatEnum;
import com.veldeza.courier.qapla.exceptions.QaplaException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Courier driver over the Qapla' API: creates the label of an order, confirms it once a pickup date
 * is set, then reads the tracking into shipping_info; deleteRequests removes label or shipment.
 */
public class QaplaDriver extends CourierDriver {
    private final static Logger logger = LoggerFactory.getLogger(QaplaDriver.class);

    /**
     * Compared with the shipping_info status; readTracking's switch writes these same strings.
     */
    private static final List<String> FINAL_STATUSES = Arrays.asList("delivered", "got_back", "cancelled");

    /**
     * Shared by stored, the tracking snapshot and the history serialisation.
     */
    private final ObjectMapper om = new ObjectMapper();
    private QaplaApi api;

    public QaplaDriver(CourierDriverBundle bundle) {
        super(bundle);
        // A bundle built without initDefaults, as the launcher builds it, takes key and settings
        // from the courier definition; a courier with no key is left without one.
        if (bundle.getMapCompanyCourierDefinitions() == null && bundle.getCompanyCourier() != null) {
            try {
                bundle.initDefaults();
            } catch (RuntimeException ex) {
                logger.warn("Qapla courier not configured: {}", ex.getMessage());
            }
        }
    }

    /**
     * A subclass can override this to supply its own client.
     */
    protected QaplaApi createApi() {
        return new QaplaApi();
    }

    /**
     * Creates the client on first use and reuses it afterwards.
     */
    private QaplaApi api() {
        if (api == null)
            api = createApi();
        return api;
    }

    /**
     * False without an API key; otherwise the key is accepted when Qapla answers a shipment
     * query, even with "shipment not found".
     */
    @Override
    public Boolean checkCredential() throws Exception {
        if (StringUtils.isBlank(driverBundle.getQaplaApiKey()))
            return false;
        QaplaQueryParameters params = new QaplaQueryParameters();
        params.setApiKey(driverBundle.getQaplaApiKey());
        try {
            api().getShipment(params);
            return true;
        } catch (QaplaException ex) {
            // Any other Qapla code gives false. Exceptions that are not QaplaException reach the
            // caller.
            return QaplaApiErrorEnum.SHIPMENT_NOT_FOUND.toString().equals(ex.getCode());
        }
    }

    /**
     * One step per order: no code yet creates the label; a label missing is read again; a pickup
     * date on an unconfirmed label confirms it; a confirmed shipment not yet final reads its
     * tracking. Failures go into the shipping_info message.
     */
    @Override
    public OrdersBundleCourier processOrders(OrdersBundleCourier ordersBundle) throws Exception {
        for (OrderBundleCourier ob : ordersBundle.getOrderBundles()) {
            // Built only when missing, so the code, label and dates from earlier runs carry over.
            if (ob.getShipping_info() == null)
                ob.buildShippingInfo();
            Shipping_info info = ob.getShipping_info();
            ShippingInfoDriverInfo di = ob.getDriverInfo();
            // Set before the try, so it is recorded even when the order fails.
            di.setProperty(Property.DRIVER_NAME, driverBundle.getDriverName());
            try {
                // The old message is cleared first, so an error from an earlier run disappears
                // once this run passes.
                ob.cleanShippingInfoMessage();
                // Both checks throw CourierException, which setError files as
                // COURIER_DRIVER_ERROR.
                checkApiKey("processOrders");
                QaplaCourierEnum courier = getCourier();
                // Several stages can happen in one call. Example: a new order that already has
                // date_pick gets its label created, label1 filled or read again, and the label
                // confirmed, all in this run.
                if (StringUtils.isBlank(info.getCode()))
                    createLabel(ob, courier, di);
                // In simulation nothing was created, so there is nothing further to do.
                if (StringUtils.isBlank(info.getCode()))
                    continue;
                // Blank when the create answer had no label. fetchLabel asks again on this run and
                // on every later one until a label arrives.
                if (StringUtils.isBlank(info.getLabel1()))
                    fetchLabel(info);
                // SHIPMENT_CONFIRM_DATE is written only after a successful confirm, so a failed
                // confirm is retried next run. Because of the else, tracking is first read on the
                // run after confirmation.
                if (!di.hasProperty(Property.SHIPMENT_CONFIRM_DATE)) {
                    if (info.getDate_pick() != null)
                        confirmLabel(ob, courier, di);
                } else if (!FINAL_STATUSES.contains(info.getStatus())) {
                    // Orders already delivered, got_back or cancelled make no call.
                    readTracking(ob, di);
                }
            } catch (Exception ex) {
                // Any failure, including a non-numeric code, stops only this order.
                setError(ob, ex);
            }
        }
        return ordersBundle;
    }

    /**
     * A label not yet confirmed is deleted, a confirmed one has its shipment deleted; the
     * shipping_info is then reset so the order can be shipped again.
     */
    @Override
    public OrdersBundleCourier deleteRequests(OrdersBundleCourier ordersBundle) throws Exception {
        for (OrderBundleCourier ob : ordersBundle.getOrderBundles()) {
            Shipping_info info = ob.getShipping_info();
            // Orders never processed have nothing to delete and are left untouched.
            if (info == null)
                continue;
            ShippingInfoDriverInfo di = ob.getDriverInfo();
            try {
                // With a blank code nothing exists at Qapla, so the order is reset without a call.
                if (StringUtils.isNotBlank(info.getCode())) {
                    checkApiKey("deleteRequests");
                    // After confirmation the shipment is deleted by tracking number instead of by
                    // label id.
                    if (di.hasProperty(Property.SHIPMENT_CONFIRM_DATE)) {
                        DeleteShipmentRequest request = new DeleteShipmentRequest();
                        request.setApiKey(driverBundle.getQaplaApiKey());
                        request.setTrackingNumber(info.getTracking());
                        di.setProperty(Property.SHIPMENT_DELETE_REQUEST, stored(request));
                        // continue also skips the reset below, so a simulated delete leaves the
                        // order as it was.
                        if (simulationMode)
                            continue;
                        di.setProperty(Property.SHIPMENT_DELETE_RESPONSE, stored(api().deleteShipment(request)));
                        di.setProperty(Property.SHIPMENT_DELETE_DATE, new Date());
                    } else {
                        DeleteLabelRequest request = new DeleteLabelRequest();
                        request.setApiKey(driverBundle.getQaplaApiKey());
                        // The code holds the numeric id stored by createLabel; a non-numeric code
                        // throws here and ends in setError.
                        request.setLabelID(Arrays.asList(Long.valueOf(info.getCode())));
                        di.setProperty(Property.SHIPMENT_DELETE_REQUEST, stored(request));
                        if (simulationMode)
                            continue;
                        di.setProperty(Property.SHIPMENT_DELETE_RESPONSE, stored(api().deleteLabel(request)));
                        di.setProperty(Property.LABEL_DELETE_DATE, new Date());
                    }
                }
                // Reached only when the delete call returned or there was nothing to delete, so a
                // failing call leaves shipping_info untouched.
                ob.resetShippingInfo();
            } catch (Exception ex) {
                setError(ob, ex);
            }
        }
        return ordersBundle;
    }

    private void checkApiKey(String function) throws CourierException {
        if (StringUtils.isBlank(driverBundle.getQaplaApiKey()))
            exception(RESULTS.CO_APP_ERROR, function, "Qapla API key not configured for courier " + driverBundle.getCompanyCourier().getCode());
    }

    /**
     * The company courier code is looked up among the SR courier codes first, then as a Qapla
     * code; a courier Qapla does not know is an error.
     */
    private QaplaCourierEnum getCourier() throws CourierException {
        String code = driverBundle.getCompanyCourier().getCode();
        QaplaCourierEnum ret = StringUtils.isBlank(code) ? null : QaplaCourierEnum.getBySrCodes(code);
        if (ret == null) {
            try {
                ret = QaplaCourierEnum.create(code);
            } catch (NoSuchElementException ex) {
                // exception always throws, so the null ret is never returned from this path.
                exception(RESULTS.CO_APP_ERROR, "getCourier", "Courier " + code + " not supported by Qapla");
            }
        }
        return ret;
    }

    private void createLabel(OrderBundleCourier ob, QaplaCourierEnum courier, ShippingInfoDriverInfo di) throws Exception {
        Shipping_info info = ob.getShipping_info();
        CreateLabelRequest request = new CreateLabelRequest();
        request.setApiKey(driverBundle.getQaplaApiKey());
        request.setSandbox(driverBundle.getSandbox());
        request.setCreateLabel(buildLabel(ob, courier));
        // REFERENCE and the request are stored before the simulation check, so a simulated run
        // still shows what would be sent.
        di.setProperty(Property.REFERENCE, StringUtils.defaultString(request.getCreateLabel().getReference()));
        di.setProperty(Property.CREATE_LABEL_REQUEST, stored(request));
        if (simulationMode)
            return;

        // A failing call throws before code is set, so the next run creates the label again.
        CreateLabelResponse response = api().createLabel(request);
        di.setProperty(Property.CREATE_LABEL_DATE, new Date());
        // The base64 label is dropped from the stored copy; it is kept in label1 through setLabel
        // instead.
        di.setProperty(Property.CREATE_LABEL_RESPONSE, stored(response, "label"));
        // Without an id the code stays blank and the label is created again on the next run.
        if (response.getId() == null)
            exception(RESULTS.CO_APP_ERROR, "createLabel", "Qapla answered without a label id");
        info.setCode(response.getId().toString());
        info.setTracking(StringUtils.defaultString(response.getTrackingNumber()));
        setLabel(info, response);
        // status_date copies date_request, so both hold the same instant.
        info.setStatus("requested");
        info.setDate_request(new Date());
        info.setStatus_date(info.getDate_request());
        ob.logHistorySupplier(HistoryRecord.Action.SENT, null);
    }

    /**
     * The label asked for an order: recipient from the delivery address when the order has one,
     * content from the order's content type, cash on delivery from cod_price, and the fields listed
     * in the courier's hide_fields setting left out.
     */
    protected QaplaLabel buildLabel(OrderBundleCourier ob, QaplaCourierEnum courier) {
        Order_head oh = ob.getOrder_head();
        // Missing rows become an empty list, which gives no label rows and a row weight of 0.
        List<Order_row> rows = ob.getOrder_rows() != null ? ob.getOrder_rows() : new ArrayList<>();
        // A delivery name or first delivery address line switches every recipient field to the _dd
        // set, so the two addresses are never mixed. Email is the exception: it always comes from
        // buyer_email.
        boolean dd = StringUtils.isNotBlank(oh.getBuyer_name_dd()) || StringUtils.isNotBlank(oh.getBuyer_address1_dd());

        QaplaLabel label = new QaplaLabel();
        label.setReference(oh.getCode());
        label.setCourier(courier);
        label.setOrigin(courier.getShippingOrigin());
        // Without a pick date the label is dated now.
        label.setShipDate(ob.getShipping_info().getDate_pick() != null ? ob.getShipping_info().getDate_pick() : new Date());
        label.setName(dd ? oh.getBuyer_name_dd() : oh.getBuyer_name());
        label.setAddress(dd ? address(oh.getBuyer_address1_dd(), oh.getBuyer_address2_dd()) : address(oh.getBuyer_address1(), oh.getBuyer_address2()));
        label.setPostCode(dd ? oh.getBuyer_zip_dd() : oh.getBuyer_zip());
        label.setCity(dd ? oh.getBuyer_city_dd() : oh.getBuyer_city());
        label.setState(dd ? oh.getBuyer_province_dd() : oh.getBuyer_province());
        label.setCountry(dd ? oh.getBuyer_country_dd() : oh.getBuyer_country());
        // Mobile is preferred over phone; when both are blank the result is null and is not sent.
        label.setTelephone(dd ? StringUtils.firstNonBlank(oh.getBuyer_mobile_dd(), oh.getBuyer_phone_dd())
                : StringUtils.firstNonBlank(oh.getBuyer_mobile(), oh.getBuyer_phone()));
        label.setEmail(oh.getBuyer_email());
        label.setNotes(oh.getShipping_note());
        ParcelContentTypeEnum contentType = ParcelContentTypeEnum.fromCode(oh.getContent_type());
        // When fromCode gives null, the content is formatted as sku_quantity_title.
        label.setContent((contentType != null ? contentType : ParcelContentTypeEnum.sku_quantity_title).formatContent(oh, rows));
        label.setParcels(1);
        // Example: an order weight of null or 0, with rows 0.5×2 and 1.2×1, gives 2.2.
        label.setWeight(oh.getWeight() != null && oh.getWeight() > 0 ? oh.getWeight()
                : rows.stream().mapToDouble(r -> r.getWeight() * r.getQuantity()).sum());
        label.setAmount(oh.getPrice());
        label.setDeliveryMode(QaplaDeliveryModeEnum.home);
        // The option code is added only when getCODPaymentOption resolves one.
        if (oh.getCod_price() != null && oh.getCod_price() > 0) {
            label.setCodAmount(oh.getCod_price());
            QaplaCODPaymentOptionEnum option = getCODPaymentOption(oh);
            if (option != null)
                label.setCodPaymentOption(option.getCode());
        }
        label.setRows(rows.stream()
                .map(r -> new QaplaLabelRow(r.getSku(), r.getTitle(), r.getQuantity(), r.getPrice(), r.getWeight(), null, null))
                .collect(Collectors.toList()));

        // Hidden fields are cleared after everything is set, so the setting wins over any value
        // chosen above.
        if (driverBundle.isFieldHidden("email"))
            label.setEmail(null);
        if (driverBundle.isFieldHidden("telephone"))
            label.setTelephone(null);
        if (driverBundle.isFieldHidden("notes"))
            label.setNotes(null);
        if (driverBundle.isFieldHidden("content"))
            label.setContent(null);
        return label;
    }

    /**
     * Example: "A" and null give "A"; two nulls give an empty string, not null.
     */
    private static String address(String line1, String line2) {
        return StringUtils.trim(StringUtils.defaultString(line1) + " " + StringUtils.defaultString(line2));
    }

    /**
     * Cash-only orders pay cash; otherwise cod_option is the bracketed code ending the option's
     * description, e.g. "BM". An unknown option is not sent.
     */
    private QaplaCODPaymentOptionEnum getCODPaymentOption(Order_head oh) {
        // Only an Integer equal to 1 counts; null or any other value falls through to cod_option.
        if (Integer.valueOf(1).equals(oh.getCod_cash_only()))
            return QaplaCODPaymentOptionEnum.CASH;
        if (StringUtils.isNotBlank(oh.getCod_option())) {
            // Example: cod_option " bm " is trimmed and upper-cased to BM. It then matches the
            // first option, in declaration order, whose description ends in "[BM]".
            for (QaplaCODPaymentOptionEnum e : QaplaCODPaymentOptionEnum.values())
                if (e.getDescription().endsWith("[" + oh.getCod_option().trim().toUpperCase() + "]"))
                    return e;
        }
        return null;
    }

    /**
     * Stored as "<format prefix>:<base64>", e.g. "PDF_BASE64:...", PDF when Qapla names no format.
     */
    private void setLabel(Shipping_info info, CreateLabelResponse response) {
        // A blank label leaves label1 as it was, so fetchLabel tries again on later runs.
        if (StringUtils.isNotBlank(response.getLabel())) {
            ShippingLabelFormatEnum format = response.getLabelFormat() != null ? response.getLabelFormat() : ShippingLabelFormatEnum.PDF;
            info.setLabel1(format.getPrefix() + ":" + response.getLabel());
        }
    }

    /**
     * Reads the label by the id kept in code; a tracking number the create answer lacked is filled
     * in from this answer.
     */
    private void fetchLabel(Shipping_info info) throws Exception {
        if (simulationMode)
            return;
        QaplaQueryParameters params = new QaplaQueryParameters();
        params.setApiKey(driverBundle.getQaplaApiKey());
        params.setId(Long.valueOf(info.getCode()));
        CreateLabelResponse response = api().getLabel(params);
        setLabel(info, response);
        if (StringUtils.isNotBlank(response.getTrackingNumber()))
            info.setTracking(response.getTrackingNumber());
    }

    private void confirmLabel(OrderBundleCourier ob, QaplaCourierEnum courier, ShippingInfoDriverInfo di) throws Exception {
        Shipping_info info = ob.getShipping_info();
        QaplaConfirmLabel confirm = new QaplaConfirmLabel();
        confirm.setCourier(courier);
        // Uses the date_request that createLabel wrote, or now when it is missing.
        confirm.setLabelCreationDate(info.getDate_request() != null ? info.getDate_request() : new Date());
        confirm.setLabelID(Arrays.asList(Long.valueOf(info.getCode())));
        ConfirmLabelRequest request = new ConfirmLabelRequest();
        request.setApiKey(driverBundle.getQaplaApiKey());
        request.setConfirmLabel(confirm);
        // Stored before the simulation check. In simulation SHIPMENT_CONFIRM_DATE is never set, so
        // this request is rebuilt and stored again on every run.
        di.setProperty(Property.SHIPMENT_CONFIRM_REQUEST, stored(request));
        if (simulationMode)
            return;

        ConfirmLabelResponse response = api().confirmLabel(request);
        // From here on processOrders reads tracking and deleteRequests deletes the shipment
        // instead of the label.
        di.setProperty(Property.SHIPMENT_CONFIRM_DATE, new Date());
        // The manifest is dropped from the stored answer and kept alone under
        // SHIPMENT_CONFIRM_MANIFEST.
        di.setProperty(Property.SHIPMENT_CONFIRM_RESPONSE, stored(response, "manifest"));
        if (StringUtils.isNotBlank(response.getNumber()))
            di.setProperty(Property.SHIPMENT_CONFIRM_NUMBER, response.getNumber());
        if (StringUtils.isNotBlank(response.getManifest()))
            di.setProperty(Property.SHIPMENT_CONFIRM_MANIFEST, response.getManifest());
        info.setStatus("accepted");
        info.setDate_accept(new Date());
        info.setStatus_date(info.getDate_accept());
        ob.logHistorySupplier(HistoryRecord.Action.SENT, "confirmed");
    }

    /**
     * The shipment with the order's tracking number sets status and status dates; a Qapla
     * exception status (id 6) becomes a warning whose text starts with its name ("ECCEZIONE").
     */
    private void readTracking(OrderBundleCourier ob, ShippingInfoDriverInfo di) throws Exception {
        if (simulationMode)
            return;
        Shipping_info info = ob.getShipping_info();
        QaplaQueryParameters params = new QaplaQueryParameters();
        params.setApiKey(driverBundle.getQaplaApiKey());
        params.setTrackingNumber(info.getTracking());
        QaplaShipments shipments = api().getShipment(params);
        // A null answer or list leaves everything as it was, including QAPLA_TRACKING.
        if (shipments == null || shipments.getShipments() == null)
            return;
        // The whole answer is kept even when no entry below matches this order.
        di.setProperty(Property.QAPLA_TRACKING, (ObjectNode) om.valueToTree(shipments));
        di.setProperty(Property.QAPLA_TRACKING_DATE, new Date());

        // The list is filtered by exact tracking number. When nothing matches, only the stored
        // snapshot changes.
        QaplaShipment shipment = shipments.getShipments().stream()
                .filter(s -> info.getTracking().equals(s.getTrackingNumber())).findFirst().orElse(null);
        if (shipment == null || shipment.getStatus() == null || shipment.getStatus().getQaplaStatus() == null)
            return;
        QaplaShipmentStatusEnum status = shipment.getStatus().getQaplaStatus();
        di.setProperty(Property.LAST_STATUS, status.getName());
        di.setProperty(Property.LAST_STATUS_DATE, new Date());
        if (shipment.getHistory() != null)
            info.setTracking_history(om.writeValueAsString(shipment.getHistory()));
        if (status.getId() == 6)
            ob.setShippingInfoMessage("warning", status.toString(), status.getName() + ": " + StringUtils.defaultString(shipment.getStatus().getCourierStatus()));

        // Status, dates and the history record change only on a new status, so repeating the same
        // status on later runs adds nothing.
        String newStatus = status.getShippingInfoStatus();
        if (!newStatus.equals(info.getStatus())) {
            // Uses the date Qapla gives for the status, or the time of this read when it gives
            // none.
            Date when = shipment.getStatus().getDateISO() != null ? shipment.getStatus().getDateISO() : new Date();
            info.setStatus(newStatus);
            info.setStatus_date(when);
            switch (newStatus) {
                case "accepted":
                    // A date_accept already set by confirmLabel is kept; only a missing one is
                    // filled here.
                    if (info.getDate_accept() == null)
                        info.setDate_accept(when);
                    break;
                case "delivered":
                    info.setDate_delivery(when);
                    break;
                case "got_back":
                    info.setDate_got_back(when);
                    break;
                case "cancelled":
                    info.setDate_cancel(when);
                    break;
                default:
                    break;
            }
            ob.logHistorySupplier(HistoryRecord.Action.READ_STATUS, status.getName());
        }
    }

    /**
     * A refusal by Qapla or by this driver is COURIER_DRIVER_ERROR, anything else
     * COURIER_SYS_ERROR.
     */
    private void setError(OrderBundleCourier ob, Exception ex) {
        // The order id is logged only when the order head is present.
        logger.warn("Qapla request failed for order {}", ob.getOrder_head() != null ? ob.getOrder_head().getId() : null, ex);
        // A null message becomes an empty string below.
        String message = ex instanceof BaseException ? ((BaseException) ex).getOriginalMessage() : ex.getMessage();
        // Only a CourierException gives COURIER_DRIVER_ERROR; any other type, a
        // NumberFormatException for example, gives COURIER_SYS_ERROR.
        ob.setShippingInfoMessage("error", ex instanceof CourierException ? RESULTS.CO_APP_ERROR : RESULTS.CO_SYS_ERROR, StringUtils.defaultString(message));
    }

    /**
     * The JSON kept in driver_info: without the API key and the named bulky fields (base64
     * documents).
     */
    private ObjectNode stored(Object value, String... drop) {
        // Every value passed here is a bean, which maps to a JSON object, so the tree fits
        // ObjectNode. The NON_NULL setting applies here too, so unset fields are absent from the
        // stored copy.
        ObjectNode node = om.valueToTree(value);
        node.remove("apiKey");
        // With no names the empty list removes nothing, and names that are absent are ignored.
        node.remove(Arrays.asList(drop));
        return node;
    }
}
