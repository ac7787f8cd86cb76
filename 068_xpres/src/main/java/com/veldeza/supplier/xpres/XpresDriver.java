/*
 * Sends platform orders to a supplier and follows them to shipment over an FTP connection that is
 * opened when the system bundle is set. Each call to processOrders advances every order bundle by
 * one step chosen from its supplier status: a new order is built, validated and uploaded; a
 * pending order is polled for confirmation; an accepted or shipped order has its sales, tracking
 * and registration documents fetched. Per-order driver info holds the state shared between runs:
 * the date and daily counter used on upload are stored and replayed to poll and to remove files,
 * and the comma-joined sales document ids link the later tracking and registration lookups to
 * order rows. Failures become messages on the supplier head, and most of them also switch the
 * order off instead of being thrown.
 */
package com.veldeza.supplier.xpres;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.veldeza.common.dto.ContactInfoDto;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.ftp.FtpSettings;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_head_supplier;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.company.Order_row_supplier;
import com.veldeza.common.model.json.HistoryRecord;
import com.veldeza.common.model.json.OrderHeadSupplierDriverInfo;
import com.veldeza.common.model.json.OrderRowProduct;
import com.veldeza.common.model.json.OrderRowSupplierDriverInfo;
import com.veldeza.supplier.OrderBundleSupplier;
import com.veldeza.supplier.OrdersBundleSupplier;
import com.veldeza.supplier.SupplierDriver;
import com.veldeza.supplier.SupplierException;
import com.veldeza.supplier.SystemBundleSupplier;
import com.veldeza.supplier.xpres.enums.OrderAcceptanceEnum;
import com.veldeza.supplier.xpres.enums.OrderConfirmationDeliveryEnum;
import com.veldeza.supplier.xpres.enums.OrderDeliveryModeEnum;
import com.veldeza.supplier.xpres.enums.ReverseChargeEnum;
import com.veldeza.supplier.xpres.ftp.CreateOrderResult;
import com.veldeza.supplier.xpres.ftp.FtpServer;
import com.veldeza.supplier.xpres.ftp.GetOrderResult;
import com.veldeza.supplier.xpres.ftp.RequestParameters;
import com.veldeza.supplier.xpres.ftp.XpresOrder;
import com.veldeza.supplier.xpres.ftp.XpresOrderAddress;
import com.veldeza.supplier.xpres.ftp.XpresOrderBody;
import com.veldeza.supplier.xpres.ftp.XpresOrderHead;
import com.veldeza.supplier.xpres.ftp.XpresOrderLine;
import com.veldeza.supplier.xpres.ftp.XpresOrderStatus;
import com.veldeza.supplier.xpres.ftp.XpresRegistrationDocument;
import com.veldeza.supplier.xpres.ftp.XpresSalesDocument;
import com.veldeza.supplier.xpres.ftp.XpresTrackingDocument;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supplier driver that exchanges orders with the supplier over FTP. Each run walks an order
 * through none/standby, then pending, then accepted, then shipped, and finally marks the
 * veldeza order as sent.
 */
public class XpresDriver extends SupplierDriver {
    private final static Logger logger = LoggerFactory.getLogger(XpresDriver.class);

    /**
     * Assigned and connected only in setSystemBundle, so every FTP call below relies on that
     * method having run first.
     */
    private FtpServer ftpServer;

    /**
     * Leaves the FTP connection unset until setSystemBundle is called.
     */
    public XpresDriver() throws Exception {
    }

    public XpresDriver(SystemBundleSupplier systemBundle) {
        super(systemBundle);
        // With FAIL_ON_EMPTY_BEANS off, Jackson turns objects that have no serializable properties
        // into empty JSON instead of throwing, which matters for the convertValue and valueToTree
        // calls below; this constructor is the only place here that sets it.
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    }

    @Override
    public void setSystemBundle(SystemBundleSupplier systemBundle) {
        this.systemBundle = systemBundle;

        // Test mode is on only when the FTP context equals "test" ignoring case; a null context is
        // treated as empty, so it gives false.
        Boolean isDebug = Strings.nullToEmpty(systemBundle.getDefinitionData().getFtp().getContext()).toLowerCase().compareTo("test") == 0;
        String server = systemBundle.getDefinitionData().getFtp().getServer();
        // A blank configured server falls back to a fixed address, while username and password are
        // passed through unchanged.
        var ftpSettings = new FtpSettings(StringUtils.isNotBlank(server) ? server : "203.0.113.5",
                systemBundle.getDefinitionData().getFtp().getUsername(),
                systemBundle.getDefinitionData().getFtp().getPassword());
        // The port is overridden only when one is configured; otherwise the FtpSettings default
        // stays.
        if (systemBundle.getDefinitionData().getFtp().getPort() != null) {
            ftpSettings.setPort(systemBundle.getDefinitionData().getFtp().getPort());
        }
        ftpServer = new FtpServer(isDebug, ftpSettings);
        // The connection is opened eagerly here, so setting the bundle already contacts the
        // server.
        ftpServer.connect();

        // Daily counter restarts from zero on a new day
        boolean resetCounter = true;
        // The counter is reset when no reference date exists or today is later than that date in
        // the system zone. For example, a reference at 23:00 yesterday gives yesterday's date, so
        // the counter goes to 0; a reference earlier today keeps it. The reference date itself is
        // not updated here.
        if (systemBundle.getCompanySupplierExtraInfo().getDateRef() != null) {
            LocalDate lastDate = systemBundle.getCompanySupplierExtraInfo().getDateRef().toInstant()
                    .atZone(ZoneId.systemDefault())
                    .toLocalDate();
            LocalDate today = LocalDate.now();
            resetCounter = today.isAfter(lastDate);
        }
        if (resetCounter) {
            systemBundle.setCompanySupplierCounter(0);
        }
    }

    /**
     * Returns true for every call, with no configuration check.
     */
    public static Boolean isAutomaticOrdersSupported() throws Exception {
        return true;
    }

    /**
     * Each request starts with only the customer code; callers add either the date and daily
     * counter or a list of order references.
     */
    private RequestParameters buildRequestParameters() {
        RequestParameters request = new RequestParameters();
        request.setCustomerCode(this.systemBundle.getDefinitionData().getFtp().getCustomerCode());
        return request;
    }

    /**
     * Runs three passes over the bundles. The first checks ids, the second does the one FTP step
     * matching each status, and the third applies timeouts and sets the order head status; the
     * last pass therefore sees statuses and messages set during the second.
     */
    public void processOrders(OrdersBundleSupplier orders) {
        // Ensure that order_head_supplier has valid id before build order
        for (OrderBundleSupplier ob : orders.getOrderBundles()) {
            // A null or zero id aborts the whole batch before any FTP work, because this id
            // becomes the customer order number that confirmations are checked against.
            if (ob.getOrder_head_supplier().getId() == null || ob.getOrder_head_supplier().getId() == 0) {
                throw new RuntimeException("order_head_supplier.id is missing, ensure record are saved with its own id before passing them to driver");
            }
        }

        buildOrders(orders);

        // Process each order bundle according to its supplier status
        for (OrderBundleSupplier ob : orders.getOrderBundles()) {
            // Orders flagged error or fatal by an earlier run are switched off and skipped; a null
            // message class is simply not found in the list.
            if (Arrays.asList("error", "fatal").contains(ob.getOrder_head_supplier().getMessage_class())) {
                // Order have errors -> don't send/manage it anymore
                ob.switchOffOrder();
                continue;
            } else if (StringUtils.isNotBlank(ob.getOrder_head_supplier().getCode())
                    && Arrays.asList("none", "standby").contains(ob.getOrder_head_supplier().getStatus())) {
                // Order already has a supplier code -> recover the pending status
                ob.getOrder_head_supplier().setStatus("pending");
                // Setting date_pending to now starts the confirmation timeout in
                // isOrderSupplierPendingTimeout again from this run.
                ob.getOrder_head_supplier().setPending(1);
                ob.getOrder_head_supplier().setDate_pending(new Date());
            }

            // Statuses map to one step each: none or standby sends, pending polls the
            // confirmation, accepted or shipped fetches documents, and any other status only
            // clears the pending flag.
            switch (ob.getOrder_head_supplier().getStatus()) {
                case "none", "standby" -> {
                    if (StringUtils.isNotBlank(ob.getOrder_head_supplier().getCode())) {
                        // Order has already been sent
                        ob.setOrderHeadSupplierMessage("fatal", "SUPPLIER_APP_ERROR", "The supplier order has been already created!");
                        ob.switchOffOrder();
                        continue;
                    } else {
                        // sendOrders catches its own exceptions, so one failing order does not
                        // stop the loop.
                        sendOrders(ob);
                    }
                }
                case "pending" ->
                        retrieveOrderStatus(ob);
                case "accepted", "shipped" ->
                        retrieveOrderDocuments(ob);
                default ->
                        ob.getOrder_head_supplier().setPending(0);
            }
        }

        // Manage status that doesn't require ftp connection, e.g. timeout waiting for status changes
        for (OrderBundleSupplier ob : orders.getOrderBundles()) {
            // This also covers orders marked fatal during the loop above, so they stop being
            // polled.
            if (ob.getOrder_head_supplier().getMessage_class().equals("fatal")) {
                ob.getOrder_head_supplier().setPending(0);
            }

            // Only the side effects are used here: an expired wait records a fatal message and
            // switches the order off.
            isOrderSupplierPendingTimeout(ob);

            // Compute order status for veldeza
            if (ob.getOrder_head_supplier().getStatus().equals("shipped")) {
                // The previous status is kept in status_old before it is overwritten; this runs on
                // every pass that sees a shipped order.
                ob.getOrder_head().setStatus_old(ob.getOrder_head().getStatus());
                ob.getOrder_head().setStatus("sent");
            }
        }
    }

    /**
     * Hours are whole hours rounded down by toHours, so a limit is exceeded only from the next
     * full hour. For example, 6h59m after date_pending gives 6, which is not more than 6; at 7h
     * the confirmation wait fails. Accepted orders are timed from date_accepted, with 48 hours to
     * obtain a sales document id and 72 hours once one is known.
     */
    protected boolean isOrderSupplierPendingTimeout(OrderBundleSupplier obs) {
        final int hoursForConfirmation = 6;
        final int hoursForSalesDocument = 24 * 2;
        final int hoursForTracking = 24 * 3;

        Date now = new Date();
        long diff;
        long hours;
        if ("pending".equals(obs.getOrder_head_supplier().getStatus())) {
            diff = now.getTime() - obs.getOrder_head_supplier().getDate_pending().getTime();
            hours = TimeUnit.MILLISECONDS.toHours(diff);

            if (hours > hoursForConfirmation) {
                obs.setOrderHeadSupplierMessage("fatal", "SUPPLIER_APP_ERROR", "The order confirmation waiting time has expired");
                obs.switchOffOrder();
                return true;
            }
        }

        if (Arrays.asList("accepted").contains(obs.getOrder_head_supplier().getStatus())) {
            diff = now.getTime() - obs.getOrder_head_supplier().getDate_accepted().getTime();
            hours = TimeUnit.MILLISECONDS.toHours(diff);

            OrderHeadSupplierDriverInfo driverInfo = obs.getOrderDriverInfo();
            // Whether a sales document id is stored decides which limit applies: with one, the
            // order is waiting for tracking; without one, it is still waiting for the sales
            // document.
            if (StringUtils.isNotBlank(driverInfo.getPropertyAsString(OrderHeadSupplierDriverInfo.Property.document_id))) {
                // Retrieving tracking code
                if (hours > hoursForTracking) {
                    obs.setOrderHeadSupplierMessage("fatal", "SUPPLIER_APP_ERROR", "The order tracking waiting time has expired");
                    obs.switchOffOrder();
                    return true;
                }
            } else {
                // Retrieving sales document id
                if (hours > hoursForSalesDocument) {
                    obs.setOrderHeadSupplierMessage("fatal", "SUPPLIER_APP_ERROR", "The order sales document waiting time has expired");
                    obs.switchOffOrder();
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The supplier head id is used as text, e.g. id 1234 gives "1234". It is sent as the customer
     * order number and compared again when the confirmation arrives.
     */
    private String buildOrderSupplierCode(OrderBundleSupplier obs) {
        // The supplier order id is used as reference for the order
        return obs.getOrder_head_supplier().getId().toString();
    }

    /**
     * Maps the order head, its contact and its rows into the supplier order format. Each order row
     * must have a matching supplier row, or a SupplierException is thrown, which sendOrders turns
     * into an error message.
     */
    protected XpresOrder buildOrder(OrderBundleSupplier obs) throws Exception {
        XpresOrder order = new XpresOrder();

        Order_head oh = obs.getOrder_head();
        ContactInfoDto contact = ContactInfoDto.from(oh);
        XpresOrderHead head = new XpresOrderHead();
        head.setCustomerId(this.systemBundle.getDefinitionData().getFtp().getCustomerCode());
        head.setCustomerOrderNo(buildOrderSupplierCode(obs));
        head.setCustomerOrderDate(oh.getDate_order());

        // Delivery mode and shipping speed come from configuration through fromName, with SINGLE
        // and SHIP_IMMEDIATELY passed as the defaults.
        var deliveryMode = OrderDeliveryModeEnum.fromName(this.systemBundle.getDefinitionData().getExtraInfo().getDeliveryMode(), OrderDeliveryModeEnum.SINGLE);
        head.setSingleDelivery(deliveryMode);
        var confirmedDelivery = OrderConfirmationDeliveryEnum.fromName(this.systemBundle.getDefinitionData().getExtraInfo().getShippingSpeedCategory(), OrderConfirmationDeliveryEnum.SHIP_IMMEDIATELY);
        head.setConfirmedDelivery(confirmedDelivery);

        XpresOrderAddress address = new XpresOrderAddress();
        address.setName(contact.getName());
        // The second address line is appended only when it is not blank, e.g. "Main St 1" and
        // "Flat 2" become "Main St 1, Flat 2".
        address.setAddress(contact.getAddress1() + (StringUtils.isBlank(contact.getAddress2()) ? "" : (", " + contact.getAddress2())));
        address.setZip(contact.getZip());
        address.setCity(contact.getCity());
        // The province is sent as an abbreviation and the country as a two-letter ISO code;
        // validateOrderToSend later checks both are present and limits the country to two
        // characters.
        address.setCounty(getProvinceAbbr(contact.getProvince()));
        address.setISOCountryCode(getCountryISO2(contact.getCountry()));
        // A mobile number is preferred, and the phone is used only when the mobile is blank.
        address.setTelephone(StringUtils.isBlank(contact.getMobile()) ? contact.getPhone() : contact.getMobile());
        address.setMail(contact.getEmail());
        head.setDeliverTo(address);
        head.setNote(oh.getNote());

        order.setHead(head);

        XpresOrderBody body = new XpresOrderBody();
        var lines = new ArrayList<XpresOrderLine>();
        for (Order_row or : obs.getOrder_rows()) {
            // The supplier row whose order_row field equals this row's id is chosen; when more
            // than one matches, the first is taken.
            Order_row_supplier ors = obs.getOrder_rows_supplier().stream()
                    .filter(o -> o.getOrder_row().equals(or.getId()))
                    .findFirst()
                    .orElseThrow(() -> new SupplierException("SUPPLIER_APP_ERROR",
                            this.getClass().getSimpleName() + ".buildOrder",
                            "Order_rows_supplier not found for Order_row " + or.getId()));
            XpresOrderLine item = new XpresOrderLine();
            // The supplier row id becomes the customer line id, which retrieveSalesDocument later
            // matches against each sales document's external line reference.
            item.setCustomerLineId(ors.getId());
            item.setItem(ors.getSku());
            item.setCustomerItem(ors.getSku());
            item.setQty(or.getQuantity());
            item.setPrice(or.getPrice_cost());
            // Only no_vat equal to 1 marks the line as reverse charge; any other value does not.
            ReverseChargeEnum reverseCharge = or.getNo_vat() == 1 ? ReverseChargeEnum.REVERSE : ReverseChargeEnum.NOT_REVERSE;
            item.setReverseCharge(reverseCharge);

            lines.add(item);
        }
        body.setLines(lines);
        order.setBody(body);
        return order;
    }

    /**
     * Builds, validates and uploads one order. Any exception along the way records an error
     * message and switches the order off, so its status stays none or standby.
     */
    private void sendOrders(OrderBundleSupplier obs) {
        try {
            XpresOrder order = buildOrder(obs);

            // A failed validation has already recorded its message and switched the order off, and
            // it returns before the daily counter is used.
            if (!validateOrderToSend(obs, order)) {
                return;
            }

            RequestParameters params = buildRequestParameters();
            // The counter is padded to four digits, e.g. 7 becomes "0007", and the date is
            // formatted as yyyyMMdd. The counter is incremented before the upload, so an upload
            // that fails still uses up that number.
            params.setDailyCounter(String.format("%04d", this.systemBundle.getCompanySupplierExtraInfo().getCounter()));
            params.setCurrentDate(LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
            this.systemBundle.setCompanySupplierCounter(this.systemBundle.getCompanySupplierExtraInfo().getCounter() + 1);

            var response = ftpServer.createOrder(params, order);
            var data = response.getObj();

            // Stores the upload's references in driver info so that polling can find the
            // confirmation on later runs.
            updateOrderSent(obs, data);
            obs.logHistorySupplier(HistoryRecord.Action.SENT);
        } catch (Exception ex) {
            // For BaseException the original message is shown in place of the wrapped one.
            obs.setOrderHeadSupplierMessage("error", "SUPPLIER_APP_ERROR", "Error on sending order: " + (ex instanceof BaseException ? ((BaseException) ex).getOriginalMessage() : ex.getMessage()));
            obs.switchOffOrder();
        }
    }

    /**
     * Records the request payload, the send time, the whole response, and the reference counter
     * and date. retrieveOrderStatus and cleanFTPOldData replay that counter and date. These are
     * stored even when the response has errors, so a rejected upload keeps its record.
     */
    public void updateOrderSent(OrderBundleSupplier obs, CreateOrderResult response) {
        OrderHeadSupplierDriverInfo driver_info = obs.getOrderDriverInfo();
        driver_info.setProperty(OrderHeadSupplierDriverInfo.Property.order_sent, response.getRequestPayload());
        driver_info.setProperty(OrderHeadSupplierDriverInfo.Property.create_order_date, sdf.format(new Date()));
        driver_info.setProperty(OrderHeadSupplierDriverInfo.Property.order_response, mapper.convertValue(response, JsonNode.class));
        driver_info.setProperty(OrderHeadSupplierDriverInfo.Property.rifNumero, response.getRefCounter());
        driver_info.setProperty(OrderHeadSupplierDriverInfo.Property.data, response.getRefDate());

        if (CollectionUtils.isNotEmpty(response.getErrors())) {
            obs.setOrderHeadSupplierMessage("error", "SUPPLIER_APP_ERROR", "Error on sending order: " + response.getErrors().stream().collect(Collectors.joining("\n")));
            obs.switchOffOrder();
            return;
        }

        // Moving to pending with date_pending set starts the six-hour confirmation wait.
        obs.getOrder_head_supplier().setStatus("pending");
        obs.getOrder_head_supplier().setPending(1);
        obs.getOrder_head_supplier().setDate_pending(new Date());
        obs.getOrder_head_supplier().setModified(new Date());
    }

    /**
     * Uses the stored date and counter to find the confirmation. A status other than OK leaves the
     * order pending, so it is polled again on later runs until the timeout ends it.
     */
    public void retrieveOrderStatus(OrderBundleSupplier obs) {
        try {
            RequestParameters params = buildRequestParameters();
            OrderHeadSupplierDriverInfo driver_info = obs.getOrderDriverInfo();
            params.setCurrentDate(driver_info.getPropertyAsString(OrderHeadSupplierDriverInfo.Property.data));
            params.setDailyCounter(driver_info.getPropertyAsString(OrderHeadSupplierDriverInfo.Property.rifNumero));

            var response = ftpServer.getOrder(params);
            var result = response.getObj();

            // The raw poll result is saved whatever its status.
            driver_info.setProperty(OrderHeadSupplierDriverInfo.Property.order_status_response, mapper.convertValue(result, JsonNode.class));

            if (GetOrderResult.STATUS.OK.equals(result.getStatus())) {
                updateOrderStatus(obs, result.getOrder());
                obs.logHistorySupplier(HistoryRecord.Action.READ_STATUS, driver_info.getPropertyAsString(OrderHeadSupplierDriverInfo.Property.lastStatusReceived));
            }
        } catch (Exception ex) {
            obs.setOrderHeadSupplierMessage("error", "SUPPLIER_APP_ERROR", "Error on retrieving order: " + (ex instanceof BaseException ? ((BaseException) ex).getOriginalMessage() : ex.getMessage()));
            obs.switchOffOrder();
        }
    }

    /**
     * Throws when the supplier rejects the order or when the echoed customer order number differs;
     * retrieveOrderStatus turns both cases into an error and switches the order off.
     */
    public void updateOrderStatus(OrderBundleSupplier obs, XpresOrderStatus response) {
        Order_head_supplier ohs = obs.getOrder_head_supplier();
        obs.getOrderDriverInfo();

        if (OrderAcceptanceEnum.N.equals(response.getSuccess())) {
            throw new SupplierException("UpdatingOrderStatus", "XpreDriver",
                    "Order NOT confirmed. Error: %s".formatted(response.getMessage()));
        }

        String orderSupplierRef = buildOrderSupplierCode(obs);
        // The comparison ignores case, e.g. expected "1234" against a received "1234" passes,
        // while "1235" throws.
        if (orderSupplierRef.compareToIgnoreCase(response.getOrderReference().getCustomerOrderNo()) != 0) {
            throw new SupplierException("UpdatingOrderStatus", "XpreDriver",
                    "received order code (%s) mismatches expected (%s)".formatted(
                            response.getOrderReference().getCustomerOrderNo(), orderSupplierRef
                    ));
        }

        String order_supplier_code = response.getOrderReference().getConfirmedOrderNo();
        // An order that already has a code is logged as a duplication, and the comment names the
        // previous code only when it differs from the new one.
        if (StringUtils.isNotEmpty(obs.getOrder_head_supplier().getCode())) {
            String comment = "";
            if (obs.getOrder_head_supplier().getCode().compareToIgnoreCase(order_supplier_code) != 0) {
                comment = "previous code " + obs.getOrder_head_supplier().getCode();
            }
            obs.logHistorySupplier(HistoryRecord.Action.DUPLICATION, comment);
        }
        // The confirmed supplier order number replaces any earlier code on the head and on every
        // order row.
        obs.getOrder_head_supplier().setCode(order_supplier_code);
        // Update all order rows with code
        obs.getOrder_rows().forEach(or -> or.setOrder_supplier_code(order_supplier_code));
        // Accepted status with date_accepted set starts the 48-hour window for the sales document.
        ohs.setStatus("accepted");
        ohs.setDate_accepted(new Date());
        ohs.setModified(new Date());
    }

    /**
     * The sales document ids are fetched only while none are stored; tracking and registration are
     * then requested on every run. Exceptions here record an error but do not switch the order
     * off, so it is tried again until the timeout.
     */
    public void retrieveOrderDocuments(OrderBundleSupplier obs) {
        try {
            OrderHeadSupplierDriverInfo driverInfo = obs.getOrderDriverInfo();
            // Retrieve sales document ids
            String saleDocumentId = driverInfo.getPropertyAsString(OrderHeadSupplierDriverInfo.Property.document_id);
            if (StringUtils.isBlank(saleDocumentId)) {
                retrieveSalesDocument(obs);
                saleDocumentId = driverInfo.getPropertyAsString(OrderHeadSupplierDriverInfo.Property.document_id);
            }

            String[] docIds = saleDocumentId.split(",");
            if (docIds.length > 0) {
                // Manage tracking info
                retrieveTrackingDocument(obs);
                retrieveRegistrationDocument(obs);
            }
        } catch (Exception ex) {
            obs.setOrderHeadSupplierMessage("error", "SUPPLIER_APP_ERROR", "Error on retrieving order documents: " + (ex instanceof BaseException ? ((BaseException) ex).getOriginalMessage() : ex.getMessage()));
        }
    }

    /**
     * Looks up sales documents by the supplier order code. It stores their distinct ids sorted and
     * comma-joined, e.g. "B7", "A2", "B7" gives "A2,B7", on the head, and on each supplier row it
     * stores the ids of the documents whose external line reference equals that row's id, ignoring
     * case.
     */
    private void retrieveSalesDocument(OrderBundleSupplier obs) {
        RequestParameters params = buildRequestParameters();
        params.setOrderRefs(Arrays.asList(obs.getOrder_head_supplier().getCode()));

        var response = ftpServer.getSalesDocument(params);
        var result = response.getObj();

        if (GetOrderResult.STATUS.OK.equals(result.getStatus())) {
            List<XpresSalesDocument> docs = result.getSales();

            OrderHeadSupplierDriverInfo driverInfo = obs.getOrderDriverInfo();
            String saleDocumentId = docs.stream()
                    .map(XpresSalesDocument::getSaleDocId)
                    .distinct()
                    .sorted(Comparator.naturalOrder())
                    .collect(Collectors.joining(","));
            driverInfo.setProperty(OrderHeadSupplierDriverInfo.Property.document_id, saleDocumentId);

            obs.getOrder_rows_supplier().stream().forEach(ors -> {
                List<XpresSalesDocument> doc = docs.stream().filter(d ->
                                d.getExternalLineReference().equalsIgnoreCase(ors.getId().toString()))
                        .collect(Collectors.toList());
                // Rows that no document refers to get no document_id, so later tracking and
                // registration lookups never match them.
                if (CollectionUtils.isNotEmpty(doc)) {
                    OrderRowSupplierDriverInfo diRow = obs.getOrderRowSupplierDriverInfo(ors.getId());
                    diRow.setProperty(OrderRowSupplierDriverInfo.Property.document_id,
                            doc.stream()
                                    .map(XpresSalesDocument::getSaleDocId)
                                    .distinct()
                                    .sorted(Comparator.naturalOrder())
                                    .collect(Collectors.joining(",")));
                }
            });

            obs.logHistorySupplier(HistoryRecord.Action.READ_STATUS, saleDocumentId);
        }
    }

    /**
     * Requests tracking for each stored sales document id and copies the courier, tracking code
     * and link onto the order rows linked to that document.
     */
    private void retrieveTrackingDocument(OrderBundleSupplier obs) {
        OrderHeadSupplierDriverInfo driverInfo = obs.getOrderDriverInfo();
        String saleDocumentId = driverInfo.getPropertyAsString(OrderHeadSupplierDriverInfo.Property.document_id);
        if (StringUtils.isBlank(saleDocumentId)) {
            return;
        }

        RequestParameters params = buildRequestParameters();
        // The joined ids are split back into separate references, e.g. "A2,B7" becomes ["A2",
        // "B7"].
        params.setOrderRefs(Arrays.asList(saleDocumentId.split(",")));

        var response = ftpServer.getTrackingDocument(params);
        var result = response.getObj();

        if (GetOrderResult.STATUS.OK.equals(result.getStatus())) {
            List<XpresTrackingDocument> docs = result.getTracking();
            // For every tracking manage assigned order rows
            docs.forEach(d -> {
                List<Order_row_supplier> listOrs = obs.getOrder_rows_supplier().stream().filter(o -> {
                    OrderRowSupplierDriverInfo diOrs = obs.getOrderRowSupplierDriverInfo(o);
                    // Matching compares whole ids from the row's comma-joined ids. Rows without a
                    // row document_id never match.
                    return holdsDocumentId(diOrs.getPropertyAsString(OrderRowSupplierDriverInfo.Property.document_id), d.getSaleDocId());
                }).collect(Collectors.toList());

                // The external link is preferred, and the supplier's own tracking link is used
                // only when the external one is blank.
                String carrierTrackingLink = StringUtils.isBlank(d.getExternalLink()) ? d.getTrackingLink() : d.getExternalLink();
                String tracking = d.getTrackingCode();
                String courier = d.getCourierCode();
                listOrs.forEach(ors -> {
                    // The reference map leads from each supplier row to its order row, which holds
                    // the courier fields.
                    Order_row or = obs.getOrder_row_reference_map().get(ors);
                    or.setCourier_code(courier);
                    or.setTracking(tracking);
                    or.courierInfoAsPOJO(true).setTrackingUrl(carrierTrackingLink);
                });
            });

            // Update supplier order with tracking from first row
            var or = obs.getOrder_rows().get(0);
            // The head takes its courier, tracking and shipping date from the first order row
            // only, including rows that got no tracking document.
            obs.getOrder_head().setCourier_code(or.getCourier_code());
            obs.getOrder_head().setTracking(or.getTracking());
            if (or.courierInfoAsPOJO() != null) {
                obs.getOrder_head().putCourierInfoField(Order_head.CourierInfoField.TRACKING_URL, or.courierInfoAsPOJO().getTrackingUrl());
            }
            obs.getOrder_head().setDate_shipping(or.getDate_shipping());
            obs.getOrder_head_supplier().setDate_shipped(or.getDate_shipping());
            driverInfo.setCourierCode(or.getCourier_code());
            driverInfo.setTrackingCode(or.getTracking());

            // Mark the supplier order as shipped once a tracking url is known
            if (StringUtils.isNotBlank(obs.getOrder_head().extractCourierInfoField(Order_head.CourierInfoField.TRACKING_URL))) {
                // Shipped clears the pending flag, ends polling and counts every ordered quantity
                // as confirmed; date_shipped is then set to now, replacing the row date copied
                // above.
                obs.getOrder_head_supplier().setStatus("shipped");
                obs.getOrder_head_supplier().setDate_shipped(new Date());
                obs.getOrder_head_supplier().setPending(0);
                for (Order_row_supplier ors : obs.getOrder_rows_supplier()) {
                    ors.setQuantity_confirmed(ors.getQuantity());
                }

                // Files on the server are removed only once the order has shipped.
                cleanFTPOldData(obs);
            }

            // History gets the document ids followed by the head tracking code, e.g. "A2,B7,TRK1".
            obs.logHistorySupplier(HistoryRecord.Action.READ_STATUS, saleDocumentId + "," + obs.getOrder_head().getTracking());
        }
    }

    /**
     * Failures here are only logged to history: no message is set and the status is untouched, so
     * a missing registration never blocks shipment.
     */
    private void retrieveRegistrationDocument(OrderBundleSupplier obs) {
        try {
            OrderHeadSupplierDriverInfo driverInfo = obs.getOrderDriverInfo();
            String saleDocumentId = driverInfo.getPropertyAsString(OrderHeadSupplierDriverInfo.Property.document_id);
            if (StringUtils.isBlank(saleDocumentId)) {
                return;
            }

            RequestParameters params = buildRequestParameters();
            params.setOrderRefs(Arrays.asList(saleDocumentId.split(",")));

            var response = ftpServer.getRegistrationDocument(params);
            var result = response.getObj();

            if (GetOrderResult.STATUS.OK.equals(result.getStatus())) {
                List<XpresRegistrationDocument> docs = result.getRegistration();

                // Every supplier row's refNumbers is overwritten on each successful call, with an
                // empty list when no document matches that row.
                obs.getOrder_rows_supplier().forEach(o -> {
                    OrderRowSupplierDriverInfo diOrs = obs.getOrderRowSupplierDriverInfo(o);
                    List<String> regNumbers = docs.stream()
                            .filter(d -> holdsDocumentId(diOrs.getPropertyAsString(OrderRowSupplierDriverInfo.Property.document_id), d.getSaleDocId()))
                            .map(XpresRegistrationDocument::getRegistrationNumber)
                            .collect(Collectors.toList());
                    diOrs.setProperty(OrderRowSupplierDriverInfo.Property.refNumbers, mapper.valueToTree(regNumbers));
                });
            }
        } catch (Exception ex) {
            obs.logHistorySupplier(HistoryRecord.Action.ERROR, "Failed retrieving registration docs: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Matches whole ids in a comma-joined list: "A2,B7" holds "B7" but not "B", and a null list
     * holds nothing.
     */
    private static boolean holdsDocumentId(String rowDocIds, String docId) {
        return rowDocIds != null && Arrays.asList(rowDocIds.split(",")).contains(docId);
    }

    /**
     * Removes confirmation files using the same date and counter that identified the upload. A
     * failure records an error message, but the order stays shipped.
     */
    private void cleanFTPOldData(OrderBundleSupplier obs) {
        try {
            RequestParameters params = buildRequestParameters();
            OrderHeadSupplierDriverInfo driver_info = obs.getOrderDriverInfo();
            params.setCurrentDate(driver_info.getPropertyAsString(OrderHeadSupplierDriverInfo.Property.data));
            params.setDailyCounter(driver_info.getPropertyAsString(OrderHeadSupplierDriverInfo.Property.rifNumero));

            ftpServer.removeConfirmationFiles(params);
        } catch (Exception ex) {
            obs.setOrderHeadSupplierMessage("error", "SUPPLIER_APP_ERROR", "Error on removing order old data: " + (ex instanceof BaseException ? ((BaseException) ex).getOriginalMessage() : ex.getMessage()));
        }
    }

    // Additional validations
    private boolean validateOrderToSend(OrderBundleSupplier obs, XpresOrder xo) throws Exception {
        // Row and address problems are collected first, so a single message lists them all instead
        // of stopping at the first.
        List<String> errors = new ArrayList<>();

        // Validate all order lines
        xo.getBody().getLines().forEach(item -> {
            List<String> rowErrors = new ArrayList<>();
            // check fields
            String value = item.getItem();
            if (StringUtils.isBlank(value)) {
                rowErrors.add("sku must be not blank");
            }
            int ivalue = item.getQty();
            if (ivalue <= 0) {
                rowErrors.add("quantity must be greater than 0");
            }

            // Append order row errors
            if (CollectionUtils.isNotEmpty(rowErrors)) {
                // For example, a line with a blank sku and quantity 0 adds "Product malformed: sku
                // must be not blank,quantity must be greater than 0".
                errors.add("Product malformed: " + Joiner.on(",").join(rowErrors));
            }
        });

        // Check shipping address
        List<String> addrErrors = new ArrayList<>();
        // Blankness is checked first, and length only when maxLength is not null, e.g. country
        // "ITA" gives "country must be maximum 2 characters".
        ValueStringChecker valueStringChecker = (value, maxLength, fieldName) -> {
            if (StringUtils.isBlank(value)) {
                addrErrors.add("%s must be not blank".formatted(fieldName));
            } else if (maxLength != null && value.length() > maxLength) {
                addrErrors.add("%s must be maximum %d characters".formatted(fieldName, maxLength));
            }
        };
        valueStringChecker.check(xo.getHead().getDeliverTo().getName(), null, "name");
        valueStringChecker.check(xo.getHead().getDeliverTo().getAddress(), null, "address");
        // The county field is reported under the label "province".
        valueStringChecker.check(xo.getHead().getDeliverTo().getCounty(), null, "province");
        valueStringChecker.check(xo.getHead().getDeliverTo().getCity(), null, "city");
        valueStringChecker.check(xo.getHead().getDeliverTo().getZip(), null, "zipcode");
        valueStringChecker.check(xo.getHead().getDeliverTo().getISOCountryCode(), 2, "country");

        if (CollectionUtils.isNotEmpty(addrErrors)) {
            // Append shipping address errors
            errors.add("Shipping address malformed: " + Joiner.on(",").join(addrErrors));
        }

        if (CollectionUtils.isNotEmpty(errors)) {
            // The message is appended, so earlier messages on the head are kept, and the order is
            // switched off so it is not sent.
            obs.appendOrderHeadSupplierMessage("error", "SUPPLIER_APP_ERROR", Joiner.on(",").join(errors));
            obs.switchOffOrder();
            return false;
        }

        return true;
    }

    /**
     * Picks the sku in this order: the product info's sku without prefix, then its sku, then the
     * row sku with the catalog id's length plus two characters dropped when hasCatalogPrefix
     * accepts it, and otherwise the row sku unchanged. A null row gives an empty string.
     */
    protected String getProductSku(Order_row or) {
        if (or != null) {
            OrderRowProduct orp = new OrderRowProduct(or.getProduct_info());
            if (StringUtils.isNotBlank(orp.getSku_noprefix())) {
                return orp.getSku_noprefix();
            } else if (StringUtils.isNotBlank(orp.getSku())) {
                return orp.getSku();
            } else if (orp.getCatalog_id() != null && hasCatalogPrefix(or.getSku(), orp.getCatalog_id().toString())) {
                var skuNoPrefix = or.getSku().substring(orp.getCatalog_id().toString().length() + 2);
                return skuNoPrefix;
            }
            return or.getSku();
        }

        return "";
    }

    /**
     * Lets validateOrderToSend check each address field with one lambda, where a null maxLength
     * means no length limit.
     */
    @FunctionalInterface
    interface ValueStringChecker {
        void check(String value, Integer maxLength, String fieldName);
    }
}
