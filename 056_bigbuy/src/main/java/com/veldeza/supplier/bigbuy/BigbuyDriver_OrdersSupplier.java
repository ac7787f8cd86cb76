/*
 * Sends orders to a supplier's REST API and tracks them, working on OrderBundleSupplier objects
 * that the caller passes in and that the methods change in place. processOrders first requires
 * every bundle to have a saved supplier header. It then regroups bundles through buildOrders,
 * sends bundles that have no supplier code yet, polls tracking in one batch for orders in
 * progress, and finally applies the fatal, timeout and shipped outcomes. The API client is built
 * lazily and only once, on its first use, and reads systemBundle at that moment, so systemBundle
 * must be set before the first call that reaches the server. The status strings on the supplier
 * header move through none or standby, then pending, then the statuses mapped from tracking.
 * Failures while sending or polling are written as messages on the bundle, while retrieveShippers
 * wraps its failures in SupplierException.
 */
package com.veldeza.supplier.bigbuy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.dto.ContactInfoDto;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.db.company.Company_supplier;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_head_supplier;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.company.Order_row_supplier;
import com.veldeza.common.model.json.HistoryRecord;
import com.veldeza.common.model.json.OrderHeadSupplierDriverInfo;
import com.veldeza.common.model.json.OrderRowProduct;
import com.veldeza.common.model.json.SupplierShipper;
import com.veldeza.common.rest.exceptions.ThrottlingException;
import com.veldeza.supplier.OrderBundleSupplier;
import com.veldeza.supplier.OrdersBundleSupplier;
import com.veldeza.supplier.SupplierDriver;
import com.veldeza.supplier.SupplierException;
import com.veldeza.supplier.SystemBundleSupplier;
import com.veldeza.supplier.bigbuy.enums.CourierEnum;
import com.veldeza.supplier.bigbuy.enums.OrderStatusEnum;
import com.veldeza.supplier.bigbuy.enums.PaymentMethodEnum;
import com.veldeza.supplier.bigbuy.rest.APIServer;
import com.veldeza.supplier.bigbuy.rest.ApiResponse;
import com.veldeza.supplier.bigbuy.rest.RequestParameters;
import com.veldeza.supplier.bigbuy.rest.model.BigBuyCarrier;
import com.veldeza.supplier.bigbuy.rest.model.BigBuyOrder;
import com.veldeza.supplier.bigbuy.rest.model.BigBuyOrderCarrier;
import com.veldeza.supplier.bigbuy.rest.model.BigBuyOrderProduct;
import com.veldeza.supplier.bigbuy.rest.model.BigBuyShippingAddress;
import com.veldeza.supplier.bigbuy.rest.model.CreateOrderRequest;
import com.veldeza.supplier.bigbuy.rest.model.CreateOrderResponse;
import com.veldeza.supplier.bigbuy.rest.model.GetTrackingResponse;
import com.veldeza.supplier.bigbuy.rest.model.TrackingInfo;
import com.veldeza.supplier.bigbuy.rest.model.TrackingOrder;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * systemBundle is inherited from SupplierDriver. The no-argument constructor and the URI
 * constructor leave it unset, so setSystemBundle must supply it.
 */
public class BigbuyDriver_OrdersSupplier extends SupplierDriver {

    /**
     * Turns request and response objects into JsonNode snapshots, which are stored in each
     * bundle's driver_info.
     */
    private final ObjectMapper om = new ObjectMapper();
    /**
     * Memoized with Guava, so whichever factory the constructor chose runs at most once, on the
     * first get(), and every later call returns the same client.
     */
    private final Supplier<APIServer> apiServerSupplier;

    public BigbuyDriver_OrdersSupplier() {
        // Building is deferred because systemBundle is still unset at this point. buildApiServer
        // only runs once getApiServer or another API call needs the client.
        apiServerSupplier = Suppliers.memoize(this::buildApiServer);
    }

    private APIServer buildApiServer() {

        // An exact match of the configured API key with this fixed string selects APIServer(true),
        // and any other key selects false. The API key must be non-null here, or compareTo throws
        // a NullPointerException.
        Boolean isDebug = systemBundle.getDefinitionData().getApi().getApiKey().compareTo("SANDBOX_API_KEY_PLACEHOLDER") == 0;

        if (isDebug) {
            return new APIServer(true);
        } else {
            return new APIServer(false);
        }
    }

    /**
     * A non-empty wsUri points the client at that URI. A null or empty value falls back to the
     * choice based on the API key, which needs systemBundle.
     */
    public BigbuyDriver_OrdersSupplier(String wsUri) {
        if ( Strings.isNullOrEmpty( wsUri ))
            apiServerSupplier = Suppliers.memoize(this::buildApiServer);
        else
            apiServerSupplier = Suppliers.memoize( ()-> new APIServer(wsUri));
    }

    /**
     * The first call builds the client, and later calls return that same instance.
     */
    public APIServer getApiServer() {
        return apiServerSupplier.get();
    }

    /**
     * systemBundle is set by super before the client factory is registered, so the client can be
     * built on the first call.
     */
    public BigbuyDriver_OrdersSupplier(SystemBundleSupplier _systemBundle) throws Exception {
        super(_systemBundle);
        this.apiServerSupplier = Suppliers.memoize(this::buildApiServer);
    }

    /**
     * If the client has already been built, a new bundle does not rebuild it.
     * buildRequestParameters still reads the new bundle's key and email on each call.
     */
    public void setSystemBundle(SystemBundleSupplier systemBundle) {

        this.systemBundle = systemBundle;
    }

    /**
     * return true if Driver_OrdersSupplier.processOrders function must be called even if order_head_supplier record is not needed
     *
     * @return true if driver implement management of orders and not driver_logistics
     */
    public static boolean needApiManagement(Company_supplier companySupplier) {
        // Returns false whatever companySupplier holds.
        return false;
    }

    public static Boolean isAutomaticOrdersSupported() throws Exception {
        return true;
    }

    /**
     * New parameters are built for each request from the current systemBundle: API key, customer
     * email and the json format value.
     */
    private RequestParameters buildRequestParameters() {

        RequestParameters request = new RequestParameters();
        request.setApiKey(systemBundle.getDefinitionData().getApi().getApiKey());
        request.setCustomerEmail(systemBundle.getDefinitionData().getGeneral().getEmail());
        request.setSValue("json");
        return request;
    }


    /**
     * Runs the full cycle for one batch: regroup, send or collect for tracking, run one batched
     * tracking call, then check fatal, timeout and shipped outcomes on every bundle, including
     * those created by buildOrders.
     */
    public void processOrders(OrdersBundleSupplier orders) {

        for (OrderBundleSupplier ob : orders.getOrderBundles()) {

            // This check runs over all bundles before any work, so a single unsaved header throws
            // and stops the whole batch before anything is sent.
            if (ob.getOrder_head_supplier().getId() == null || ob.getOrder_head_supplier().getId() == 0) {

                throw new RuntimeException("order_head_supplier.id is missing, ensure record are saved with its own id before passing them to driver");
            }
        }

        // buildOrders can remove bundles and add new ones whose header has status standby and no
        // code, so the loops below see the regrouped list.
        buildOrders(orders);

        List<OrderBundleSupplier> ordersToTrack = new ArrayList<>();
        for (OrderBundleSupplier ob : orders.getOrderBundles()) {

            // A bundle whose header message class is error or fatal is switched off and is neither
            // sent nor tracked.
            if (Arrays.asList("error", "fatal").contains(ob.getOrder_head_supplier().getMessage_class())) {

                ob.switchOffOrder();

            } else {

                // A header that already has a supplier code but still says none or standby is
                // moved to pending, so it is tracked instead of being sent again.
                if (StringUtils.isNotBlank(ob.getOrder_head_supplier().getCode()) && Arrays.asList("none", "standby").contains(ob.getOrder_head_supplier().getStatus())) {

                    ob.getOrder_head_supplier().setStatus("pending");
                    ob.getOrder_head_supplier().setPending(1);
                    ob.getOrder_head_supplier().setDate_pending(new Date());

                }

                // Routes on the header status. none or standby without a code is sent now.
                // pending, accepted and shipped are gathered for tracking. Any other status gets
                // pending set to 0, which stops polling.
                switch (ob.getOrder_head_supplier().getStatus()) {

                    case "none":
                    case "standby":
                        if (StringUtils.isNotBlank(ob.getOrder_head_supplier().getCode())) {

                            // here we might prevent order duplication creating it again
                            ob.setOrderHeadSupplierMessage("fatal", "SUPPLIER_APP_ERROR","The supplier order has been already created!");
                            ob.switchOffOrder();
                        } else
                            sendOrders(ob);
                        break;
                    case "pending":
                    case "accepted":
                    case "shipped":
                        // Gathered so a single API request covers all orders being tracked.
                        ordersToTrack.add(ob);
                        break;
                    default:
                        ob.getOrder_head_supplier().setPending(0);
                }
            }

        }

        // Skips the tracking request when no order needs it.
        if (!ordersToTrack.isEmpty()) {

            retrieveOrderStatus(ordersToTrack);
        }

        for (OrderBundleSupplier ob : orders.getOrderBundles()) {

            // A fatal message from any earlier step clears pending, so the order is not polled
            // again.
            if (ob.getOrder_head_supplier().getMessage_class().equals("fatal")) {

                ob.getOrder_head_supplier().setPending(0);
            }

            // The timeout rule lives in isOrderSupplierPendingTimeout. When it reports true, the
            // bundle gets a fatal message and is switched off.
            if (isOrderSupplierPendingTimeout(ob)) {

                ob.setOrderHeadSupplierMessage("fatal", "SUPPLIER_APP_ERROR","The order request status gone timeout");
                ob.switchOffOrder();
            }

            // A shipped supplier status marks the order head as sent and keeps the previous head
            // status in status_old.
            if (ob.getOrder_head_supplier().getStatus().equals("shipped")) {
                ob.getOrder_head().setStatus_old(ob.getOrder_head().getStatus());
                ob.getOrder_head().setStatus("sent");
            }
        }
    }

    /**
     * This function should be overridden. Here you can implement additional logic to distribute items of the order.
     *
     * @param orders OrdersBundleSupplier containing all the orders
     */
    public Boolean buildOrders(OrdersBundleSupplier orders) {

        // Bundles without a supplier header are replaced by one new bundle per order head id,
        // holding all their rows. Two such bundles for head 7 with rows r1 and r2, and r3, become
        // one bundle for head 7 with three rows. Returns true only when at least one bundle was
        // removed.
        Boolean ret = false;
        // Keyed by order head id, so rows from several headerless bundles of the same order land
        // in one group.
        Map<Long, OrderBundleSupplier> toAdd = new HashMap<>();
        // Removals and additions are collected here and applied after the loop, not while the
        // bundle list is being iterated.
        List<OrderBundleSupplier> toRemove = new ArrayList<>();

        for (OrderBundleSupplier ob : orders.getOrderBundles()) {

            if (ob.getOrder_head_supplier() == null) {

                toRemove.add(ob);

                for (Order_row or : ob.getOrder_rows()) {

                    OrderRowProduct orp = new OrderRowProduct(or.getProduct_info());

                    OrderBundleSupplier curOb = toAdd.get(ob.getOrder_head().getId());

                    if (curOb == null) {

                        curOb = new OrderBundleSupplier();

                        Order_head_supplier ohSupplier = new Order_head_supplier();
                        ohSupplier.setCreated(new Date());
                        ohSupplier.setModified(new Date());
                        // The new header takes its supplier from the row that created the group.
                        ohSupplier.setSupplier(or.getSupplier());
                        // driver_info starts as an empty JSON object, which sendOrders and
                        // retrieveOrderStatus later fill through getOrderDriverInfo.
                        ohSupplier.setDriver_info("{}");
                        ohSupplier.setPending(0);
                        ohSupplier.setDate_pending(new Date());
                        // standby with no code makes processOrders send this group in the same
                        // run.
                        ohSupplier.setStatus("standby");
                        curOb.setOrder_head(ob.getOrder_head());
                        curOb.setOrder_head_supplier(ohSupplier);
                        curOb.setOrder_rows(new ArrayList<>());
                        curOb.setOrder_rows_supplier(new ArrayList<>());
                        curOb.setOrder_row_reference_map(new HashMap<>());
                        toAdd.put(ob.getOrder_head().getId(), curOb);
                    }

                    curOb.getOrder_rows().add(or);

                    Order_row_supplier orSupplier = new Order_row_supplier();
                    orSupplier.setOrder_row(or.getId());
                    orSupplier.setWarehouse(orp.getWarehouse());
                    orSupplier.setQuantity(or.getQuantity());
                    orSupplier.setCreated(new Date());
                    orSupplier.setModified(new Date());

                    // The supplier sku is taken from product_info's sku if present. Otherwise it
                    // is the row sku with its catalog prefix removed when hasCatalogPrefix accepts
                    // it, and otherwise the row sku unchanged.
                    if (StringUtils.isNotBlank(orp.getSku())) {
                        orSupplier.setSku(orp.getSku());
                    } else if (orp.getCatalog_id() != null && hasCatalogPrefix(or.getSku(), orp.getCatalog_id().toString())) {

                        // Strips the catalog id plus two more characters, taken to be a separator
                        // pair. With catalog id 12 and sku "12__ABC" this gives "ABC"; a sku
                        // without such a pair keeps its catalog digits.
                        String skuNoPrefix = or.getSku().substring(orp.getCatalog_id().toString().length() + 2);
                        orSupplier.setSku(skuNoPrefix);
                    } else {
                        orSupplier.setSku(or.getSku());
                    }
                    // A row that still has no sku records an error on its group bundle instead of
                    // stopping the build for the other rows.
                    if (StringUtils.isBlank(orSupplier.getSku())) {
                        curOb.appendOrderHeadSupplierMessage("error", "SUPPLIER_APP_ERROR", "Missing supplier_sku_prefix for order_row.sku=" + or.getSku());
                    }

                    curOb.getOrder_rows_supplier().add(orSupplier);

                    // Maps each new supplier row to its source order row, so later code can go
                    // from one to the other.
                    curOb.getOrder_row_reference_map().put(orSupplier, or);
                }
            }
        }

        // Only removals set the return value. Additions only happen for bundles that were also
        // removed.
        if (toRemove.size() > 0) {
            orders.getOrderBundles().removeAll(toRemove);
            ret = true;
        }
        if (toAdd.size() > 0) {
            orders.getOrderBundles().addAll(toAdd.values());
        }

        // Existing bundles loaded without the map get it rebuilt by matching each row's
        // order_row_supplier id to the supplier row id. Groups created above are skipped by head
        // id because they already have their map.
        for (OrderBundleSupplier ob : orders.getOrderBundles()) {

            if (!toAdd.containsKey(ob.getOrder_head().getId())) {
                if (ob.getOrder_row_reference_map() == null) {
                    ob.setOrder_row_reference_map(new HashMap<>());
                    for (Order_row_supplier orSupplier : ob.getOrder_rows_supplier()) {
                        for (Order_row or : ob.getOrder_rows()) {
                            if (or.getOrder_row_supplier().equals(orSupplier.getId())) {
                                ob.getOrder_row_reference_map().put(orSupplier, or);
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }


    /**
     * Maps a bundle to the supplier's order: the head id as internal reference, a shipping address
     * from the contact data, an optional courier, the payment method and one product per row. It
     * throws SupplierException for an unknown courier, an unknown payment code or a row without a
     * supplier row.
     */
    protected BigBuyOrder buildOrder(OrderBundleSupplier obs) throws Exception {

        BigBuyOrder order = new BigBuyOrder();
        Order_head oh = obs.getOrder_head();
        ContactInfoDto contact = ContactInfoDto.from(oh);

        order.setInternalReference(oh.getId().toString());

        // Creating bigbuy address
        BigBuyShippingAddress address = new BigBuyShippingAddress();
        // The mobile number is preferred, and the phone number is used only when the mobile is
        // blank.
        address.setPhone(StringUtils.isBlank(contact.getMobile())? contact.getPhone(): contact.getMobile());
        String[] names = CommonUtils.splitName(contact.getName());
        // The company name field receives the whole contact name, not a split part.
        address.setCompanyName(contact.getName());
        address.setFirstName(names[0]);
        // When the split yields one element or a blank second part, the first part is used as the
        // last name too, so both fields are filled.
        address.setLastName(names.length == 1 || StringUtils.isBlank(names[1]) ? names[0] : names[1]);
        // The second address line is joined with ", ", so "Main St 1" and "Flat 2" become "Main St
        // 1, Flat 2". A blank second line adds nothing.
        address.setAddress(contact.getAddress1() + (StringUtils.isBlank(contact.getAddress2())? "" : ", " + contact.getAddress2()));
        address.setPostcode(contact.getZip());
        address.setTown(contact.getCity());
        address.setEmail(contact.getEmail());
        // The country code is later required to be exactly two characters by validateOrderToSend.
        address.setCountry(getCountryISO2(contact.getCountry()));
        address.setVatNumber(contact.getVat_number());
        // set the shipping address to regiter
        order.setShippingAddress(address);

        // Use the configured courier, if any
        String sCourier = systemBundle.getDefinitionData().getExtraInfo().getCustomShippers();
        if (StringUtils.isNotBlank(sCourier)) {
            CourierEnum courier = CourierEnum.fromName(sCourier);
            if (courier == null) {
                throw new SupplierException("SUPPLIER_APP_ERROR",this.getClass().getSimpleName()+".buildOrder","Courier '%s' not available".formatted(sCourier));
            }
            order.setCarriers(Arrays.asList(new BigBuyOrderCarrier(courier)));
        }

        // The payment code comes from the order head and must resolve through
        // PaymentMethodEnum.fromValue, otherwise the order is not built.
        PaymentMethodEnum paymentMethod = PaymentMethodEnum.fromValue(oh.getPayment_code());
        if (paymentMethod == null ) {
            throw new SupplierException("SUPPLIER_APP_ERROR",this.getClass().getSimpleName()+".buildOrder","Payment method must be a valid value (paypal, moneybox, bankwire)");
        }
        order.setPaymentMethod(paymentMethod);

        // building products
        order.setProducts(new ArrayList<>());
        for (Order_row or : obs.getOrder_rows()) {
            BigBuyOrderProduct item = new BigBuyOrderProduct();
            // Each order row needs a supplier row with the same order_row id, and the first match
            // is used.
            Order_row_supplier ors = obs.getOrder_rows_supplier().stream().filter( o -> o.getOrder_row().equals(or.getId()))
                    .findFirst().orElseThrow(() -> new SupplierException("SUPPLIER_APP_ERROR", this.getClass().getSimpleName()+".buildOrder", "Order_rows_supplier not found for Order_row " + or.getId()));
            OrderRowProduct orp = new OrderRowProduct(or.getProduct_info());
            // Variation rows, meaning those with a parent sku or a variation sku, send the
            // supplier prefix, an underscore and the product sku: prefix "AB" and sku "123" give
            // "AB_123". Other rows send the resolved supplier sku.
            if (StringUtils.isNotEmpty(or.getSku_parent()) || StringUtils.isNotEmpty(orp.getSku_variation())) {
                String skuPrefix = orp.getSupplier_sku_prefix() + "_";
                // set clear sku
                item.setReference(skuPrefix + orp.getSku());
            } else {
                // set the real sku
                item.setReference(ors.getSku());
            }
            item.setQuantity(or.getQuantity());

            order.getProducts().add(item);
        }

        return order;
    }

    /**
     * Builds, validates and sends the order to the supplier, then stores the returned order code.
     *
     * @param obs
     */
    private void sendOrders(OrderBundleSupplier obs) {

        try {

            // Stored on the bundle's header: the sent order here and the response below.
            OrderHeadSupplierDriverInfo driver_info = obs.getOrderDriverInfo();

            BigBuyOrder order = buildOrder(obs);
            // The payload is stored before validation and the API call, so the attempted order is
            // kept even when either of them fails.
            driver_info.setProperty(OrderHeadSupplierDriverInfo.Property.order_sent, om.convertValue(order, JsonNode.class));

            // When validation fails, validateOrderToSend has already recorded the errors and
            // switched the bundle off, so nothing more happens here.
            if (validateOrderToSend(obs, order)) {

                RequestParameters params = buildRequestParameters();

                ApiResponse<CreateOrderResponse> response = this.apiServerSupplier.get().createOrder(params, new CreateOrderRequest(order));

                CreateOrderResponse data = response.getObj();

                driver_info.setProperty(OrderHeadSupplierDriverInfo.Property.order_response, om.convertValue(data, JsonNode.class));

                // Sets the code and pending state before the SENT history entry is logged.
                updateOrderSent(obs, data);

                obs.logHistorySupplier(HistoryRecord.Action.SENT);
            }
        } catch (Exception ex) {

            // Any failure, including an exception from buildOrder, becomes an error message
            // holding the header id, the message and the stack trace, and the bundle is switched
            // off. For a BaseException its original message is used.
            obs.setOrderHeadSupplierMessage("error", "SUPPLIER_APP_ERROR", "Error on sending order " + obs.getOrder_head_supplier().getId() + ": " +
                    (ex instanceof BaseException? ((BaseException)ex).getOriginalMessage(): ex.getMessage()) +
                    "\n\n-- STACK TRACE --\n" +
                    Throwables.getStackTraceAsString(ex));

            obs.switchOffOrder();
        }
    }


    /**
     * The supplier's order id becomes the header code and the order_supplier_code of every row.
     * The header is then set to pending with pending 1 and date_accepted now.
     */
    public void updateOrderSent(OrderBundleSupplier obs, CreateOrderResponse response) {

        obs.getOrder_head_supplier().setModified(new Date());

        // The numeric order id is written as decimal text, for example 98765 becomes "98765",
        // which is the form retrieveOrderStatus compares against.
        String order_supplier_code = Long.toString(response.getOrderId().intValue());

        // A header that already had a code logs a DUPLICATION entry. The previous code goes into
        // the comment only when it differs, ignoring case.
        if (StringUtils.isNotEmpty(obs.getOrder_head_supplier().getCode())) {
            String comment = "";
            if (obs.getOrder_head_supplier().getCode().compareToIgnoreCase(order_supplier_code) != 0) {

                comment = "previous code " + obs.getOrder_head_supplier().getCode();
            }
            obs.logHistorySupplier(HistoryRecord.Action.DUPLICATION, comment);
        }

        obs.getOrder_head_supplier().setCode(order_supplier_code);
        obs.getOrder_rows().forEach(or -> or.setOrder_supplier_code(order_supplier_code));
        obs.getOrder_head_supplier().setStatus("pending");
        obs.getOrder_head_supplier().setPending(1);
        // quantity_confirmed is updated when the status is read
        obs.getOrder_head_supplier().setDate_accepted(new Date());
    }


    /**
     * Retrieves the tracking of all the given orders with a single call
     * and updates each order with its own tracking.
     *
     * @param orders
     */
    public void retrieveOrderStatus(List<OrderBundleSupplier> orders) {

        // Every bundle's code goes into one TrackingOrder, so the whole list costs one API
        // request.
        try {
            TrackingOrder trackingOrder = new TrackingOrder();

            for (OrderBundleSupplier obs : orders) {

                trackingOrder.add(obs.getOrder_head_supplier().getCode());
            }

            RequestParameters params = buildRequestParameters();

            ApiResponse<List<GetTrackingResponse>> response = this.apiServerSupplier.get().getTracking(params, trackingOrder);

            List<GetTrackingResponse> trackings = response.getObj();

            for (OrderBundleSupplier obs : orders) {

                // The supplier id is matched as decimal text against the stored code. With no
                // match there is nothing to update yet, so the order is left as it is for the
                // next poll.
                GetTrackingResponse data = trackings.stream().filter(t -> Integer.toString(t.getId().intValue()).compareTo(obs.getOrder_head_supplier().getCode()) == 0).findFirst().orElse(null);

                if (data == null) continue;

                // The raw tracking response is stored before updateOrderStatus applies it, and the
                // READ_STATUS history records the lastStatusReceived value that the update just
                // set.
                OrderHeadSupplierDriverInfo driver_info = obs.getOrderDriverInfo();

                driver_info.setProperty(OrderHeadSupplierDriverInfo.Property.order_status_response, om.convertValue(data, JsonNode.class));

                updateOrderStatus(obs, data);

                obs.logHistorySupplier(HistoryRecord.Action.READ_STATUS, driver_info.getPropertyAsString(OrderHeadSupplierDriverInfo.Property.lastStatusReceived));
            }
        } catch (Exception ex) {

            // One failure puts the same error on every bundle of the batch. They are not switched
            // off here, and their status and pending flag stay as they were.
            orders.forEach( obs -> obs.setOrderHeadSupplierMessage("error", "SUPPLIER_APP_ERROR", "Error on sending order " + obs.getOrder_head_supplier().getId() + ": " +
                    (ex instanceof BaseException? ((BaseException)ex).getOriginalMessage(): ex.getMessage()) +
                    Throwables.getStackTraceAsString(ex)));
        }
    }


    /**
     * Updates courier, tracking, shipping date and status of the order from the first tracking received.
     *
     * @param obs
     * @param response
     */
    public void updateOrderStatus(OrderBundleSupplier obs, GetTrackingResponse response) {

        // Applies the first tracking entry to the order head, the rows, the supplier header and
        // the driver info, then derives the header status from it.
        OrderHeadSupplierDriverInfo driverInfo = obs.getOrderDriverInfo();

        // Only the first tracking entry is used. With no tracking entry yet, the order is left
        // as it is for the next poll.
        if (CollectionUtils.isEmpty(response.getTrackings())) return;

        TrackingInfo trackingsInfo = response.getTrackings().get(0);

        String tracking = trackingsInfo.getTrackingNumber();
        // An entry without a carrier gives an empty courier code.
        String courier = trackingsInfo.getCarrier() != null ? trackingsInfo.getCarrier().getSrCode() : "";
        OrderStatusEnum status = trackingsInfo.getStatus();

        // The shipping date is set only when the status is SENT. Any other status writes null,
        // which clears a date stored earlier.
        Date dateShipped = Arrays.asList(OrderStatusEnum.SENT).contains(status) ? trackingsInfo.getStatusDate() : null;

        // The same courier, tracking number and date are written to every row, to the head and,
        // for the date, to the supplier header.
        obs.getOrder_rows().forEach( or -> {
            or.setCourier_code(courier);
            or.setTracking(tracking);
            or.setDate_shipping(dateShipped);
        });

        obs.getOrder_head().setCourier_code(courier);
        obs.getOrder_head().setTracking(tracking);
        obs.getOrder_head().setDate_shipping(dateShipped);
        obs.getOrder_head_supplier().setDate_shipped(dateShipped);

        driverInfo.setCourierCode(courier);
        driverInfo.setTrackingCode(tracking);

        // A final status stops polling when the head now has a tracking number, or when the
        // supplier header was created more than 7 days ago. For example, a header created 10 days
        // ago with a final status and no tracking gets pending 0.
        if (status.is_final()) {
            if (!Strings.isNullOrEmpty(obs.getOrder_head().getTracking())) {

                obs.getOrder_head_supplier().setPending(0);
            }
            // The creation date is converted with the system default time zone before being
            // compared with now minus seven days.
            if (obs.getOrder_head_supplier().getCreated().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().isBefore(LocalDateTime.now().minusDays(7))) {

                obs.getOrder_head_supplier().setPending(0);
            }
        }

        driverInfo.setLastStatusReceived(status.toString());

        // OrderStatusEnum maps the supplier's status to the header status strings that
        // processOrders switches on.
        obs.getOrder_head_supplier().setStatus(status.getOrder_head_supplier_status());

        // Accepted or shipped confirms the full ordered quantity on each supplier row.
        if (Sets.newHashSet("shipped", "accepted").contains(obs.getOrder_head_supplier().getStatus())) {

            for (Order_row_supplier ors : obs.getOrder_rows_supplier()) {

                ors.setQuantity_confirmed(ors.getQuantity());
            }
        }

        obs.getOrder_head_supplier().setModified(new Date());

        // With no tracking code more than 2 days after the header was created, a warning is
        // appended, and the order stays as it was.
        if (Strings.isNullOrEmpty(driverInfo.getTrackingCode()) && obs.getOrder_head_supplier().getCreated().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().isBefore(LocalDateTime.now().minusDays(2))) {
            obs.appendOrderHeadSupplierMessage("warning", "SUPPLIER_APP_ERROR", "Tracking non disponibile per questo ordine");
        }
    }

    /**
     * Gathers product errors and address errors into one message. On any error it appends that
     * message, switches the bundle off and returns false. It returns true only when nothing is
     * wrong.
     */
    private boolean validateOrderToSend(OrderBundleSupplier obs, BigBuyOrder eo) throws Exception {
        List<String> errors = new ArrayList<>();

        eo.getProducts().forEach(item -> {

            List<String> rowErrors = new ArrayList<>();

            String value = item.getReference();

            // Each product is checked for a non-blank reference and a quantity of at least 1. Both
            // problems for one item are joined into a single "Product malformed" entry.
            if (StringUtils.isBlank(value)) {
                rowErrors.add("sku must be not blank");
            }
            int ivalue = item.getQuantity();
            if (ivalue <= 0) {
                rowErrors.add("quantity must be greater than 0");
            }
            if (CollectionUtils.isNotEmpty(rowErrors)) {
                errors.add("Product malformed: " + Joiner.on(",").join(rowErrors));
            }
        });

        List<String> addrErrors = new ArrayList<>();

        // Reports at most one problem per field, checked in this order: blank, then too short,
        // then too long. A null bound skips that check. For example, a last name of "X" gives
        // "lastname must be at least 2 characters".
        ValueStringChecker valueStringChecker = (value,minLength,maxLength,fieldName) -> {
            if (StringUtils.isBlank(value)) {
                addrErrors.add("%s must be not blank".formatted(fieldName));
            } else if (minLength != null && (value.length() < minLength)) {
                addrErrors.add("%s must be at least %d characters".formatted(fieldName,minLength));
            } else {
                if ( maxLength != null && value.length() > maxLength ) {
                    addrErrors.add("%s must be maximum %d characters".formatted(fieldName,maxLength));
                }
            }
        };

        valueStringChecker.check(eo.getShippingAddress().getFirstName(), 2, 20, "firstname");
        valueStringChecker.check(eo.getShippingAddress().getLastName(), 2, 20, "lastname");
        valueStringChecker.check(eo.getShippingAddress().getAddress(), 3, 70, "address");
        valueStringChecker.check(eo.getShippingAddress().getPhone(), 3, 32, "telephone");
        valueStringChecker.check(eo.getShippingAddress().getEmail(), null, null, "email");
        valueStringChecker.check(eo.getShippingAddress().getTown(), null, null, "city");
        valueStringChecker.check(eo.getShippingAddress().getPostcode(), null, null, "zipcode");
        // Both bounds are 2, so the country must be exactly two characters.
        valueStringChecker.check(eo.getShippingAddress().getCountry(), 2, 2, "country");

        if (CollectionUtils.isNotEmpty(addrErrors)) {
            errors.add("Shipping address malformed: " + Joiner.on(",").join( addrErrors));
        }

        if (CollectionUtils.isNotEmpty(errors)) {
            obs.appendOrderHeadSupplierMessage("error", "SUPPLIER_APP_ERROR", Joiner.on(",").join(errors));
            obs.switchOffOrder();
            return false;
        }

        return true;
    }

    /**
     * Fetches the supplier's carriers and stores each one as a SupplierShipper with its id and
     * name and FALSE as the third value, through systemBundle.updateCompanySupplierExtraInfo. A
     * null or empty list leaves the stored shippers unchanged.
     */
    public void retrieveShippers() throws Exception {

        try {

            RequestParameters params = buildRequestParameters();

            ApiResponse<List<BigBuyCarrier>> response = this.apiServerSupplier.get().getCarriers(params);

            if (CollectionUtils.isNotEmpty(response.getObj())) {
                List<SupplierShipper> ret = new ArrayList<>();

                response.getObj().forEach(s -> ret.add(new SupplierShipper(s.getId(), s.getName(), Boolean.FALSE)));

                systemBundle.updateCompanySupplierExtraInfo(ret);
            }
        } catch (ThrottlingException te) {
            // Throttling gets its own "try later" message. Every other failure is wrapped with a
            // generic one, and both keep the cause.
            throw new SupplierException("SUPPLIER_APP_ERROR", "retrieveShippers", "Throttling error: try later",te);
        } catch (Exception ex) {
            throw new SupplierException("SUPPLIER_APP_ERROR", "retrieveShippers", "Unable to complete operation",ex);
        }
    }

    /**
     * Lets validateOrderToSend declare its field checker as a lambda with nullable Integer bounds,
     * where null disables that bound.
     */
    @FunctionalInterface
    interface ValueStringChecker {

        void check(String value, Integer minLength, Integer maxLength, String fieldName);
    }
}
