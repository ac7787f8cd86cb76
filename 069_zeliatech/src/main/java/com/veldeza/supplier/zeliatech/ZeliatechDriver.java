/*
 * Sends orders to the Zeliatech supplier API and tracks them until they are final. setSystemBundle
 * picks the EWS or EWC server, resolves the default shipper and seeds the server's token cache
 * from stored settings; finalize later writes refreshed tokens back, so it belongs after the last
 * remote call. processOrders is the entry point: it sends new orders in groups through sendOrders,
 * which builds each payload with buildOrder and checks it with validateOrderToSend, and it polls
 * already-submitted orders through retrieveOrderStatus and updateOrderStatus. Results land on the
 * order bundles as statuses, supplier codes, messages, tracking data and JSON snapshots in the
 * driver info.
 */
package com.veldeza.supplier.zeliatech;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.veldeza.common.dto.ContactInfoDto;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.db.company.Company_supplier;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_head_supplier;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.company.Order_row_supplier;
import com.veldeza.common.model.json.CompanySupplierExtraInfo;
import com.veldeza.common.model.json.HistoryRecord;
import com.veldeza.common.model.json.OrderHeadSupplierDriverInfo;
import com.veldeza.common.model.json.OrderRowProduct;
import com.veldeza.common.model.json.SettingAccessToken;
import com.veldeza.common.model.json.SupplierShipper;
import com.veldeza.common.rest.exceptions.ThrottlingException;

import com.veldeza.supplier.OrderBundleSupplier;
import com.veldeza.supplier.OrdersBundleSupplier;
import com.veldeza.supplier.SupplierDriver;
import com.veldeza.supplier.SupplierException;
import com.veldeza.supplier.SupplierOrderReferenceTypeEnum;
import com.veldeza.supplier.SystemBundleSupplier;
import com.veldeza.supplier.zeliatech.enums.OrderStatusEnum;
import com.veldeza.supplier.zeliatech.enums.ShippingStatusCodeEnum;
import com.veldeza.supplier.zeliatech.enums.TokenTypeEnum;
import com.veldeza.supplier.zeliatech.enums.ZeliatechISTypeEnum;
import com.veldeza.supplier.zeliatech.rest.APIServer;
import com.veldeza.supplier.zeliatech.rest.AuthToken;
import com.veldeza.supplier.zeliatech.rest.GetDeliveryNoteResponse;
import com.veldeza.supplier.zeliatech.rest.GetFreightForwadersResponse;
import com.veldeza.supplier.zeliatech.rest.GetOrderResponse;
import com.veldeza.supplier.zeliatech.rest.IAPIServer;
import com.veldeza.supplier.zeliatech.rest.RequestParameters;
import com.veldeza.supplier.zeliatech.rest.SubmitOrderResponse;
import com.veldeza.supplier.zeliatech.rest.ZeliatechAddress;
import com.veldeza.supplier.zeliatech.rest.ZeliatechOrder;
import com.veldeza.supplier.zeliatech.rest.ZeliatechOrderLine;
import com.veldeza.supplier.zeliatech.rest.ZeliatechOrderLineStatus;
import com.veldeza.supplier.zeliatech.rest.ZeliatechShippingInfo;
import com.veldeza.supplier.zeliatech.rest.ewc.EWCServer;
import com.veldeza.supplier.zeliatech.rest.ews.EWSServer;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance keeps its server, integration type and shipper code across calls, so the fields set
 * by setSystemBundle are shared by every order handled in a processOrders run.
 */
public class ZeliatechDriver extends SupplierDriver {

    private static final Logger logger = LoggerFactory.getLogger(ZeliatechDriver.class);
    /**
     * Chosen in setSystemBundle from the API context; it decides which server class is built and
     * whether the application token is loaded and saved as well as the dealer token.
     */
    private ZeliatechISTypeEnum integrationServiceType;
    /**
     * Holds the token cache that setSystemBundle fills and finalize reads back, so both must act
     * on the same server instance.
     */
    private IAPIServer apiServer;

    /**
     * Turns request and response objects into JsonNode snapshots that are stored in the order's
     * driver info.
     */
    private ObjectMapper om = new ObjectMapper();
    /**
     * Group size for processOrders: once this many new orders are queued they are sent before more
     * are collected.
     */
    private static final int MAX_ORDERS_PER_REQUEST = 10;

    /**
     * Stays null unless custom shippers are enabled; when set, buildOrder asks for freight
     * forwarding with this shipper.
     */
    private String defaultShipperCode;


    /**
     * Starts with an EWS server but no system bundle, so methods that read the bundle need
     * setSystemBundle to be called first.
     */
    public ZeliatechDriver() {
        // default
        apiServer = new EWSServer();
    }

    /**
     * The cast only succeeds when the current server is a subclass of APIServer.
     */
    public APIServer getApiServer() {
        return (APIServer) apiServer;
    }

    /**
     * Assigns the bundle directly instead of through setSystemBundle, so the integration type
     * stays null, no default shipper is resolved and no cached tokens are loaded.
     */
    public ZeliatechDriver(String wsUri, SystemBundleSupplier systemBundle) {
        apiServer = new EWSServer(wsUri);
        this.systemBundle = systemBundle;
    }

    /**
     * Runs the full setup of setSystemBundle after the base class has stored the bundle.
     */
    public ZeliatechDriver(SystemBundleSupplier systemBundle) throws Exception {
        super(systemBundle);
        setSystemBundle(systemBundle);
    }

    /**
     * Replaces the server on every call, so tokens cached on a previous server are lost and
     * reloaded only from the stored settings below.
     */
    public void setSystemBundle(SystemBundleSupplier systemBundle) {

        this.systemBundle = systemBundle;

        // Any failure here, a null context or a name that is not a constant, falls back to the EWS
        // type.
        try {
            integrationServiceType = ZeliatechISTypeEnum.valueOf(systemBundle.getDefinitionData().getApi().getContext());
        } catch (Exception ex) {
            integrationServiceType = ZeliatechISTypeEnum.ews;
        }

        if (ZeliatechISTypeEnum.ewc.equals(integrationServiceType)) {
            // debug mode depends on the customer code
            Boolean isDebug = Strings.nullToEmpty(systemBundle.getDefinitionData().getApi().getCustomerCode()).compareTo("948535") == 0;
            apiServer = new EWCServer(isDebug);
        }
        else {
            apiServer = new EWSServer();
        }


        // retrieve custom shipper (if enabled)
        if (systemBundle.getSupplierOptions() != null && Boolean.TRUE.equals(systemBundle.getSupplierOptions().getUseCustomShippers())) {
            // An explicit default shipper ID in the options wins; the shipper list is consulted
            // only when that ID is blank.
            defaultShipperCode = systemBundle.getSupplierOptions().getDefaultShipperId();
            if (org.apache.commons.lang3.StringUtils.isBlank(defaultShipperCode) && CollectionUtils.isNotEmpty(systemBundle.getCompanySupplierExtraInfo().getShippers())) {
                // Takes the first shipper flagged as default; shippers whose flag is null or false
                // are skipped.
                SupplierShipper shipper = systemBundle.getCompanySupplierExtraInfo().getShippers().stream().filter(s -> Boolean.TRUE.equals(s.getIsDefault())).findFirst().orElse(null);
                if (shipper != null) {
                    defaultShipperCode = shipper.getCode();
                }
            }

            // Custom shippers without a resolvable shipper stop the setup with an exception, so
            // the driver is never used in that state.
            if (org.apache.commons.lang3.StringUtils.isBlank(defaultShipperCode)) {
                throw new RuntimeException("Custom shippers requested but none selected");
            }
        }

        // dealer token (if cached)
        if (systemBundle.getCompanySupplierExtraInfo() != null) {
            SettingAccessToken settingAccessToken = systemBundle.getCompanySupplierExtraInfo().getAccessToken();

            if (settingAccessToken != null) {
                // The token is cached under the dealer type name, which is the key finalize reads
                // through peekCachedToken.
                String tokenKey = TokenTypeEnum.dealer.toString();
                AuthToken authToken = new AuthToken(settingAccessToken.getAccessToken(), settingAccessToken.getExpirationDate());
                // The cache entry expires at the stored expiration date, so an outdated stored
                // token is not reused once that date passes.
                apiServer.putCachedToken(tokenKey, authToken, authToken.expires());
            }
        }

        // application token (if cached)
        if (ZeliatechISTypeEnum.ewc.equals(integrationServiceType)) {
            // The application token is kept in the supplier setting rather than the company extra
            // info, and is loaded only for the EWC type.
            SettingAccessToken settingAccessToken = systemBundle.getSupplierSetting().getAccessToken();
            if (settingAccessToken != null) {
                String tokenKey = TokenTypeEnum.application.toString();
                AuthToken authToken = new AuthToken(settingAccessToken.getAccessToken(), settingAccessToken.getExpirationDate());
                apiServer.putCachedToken(tokenKey, authToken, authToken.expires());
            }
        }
    }

    /**
     * Returns true only when the company's supplier options enable custom shippers; a null company
     * gives false.
     */
    public static boolean needApiManagement(Company_supplier companySupplier) {
        boolean ret = false;
        if (companySupplier != null) {
            CompanySupplierExtraInfo extraInfo = companySupplier.extraInfoAsPOJO();
            return Boolean.TRUE.equals(extraInfo.getSupplierOptions().getUseCustomShippers());
        }
        return ret;
    }

    public static Boolean isAutomaticOrdersSupported() throws Exception {
        return true;
    }

    /**
     * Builds a new object on each call because callers set a per-request value such as an order
     * code or document ID, which must not carry over to the next request.
     */
    private RequestParameters buildRequestParameters() {
        RequestParameters request = new RequestParameters();
        request.setCredentialApiUsername(this.systemBundle.getExchangeFile().getRemote().getUsername());
        request.setCredentialApiPassword(this.systemBundle.getExchangeFile().getRemote().getPassword());
        request.setStoreId(this.systemBundle.getDefinitionData().getApi().getExtraInfo());
        request.setCustomerCode(this.systemBundle.getDefinitionData().getApi().getCustomerCode());
        return request;
    }

    /**
     * Order of work: check IDs, build orders, send or poll each bundle, send the last partial
     * group, then apply the fatal, timeout and shipped rules to every bundle.
     */
    public void processOrders(OrdersBundleSupplier orders) {

        // Every head must already have a database ID before anything is sent.
        for (OrderBundleSupplier ob : orders.getOrderBundles()) {
            if (ob.getOrder_head_supplier().getId() == null || ob.getOrder_head_supplier().getId() == 0)
                throw new RuntimeException("order_head_supplier.id is missing, ensure record are saved with its own id before passing them to driver");
        }

        this.buildOrders(orders);

        List<OrderBundleSupplier> ordersToSend = new ArrayList<>();

        for (OrderBundleSupplier ob : orders.getOrderBundles()) {


            // Bundles already carrying an error or fatal message are switched off and neither sent
            // nor polled in this run.
            if (ob.getOrder_head_supplier().getMessage_class().equals("error") || ob.getOrder_head_supplier().getMessage_class().equals("fatal")) {
                ob.switchOffOrder();
                continue;
            }

            // already has a supplier code but still marked as not sent
            if (!ob.getOrder_head_supplier().getCode().isEmpty() && (ob.getOrder_head_supplier().getStatus().equals("none") || ob.getOrder_head_supplier().getStatus().equals("standby"))) {
                ob.getOrder_head_supplier().setStatus("pending");
                ob.getOrder_head_supplier().setPending(1);
                ob.getOrder_head_supplier().setDate_pending(new Date());
            }

            // Statuses outside the listed ones only get pending cleared, so they are no longer
            // picked up.
            switch (ob.getOrder_head_supplier().getStatus()) {
                case "none":
                case "standby":
                    if (org.apache.commons.lang3.StringUtils.isBlank(ob.getOrder_head_supplier().getCode())) {
                        ordersToSend.add(ob);
                        // With the limit of 10, the 10th queued order triggers a send of the group
                        // and the queue starts empty again; orders still queued go out after the
                        // loop.
                        if (ordersToSend.size() >= MAX_ORDERS_PER_REQUEST) {
                            this.sendOrders(ordersToSend);
                            ordersToSend.clear();
                        }
                    } else {
                        ob.setOrderHeadSupplierMessage("fatal", "SUPPLIER_APP_ERROR", "The supplier order has been already created!");
                        ob.switchOffOrder();
                    }
                    break;
                case "pending":
                case "accepted":
                case "shipped":
                    this.retrieveOrderStatus(ob);
                    break;
                default:
                    ob.getOrder_head_supplier().setPending(0);

            }
        }

        // Sends the last group that never reached the limit, e.g. the last 3 of 23 new orders.
        if (!ordersToSend.isEmpty()) {
            this.sendOrders(ordersToSend);
        }

        // This pass runs after all sends and polls, so it also sees messages and statuses set by
        // them.
        for (OrderBundleSupplier ob : orders.getOrderBundles()) {

            if (ob.getOrder_head_supplier().getMessage_class().equals("fatal")) {
                ob.getOrder_head_supplier().setPending(0);
            }

            // A pending order that has timed out gets a fatal message and is switched off.
            if (isOrderSupplierPendingTimeout(ob)) {
                ob.setOrderHeadSupplierMessage("fatal", "SUPPLIER_APP_ERROR", "The order request status gone timeout");
                ob.switchOffOrder();
            }

            // Keeps the previous head status before marking the customer order as sent once the
            // supplier reports it shipped.
            if (ob.getOrder_head_supplier().getStatus().equals("shipped")) {
                ob.getOrder_head().setStatus_old(ob.getOrder_head().getStatus());
                ob.getOrder_head().setStatus("sent");
            }
        }
    }

    /**
     * Maps one bundle to the supplier payload: customer reference, delivery address, one line per
     * order row, and the optional shipper and lock flags.
     */
    protected ZeliatechOrder buildOrder(OrderBundleSupplier obs) throws Exception {

        ZeliatechOrder order = new ZeliatechOrder();
        Order_head oh = obs.getOrder_head();

        // Defaults to the order ID; a reference setting that is not a constant name is only logged
        // and the default stays.
        SupplierOrderReferenceTypeEnum ref = SupplierOrderReferenceTypeEnum.order_id;
        if (this.systemBundle.getDefinitionData().getExtraInfo() != null) {
            try {
                ref = SupplierOrderReferenceTypeEnum.valueOf(this.systemBundle.getDefinitionData().getExtraInfo().getReference());
            } catch (Exception ex) {
                logger.warn("SupplierOrderReferenceTypeEnum {} not found", systemBundle.getDefinitionData().getExtraInfo().getReference());
            }
        }
        // Any reference type other than order_id sends the head code instead of the head ID.
        order.setCustomerOrderId(SupplierOrderReferenceTypeEnum.order_id.equals(ref) ? oh.getId().toString() : oh.getCode());
        ZeliatechAddress shippingAddr = new ZeliatechAddress();
        ContactInfoDto contact = ContactInfoDto.from(oh);
        // When reference_2 is set it becomes the first name line and the contact name moves to the
        // second, without splitting.
        if (StringUtils.isNotBlank(oh.getReference_2())) {
            shippingAddr.setName(oh.getReference_2());
            shippingAddr.setName2(contact.getName());
        } else {
            String[] names = this.splitName(contact.getName());
            shippingAddr.setName(names[0]);
            shippingAddr.setName2(names[1]);
        }
        // Joins the two address lines with a comma, e.g. "Main St 1" and "Flat 2" give "Main St 1,
        // Flat 2"; a blank second line adds nothing.
        shippingAddr.setStreet(contact.getAddress1() + (StringUtils.isBlank(contact.getAddress2()) ? "" : ", " + contact.getAddress2()));
        shippingAddr.setZipCode(contact.getZip());
        shippingAddr.setCity(contact.getCity());
        shippingAddr.setCountry(this.getCountryISO2(contact.getCountry()));
        shippingAddr.setProvince(getProvinceAbbr(contact.getProvince()));
        // Falls back to the mobile number when the phone is blank.
        shippingAddr.setPhoneNumber(StringUtils.isBlank(contact.getPhone()) ? contact.getMobile() : contact.getPhone());
        shippingAddr.setEmail(contact.getEmail());
        order.setDeliverTo(shippingAddr);

        List<ZeliatechOrderLine> items = new ArrayList<>();

        for (Order_row or : obs.getOrder_rows()) {
            ZeliatechOrderLine item = new ZeliatechOrderLine();
            item.setQuantity(or.getQuantity());
            item.setCustomerLineId(or.getId().toString());
            item.setProductGroup(1);
            // Each row must have a supplier row with a matching row ID, otherwise building stops
            // with a SupplierException and the order fails in sendOrders.
            Order_row_supplier ors = obs.getOrder_rows_supplier().stream().filter(o -> o.getOrder_row().equals(or.getId())).findFirst().orElseThrow(() -> new SupplierException("SUPPLIER_APP_ERROR", this.getClass().getSimpleName() + ".orderToJson", "Order_rows_supplier not found for Order_row " + or.getId()));

            // product code must match the supplier side sku
            OrderRowProduct orp = new OrderRowProduct(or.getProduct_info());
            // Rows with neither a parent SKU nor a variation SKU use the supplier row SKU as it
            // stands.
            if (!StringUtils.isNotEmpty(or.getSku_parent()) && !StringUtils.isNotEmpty(orp.getSku_variation())) {
                item.setProductCode(ors.getSku());
            } else {
                // Otherwise the code is prefix, underscore, SKU: prefix "AB" and SKU "123" give
                // "AB_123".
                String skuPrefix = orp.getSupplier_sku_prefix() + "_";
                item.setProductCode(skuPrefix + orp.getSku());
            }

            items.add(item);
        }

        order.setOrderLines(items);

        // check for defaultShipperCode
        if (org.apache.commons.lang3.StringUtils.isNotBlank(defaultShipperCode)) {
            // Freight forwarding is requested only when setSystemBundle resolved a default
            // shipper.
            order.setFreightForwarding(true);
            order.setFreightForwardingShipperCode(defaultShipperCode);
        }

        // A non-zero reservation asks the supplier to lock the order on creation; null or zero
        // leaves the flag unset.
        if ((obs.getOrder_head().getReservation() != null && obs.getOrder_head().getReservation() != 0)) {
            order.setLockedOnCreation(true);
        }

        return order;
    }

    /**
     * Orders are submitted one by one; a failure marks only that bundle and the loop goes on with
     * the next.
     */
    private void sendOrders(List<OrderBundleSupplier> orders) {
        for (OrderBundleSupplier obs : orders) {

            try {

                OrderHeadSupplierDriverInfo driver_info = obs.getOrderDriverInfo();

                ZeliatechOrder order = buildOrder(obs);
                // The built payload is stored before validation, so even an order rejected by
                // validation keeps a copy of what would have been sent.
                driver_info.setProperty(OrderHeadSupplierDriverInfo.Property.order_sent, om.convertValue(order, JsonNode.class));

                // When validation fails it has already written the error and switched the order
                // off, so nothing more is done here.
                if (validateOrderToSend(obs, order)) {
                    RequestParameters params = buildRequestParameters();
                    SubmitOrderResponse response = apiServer.submitOrder(params, order);
                    driver_info.setProperty(OrderHeadSupplierDriverInfo.Property.order_response, om.convertValue(response, JsonNode.class));

                    updateOrderSent(obs, response);
                    obs.logHistorySupplier(HistoryRecord.Action.SENT);
                }
            } catch (ThrottlingException tex) {
                // Throttling is handled apart from other failures; those get an error message with
                // the stack trace and switch the order off.
                handleThrottlingException(obs);
            } catch (Exception ex) {
                obs.setOrderHeadSupplierMessage("error", "SUPPLIER_APP_ERROR", "Error on sending order " + obs.getOrder_head_supplier().getId() + ": " + (ex instanceof BaseException ? ((BaseException) ex).getOriginalMessage() : ex.getMessage()) + "\n\n" + Throwables.getStackTraceAsString(ex));
                obs.switchOffOrder();
            }
        }
    }

    /**
     * Marks the order pending with the code returned by the supplier and copies that code onto
     * every row.
     */
    public void updateOrderSent(OrderBundleSupplier obs, SubmitOrderResponse response) {


        obs.getOrder_head_supplier().setModified(new Date());
        obs.getOrder_head_supplier().setStatus("pending");

        String order_supplier_code = response.getZeliatechOrderId();
        // A head that already had a code means the order was submitted again; a DUPLICATION entry
        // is logged, naming the old code only when it differs, ignoring case.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(obs.getOrder_head_supplier().getCode())) {
            String comment = "";
            if (obs.getOrder_head_supplier().getCode().compareToIgnoreCase(order_supplier_code) != 0) {
                comment = "previous code " + obs.getOrder_head_supplier().getCode();
            }
            obs.logHistorySupplier(HistoryRecord.Action.DUPLICATION, comment);
        }

        obs.getOrder_head_supplier().setCode(order_supplier_code);
        obs.getOrder_rows().forEach(or -> or.setOrder_supplier_code(order_supplier_code));
        obs.getOrder_head_supplier().setPending(1);
        obs.getOrder_head_supplier().setDate_pending(new Date());

    }

    /**
     * Replaces the stored shipper list with the supplier's list; an empty or missing result leaves
     * the stored list untouched.
     */
    public void retrieveShippers() throws Exception {
        try {
            RequestParameters params = buildRequestParameters();
            GetFreightForwadersResponse response = apiServer.getFreightForwaders(params);

            List<SupplierShipper> ret = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(response.getResult())) {
                response.getResult().forEach(es -> {
                    ret.add(new SupplierShipper(es.getShipperCode(), es.getShipperDescription(), es.getIsDefault()));
                });
                this.systemBundle.updateCompanySupplierExtraInfo(ret);
            }
        } catch (ThrottlingException te) {
            throw new SupplierException("SUPPLIER_APP_ERROR", "retrieveShippers", "Throttling error: try later", te);
        } catch (Exception ex) {
            throw new SupplierException("SUPPLIER_APP_ERROR", "retrieveShippers", "Unable to complete operation", ex);
        }
    }

    /**
     * Polls one order by its supplier code and stores the raw response before applying it.
     */
    public void retrieveOrderStatus(OrderBundleSupplier obs) {
        try {
            OrderHeadSupplierDriverInfo driver_info = obs.getOrderDriverInfo();

            RequestParameters params = buildRequestParameters();
            params.setsValue(obs.getOrder_head_supplier().getCode());
            GetOrderResponse response = apiServer.getOrder(params);
            driver_info.setProperty(OrderHeadSupplierDriverInfo.Property.order_status_response, om.convertValue(response, JsonNode.class));

            updateOrderStatus(obs, response);
            // The history entry reads the last status set by updateOrderStatus, so on a code
            // mismatch it still shows the previous status.
            obs.logHistorySupplier(HistoryRecord.Action.READ_STATUS, driver_info.getPropertyAsString(OrderHeadSupplierDriverInfo.Property.lastStatusReceived));
        } catch (ThrottlingException t) {
            handleThrottlingException(obs);
        } catch (Exception ex) {
            obs.setOrderHeadSupplierMessage("error", "SUPPLIER_APP_ERROR", "Error on retrieving order " + obs.getOrder_head_supplier().getId() + ": " + (ex instanceof BaseException ? ((BaseException) ex).getOriginalMessage() : ex.getMessage()) + Throwables.getStackTraceAsString(ex));
        }
    }


    /**
     * Checks that the response is for this order, then for final statuses pulls shipping data from
     * delivery notes, updates the status and pending flag, confirms quantities and flags late
     * tracking and updatable reservations.
     */
    public void updateOrderStatus(OrderBundleSupplier obs, GetOrderResponse response) {

        Order_head_supplier ohs = obs.getOrder_head_supplier();

        String orderId = response.getGetOrderInfo().getZeliatechOrderId();

        // check
        boolean hasError = false;
        // A mismatch is retried with the order type put in front of the ID: type "W" and ID "123"
        // match a stored code "W123".
        if (!orderId.equals(ohs.getCode())) {
            hasError = true;
            if (org.apache.commons.lang3.StringUtils.isNotBlank(response.getGetOrderInfo().getOrderType())) {
                orderId = response.getGetOrderInfo().getOrderType() + response.getGetOrderInfo().getZeliatechOrderId();
                hasError = !orderId.equals(ohs.getCode());
            }
        }

        // On a mismatch the message is added and nothing on the order changes.
        if (hasError) {
            obs.appendOrderHeadSupplierMessage("error", "SUPPLIER_APP_ERROR", "for order_head_supplier " + ohs.getId() + " and code " + ohs.getCode() + " returned response for " + orderId);
            return;
        }

        OrderHeadSupplierDriverInfo driverInfo = obs.getOrderDriverInfo();

        OrderStatusEnum status = response.getGetOrderInfo().getOrderStatus();
        // Shipping data and the pending flag are touched only for final statuses; other statuses
        // leave pending as it was.
        if (status.is_final()) {

            if (CollectionUtils.isNotEmpty(response.getGetOrderInfo().getOrderLines())) {

                // <documentId,customerLineIds>
                Map<String, List<String>> docsToDownload = new HashMap<>();
                for (ZeliatechOrderLineStatus ol : response.getGetOrderInfo().getOrderLines()) {
                    if (CollectionUtils.isNotEmpty(ol.getDeliveryNotes())) {
                        ol.getDeliveryNotes().forEach(dn -> {
                            if (!docsToDownload.containsKey(dn.getDocumentId())) {
                                docsToDownload.put(dn.getDocumentId(), new ArrayList<>());
                            }
                            docsToDownload.get(dn.getDocumentId()).add(ol.getCustomerLineId());
                        });
                    }
                }

                if (MapUtils.isNotEmpty(docsToDownload)) {


                    Map<String, JsonNode> mapDeliveryNotes = new HashMap<>();

                    // retrieve delivery note info
                    for (String documentId : docsToDownload.keySet()) {
                        // A failed note adds a warning and the loop continues, so other notes
                        // still update their rows.
                        try {
                            RequestParameters params = buildRequestParameters();
                            params.setsValue(documentId);
                            GetDeliveryNoteResponse resDeliveryNote = apiServer.getDeliveryNote(params);

                            // save a copy of the response
                            mapDeliveryNotes.put(documentId, om.convertValue(resDeliveryNote, JsonNode.class));

                            ZeliatechShippingInfo shippingInfo = resDeliveryNote.getDeliveryNote().getShippingInfo();
                            for (String _customerLineId : docsToDownload.get(documentId)) {
                                // Row IDs are trimmed before matching; an unknown row ID fails the
                                // whole note and is reported as the warning below.
                                String customerLineId = _customerLineId.trim();
                                final Order_row or = obs.getOrder_rows().stream().filter(o1 -> o1.getId().toString().equals(customerLineId)).findFirst().orElseThrow(() -> new SupplierException("SUPPLIER_APP_ERROR", "updateOrderStatus", "Order_rows not found " + customerLineId));
                                // Prefers the courier's code and falls back to the shipper code
                                // when no courier object is given.
                                if (shippingInfo.getCourier() != null) {
                                    or.setCourier_code(shippingInfo.getCourier().getSrCode());
                                } else {
                                    or.setCourier_code(shippingInfo.getShipperCode());
                                }
                                // The waybill is used as tracking when present, otherwise the
                                // tracking number.
                                if (org.apache.commons.lang3.StringUtils.isNotBlank(shippingInfo.getWayBill())) {
                                    or.setTracking(shippingInfo.getWayBill());
                                } else {
                                    or.setTracking(shippingInfo.getTrackingNumber());
                                }
                                or.courierInfoAsPOJO(true).setTrackingUrl(shippingInfo.getCarrierTrackingLink());

                                // The row's shipping date is set only when the note's status is
                                // DELIVERED.
                                if (ShippingStatusCodeEnum.DELIVERED.equals(shippingInfo.getShippingStatusCode())) {
                                    or.setDate_shipping(shippingInfo.getShippingStatusDate());
                                }
                            }

                        } catch (Exception ex) {
                            obs.appendOrderHeadSupplierMessage("warning", "SUPPLIER_APP_ERROR", "Error retrieving shipping info for documentId=" + documentId + ": " + (ex instanceof BaseException ? ((BaseException) ex).getOriginalMessage() : ex.getMessage()) + "\n" + Throwables.getStackTraceAsString(ex));
                        }
                    }

                    // Stores the raw note responses of the notes that were fetched.
                    obs.setTracking(mapDeliveryNotes);

                    // The head takes courier, tracking, URL and shipping date from the first row
                    // only, even when rows came from different notes.
                    final Order_row or = obs.getOrder_rows().get(0);
                    obs.getOrder_head().setCourier_code(or.getCourier_code());
                    obs.getOrder_head().setTracking(or.getTracking());
                    if (or.courierInfoAsPOJO() != null) {
                        obs.getOrder_head().putCourierInfoField(Order_head.CourierInfoField.TRACKING_URL, or.courierInfoAsPOJO().getTrackingUrl());
                    }
                    obs.getOrder_head().setDate_shipping(or.getDate_shipping());
                    obs.getOrder_head_supplier().setDate_shipped(or.getDate_shipping());
                    driverInfo.setCourierCode(or.getCourier_code());
                    driverInfo.setTrackingCode(or.getTracking());

                } else {
                    obs.appendOrderHeadSupplierMessage("warning", "SUPPLIER_APP_ERROR", "No shipping info available");
                }
            }

            switch (status) {

                // A managed order keeps being polled until it has tracking or was created more
                // than 7 days ago.
                case MANAGED:
                    if (!Strings.isNullOrEmpty(obs.getOrder_head().getTracking())) {
                        obs.getOrder_head_supplier().setPending(0);
                    }
                    if (obs.getOrder_head_supplier().getCreated().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().isBefore(LocalDateTime.now().minusDays(7))) {
                        obs.getOrder_head_supplier().setPending(0);
                    }
                    break;

                // Any other final status stops polling at once.
                default:
                    obs.getOrder_head_supplier().setPending(0);
            }
        }

        // status
        driverInfo.setLastStatusReceived(status.toString());
        // The supplier status is mapped to the head status through the enum, which the next run of
        // processOrders switches on.
        obs.getOrder_head_supplier().setStatus(status.getOrder_head_supplier_status());

        // Accepted or shipped orders count every ordered quantity as confirmed.
        if (Sets.newHashSet("shipped", "accepted").contains(obs.getOrder_head_supplier().getStatus())) {
            // update quantity confirmed
            for (Order_row_supplier ors : obs.getOrder_rows_supplier()) {
                ors.setQuantity_confirmed(ors.getQuantity());
            }
        }

        obs.getOrder_head_supplier().setModified(new Date());

        // Warns when there is still no tracking code and the order was created more than 2 days
        // ago; the check runs on every poll, final or not.
        if (Strings.isNullOrEmpty(driverInfo.getTrackingCode()) && obs.getOrder_head_supplier().getCreated().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().isBefore(LocalDateTime.now().minusDays(2))) {
            obs.appendOrderHeadSupplierMessage("warning", "SUPPLIER_APP_ERROR", "Tracking non disponibile per questo ordine");
        }

        // A reserved order that the supplier still reports as updatable is flagged for a forced
        // update.
        if ((obs.getOrder_head().getReservation() != null && obs.getOrder_head().getReservation() != 0)
                && response.getGetOrderInfo().getIsUpdatable()) {

            obs.setForceOrderUpdate(true);
        }

    }

    /**
     * Collects every problem before deciding, so one message lists all bad lines and address
     * fields; on any problem the order is switched off and false is returned.
     */
    private boolean validateOrderToSend(OrderBundleSupplier obs, ZeliatechOrder eo) throws Exception {

        List<String> errors = new ArrayList<>();

        eo.getOrderLines().forEach(item -> {
            List<String> rowErrors = new ArrayList<>();
            String value1 = item.getProductCode();
            if (org.apache.commons.lang3.StringUtils.isBlank(value1)) {
                rowErrors.add("sku must be not blank");
            }

            int ivalue = item.getQuantity();
            // Zero or negative quantities are rejected.
            if (ivalue <= 0) {
                rowErrors.add("quantity must be greater than 0");
            }

            if (CollectionUtils.isNotEmpty(rowErrors)) {
                errors.add("Product " + item.getCustomerLineId() + " malformed: " + Joiner.on(",").join(rowErrors));
            }
        });

        // Shipping person
        ZeliatechAddress address = eo.getDeliverTo();
        List<String> addrErrors = new ArrayList<>();

        // name
        String value = address.getName() + address.getName2();
        if (org.apache.commons.lang3.StringUtils.isBlank(value) || value.length() > 55) {
            addrErrors.add("name must be not blank and maximum 55 characters");
        }

        value = address.getStreet();
        if (org.apache.commons.lang3.StringUtils.isBlank(value) || value.length() > 70) {
            addrErrors.add("address must be not blank and maximum 70 characters");
        }

        value = address.getPhoneNumber();
        if (org.apache.commons.lang3.StringUtils.isBlank(value) || value.length() > 20) {
            addrErrors.add("telephone must be not blank and maximum 20 characters");
        }

        value = address.getProvince();
        // Province must be 2 to 4 characters, e.g. a 2-letter abbreviation.
        if (org.apache.commons.lang3.StringUtils.isBlank(value) || value.length() < 2 || value.length() > 4) {
            addrErrors.add("province must be not blank and between 2 and 4 characters");
        }

        value = address.getCity();
        if (org.apache.commons.lang3.StringUtils.isBlank(value) || value.length() > 35) {
            addrErrors.add("city must be not blank and maximum 35 characters");
        }

        value = address.getZipCode();
        if (org.apache.commons.lang3.StringUtils.isBlank(value) || value.length() > 10) {
            addrErrors.add("zipcode must be not blank and maximum 10 characters");
        }

        value = address.getCountry();
        // Country must be exactly two characters, matching the ISO2 value set in buildOrder.
        if (org.apache.commons.lang3.StringUtils.isBlank(value) || value.length() != 2) {
            addrErrors.add("country must be 2 characters length");
        }

        if (CollectionUtils.isNotEmpty(addrErrors)) {
            errors.add("Shipping address malformed: " + Joiner.on(",").join(addrErrors));
        }

        if (CollectionUtils.isNotEmpty(errors)) {
            obs.appendOrderHeadSupplierMessage("error", "SUPPLIER_APP_ERROR", Joiner.on(",").join(errors));
            obs.switchOffOrder();
            return false;
        } else {
            return true;
        }

    }

    /**
     * Returns two name lines with the first at most 35 characters; names up to 35 characters come
     * back unchanged with an empty second line.
     */
    protected String[] splitName(String name) {

        if (name.length() <= 35) {
            return new String[]{name, ""};
        }

        String[] tokens = org.apache.commons.lang3.StringUtils.split(name);
        // Moves whole words from the end into the second line, which may hold up to 20 characters.
        // Words of 10, 10, 10 and 7 characters (40 in all) give a 7-character second line and a
        // 33-character first line, including the trailing space added below.
        for (int i = tokens.length - 1; i >= 0; i--) {
            String name2 = org.apache.commons.lang3.StringUtils.join(Arrays.copyOfRange(tokens, i, tokens.length), ' ');
            String name1 = org.apache.commons.lang3.StringUtils.join(Arrays.copyOfRange(tokens, 0, i), ' ') + " ";
            if (name1.length() <= 35 && name2.length() <= 20) {
                return new String[]{name1, name2};
            }

            // Adding more words can only make the second line longer, so the search stops once it
            // exceeds 20.
            if (name2.length() > 20) {
                break;
            }
        }

        // When no word split fits, the name is cut after 35 characters and the rest, of any
        // length, becomes the second line.
        return new String[]{name.substring(0, 35), name.substring(35, name.length())};
    }

    @Override
    public void finalize() {
        if (this.systemBundle.getCompanySupplierExtraInfo() != null) {
            SettingAccessToken settingAccessToken = this.systemBundle.getCompanySupplierExtraInfo().getAccessToken();
            if (settingAccessToken == null) {
                settingAccessToken = new SettingAccessToken();
            }
            AuthToken authToken = this.apiServer.peekCachedToken(TokenTypeEnum.dealer);
            if (authToken != null && ((settingAccessToken.getExpirationDate() == null) || !settingAccessToken.getExpirationDate().equals(authToken.expires()))) {
                settingAccessToken.setAccessToken(authToken.token());
                settingAccessToken.setExpirationDate(authToken.expires());
                this.systemBundle.updateCompanySupplierExtraInfo(settingAccessToken);
            }
        }

        // The application token is saved for EWC only, and is also marked as client authorized.
        if (ZeliatechISTypeEnum.ewc.equals(integrationServiceType)) {
            AuthToken authToken = this.apiServer.peekCachedToken(TokenTypeEnum.application);
            SettingAccessToken settingAccessToken = this.systemBundle.getSupplierSetting().getAccessToken();
            if (settingAccessToken == null) {
                settingAccessToken = new SettingAccessToken();
            }
            if (authToken != null && (settingAccessToken.getExpirationDate() == null || !settingAccessToken.getExpirationDate().equals(authToken.expires()))) {
                settingAccessToken.setAccessToken(authToken.token());
                settingAccessToken.setExpirationDate(authToken.expires());
                settingAccessToken.setClientAuthorized(true);
                this.systemBundle.updateSupplierSetting(settingAccessToken);
            }
        }
    }

    /**
     * Returns true when the server call returns normally; any failure reaches the caller as an
     * exception.
     */
    public Boolean checkCredential() throws Exception {
        RequestParameters params = this.buildRequestParameters();
        params.setForceRefresh(systemBundle.getForceRefresh());
        apiServer.checkCredential(params);
        return true;
    }

    /**
     * Prefers the unprefixed SKU, then the product SKU, then the row SKU with the catalog prefix
     * removed, and finally the row SKU as it is; a null row gives an empty string.
     */
    protected String getProductSku(Order_row or) {
        if (or != null) {
            OrderRowProduct orp = new OrderRowProduct(or.getProduct_info());
            if (org.apache.commons.lang3.StringUtils.isNotBlank(orp.getSku_noprefix())) {
                return orp.getSku_noprefix();
            } else if (org.apache.commons.lang3.StringUtils.isNotBlank(orp.getSku())) {
                return orp.getSku();
            } else if (orp.getCatalog_id() != null && hasCatalogPrefix(or.getSku(), orp.getCatalog_id().toString())) {
                // Drops the catalog ID plus two more characters, so for catalog ID 42 the first
                // four characters are removed.
                String skuNoPrefix = or.getSku().substring(orp.getCatalog_id().toString().length() + 2);
                return skuNoPrefix;
            } else {
                return or.getSku();
            }
        }
        return "";
    }

}
