/*
 * Submits orders to the supplier's REST API and polls orders already sent, updating the order
 * records in place. processOrders is the entry point. It rejects bundles whose head-supplier
 * record has no id, calls buildOrders, and then routes each bundle by its message class and
 * status. Unsent bundles are collected into batches for sendOrders, which builds a JacobOrder per
 * bundle and submits it. Bundles that are pending, accepted or shipped go to retrieveOrderStatus,
 * and a dispatch carrying a tracking URL marks them shipped through updateOrderStatus. One
 * apiServer and one ObjectMapper serve every call, and each request carries the API key from the
 * system bundle.
 */
package com.veldeza.supplier.jacob;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.veldeza.common.dto.ContactInfoDto;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.db.company.Company_supplier;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_head_supplier;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.company.Order_row_supplier;
import com.veldeza.common.model.json.CompanySupplierDefinition;
import com.veldeza.common.model.json.CompanySupplierDefinitionProperties;
import com.veldeza.common.model.json.HistoryRecord;
import com.veldeza.common.model.json.OrderHeadSupplierDriverInfo;
import com.veldeza.common.model.json.OrderRowProduct;
import com.veldeza.common.rest.exceptions.ThrottlingException;
import com.veldeza.supplier.OrderBundleSupplier;
import com.veldeza.supplier.OrdersBundleSupplier;
import com.veldeza.supplier.SupplierDriver;
import com.veldeza.supplier.SupplierException;
import com.veldeza.supplier.SystemBundleSupplier;
import com.veldeza.supplier.jacob.enums.PartyRoleEnum;
import com.veldeza.supplier.jacob.rest.APIServer;
import com.veldeza.supplier.jacob.rest.Address;
import com.veldeza.supplier.jacob.rest.GetDocumentStatusResponse;
import com.veldeza.supplier.jacob.rest.GetOrderDispatchResponse;
import com.veldeza.supplier.jacob.rest.JacobOrder;
import com.veldeza.supplier.jacob.rest.OrderHeader;
import com.veldeza.supplier.jacob.rest.OrderInfo;
import com.veldeza.supplier.jacob.rest.OrderItemList;
import com.veldeza.supplier.jacob.rest.OrderSummary;
import com.veldeza.supplier.jacob.rest.Party;
import com.veldeza.supplier.jacob.rest.ProductId;
import com.veldeza.supplier.jacob.rest.RequestParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JacobDriver extends SupplierDriver {
    private static final Logger logger = LoggerFactory.getLogger(JacobDriver.class);

    /**
     * Client for every submit, document-status and dispatch call; each constructor creates its
     * own.
     */
    private APIServer apiServer;
    /**
     * Used only to turn the outgoing order and dispatch responses into JsonNode values stored in
     * the driver info.
     */
    private ObjectMapper om = new ObjectMapper();

    public JacobDriver() {
        this.apiServer = new APIServer();
    }

    public JacobDriver(String wsUri) {
        this.apiServer = new APIServer(wsUri);
    }

    /**
     * This constructor is the only one that sets the system bundle, which buildRequestParameters
     * and sendOrders read.
     */
    public JacobDriver(SystemBundleSupplier systemBundle) throws Exception {
        super(systemBundle);
        this.setSystemBundle(systemBundle);
        this.apiServer = new APIServer();
    }

    public APIServer getApiServer() {
        return apiServer;
    }

    // -------------------------------------------------------------------------------------------------------------------------------
    // Static Methods

    public static boolean needApiManagement(Company_supplier companySupplier) {
        // Answers false for every company supplier; the argument is not read.
        return false;
    }

    public static Boolean isAutomaticOrdersSupported() throws Exception {
        return true;
    }

    /**
     * A new object is built per request so retrieveOrderStatus can add the order code without
     * affecting other requests; it needs a system bundle with definition data and an api section.
     */
    private RequestParameters buildRequestParameters() {
        RequestParameters request = new RequestParameters();
        request.setApiKey(systemBundle.getDefinitionData().getApi().getApiKey());
        return request;
    }


    /**
     * Batch size for the send loop: 23 unsent bundles are flushed as 10, 10 and then 3 after the
     * loop, and sendOrders still submits each order in its own call.
     */
    private static final int MAX_ORDERS_PER_REQUEST = 10;

    /**
     * Mutates the bundles in place: statuses, pending flags, messages and switch-offs set here and
     * by the helpers are the result.
     */
    public void processOrders(OrdersBundleSupplier orders) {
        // Ckeck pre-condition
        orders.getOrderBundles().forEach(ob -> {
            // A missing or zero id throws before any bundle is touched, which aborts the whole
            // batch.
            if (ob.getOrder_head_supplier().getId() == null || ob.getOrder_head_supplier().getId() == 0)
                throw new RuntimeException("order_head_supplier.id is missing, ensure record are saved with its own id before passing them to driver");
        });

        buildOrders(orders);

        List<OrderBundleSupplier> ordersToSend = new ArrayList<>();

        for (OrderBundleSupplier ob : orders.getOrderBundles()) {

            // Bundles already carrying an error or fatal message are switched off and skipped, so
            // they are neither sent nor polled.
            if (ob.getOrder_head_supplier().getMessage_class().equals("error") || ob.getOrder_head_supplier().getMessage_class().equals("fatal")){
                ob.switchOffOrder();
                continue;
            }
            // Status selection
            if (!ob.getOrder_head_supplier().getCode().isEmpty() && ( ob.getOrder_head_supplier().getStatus().equals("none") || ob.getOrder_head_supplier().getStatus().equals("standby"))) {
                // A bundle that already has a supplier code but is still none or standby is
                // treated as sent: it is moved to pending, so the switch below polls it instead of
                // sending it again.
                ob.getOrder_head_supplier().setStatus("pending");
                ob.getOrder_head_supplier().setPending(1);
                ob.getOrder_head_supplier().setDate_pending(new Date());
            }
            // The status read here already reflects the promotion above.
            switch (ob.getOrder_head_supplier().getStatus()) {
                case ("none"):
                case ("standby"):
                    // Not yet sent to the supplier
                    if (StringUtils.isBlank(ob.getOrder_head_supplier().getCode())) {
                        ordersToSend.add(ob);
                        if (ordersToSend.size() >= MAX_ORDERS_PER_REQUEST) {
                            sendOrders(ordersToSend); // send each order
                            // Clearing after each flush keeps the same bundles from being
                            // submitted twice.
                            ordersToSend.clear(); // after sending all, clear the list
                        }
                    } else {
                        ob.setOrderHeadSupplierMessage("fatal", "SUPPLIER_APP_ERROR", "The supplier order has been already created!");
                        ob.switchOffOrder();
                    }
                    break;
                case ("pending"):
                case ("accepted"):
                case ("shipped"):
                    retrieveOrderStatus(ob);
                    break;
                default:
                    // Any other status is final for this driver, so the pending flag is cleared
                    // and polling stops.
                    ob.getOrder_head_supplier().setPending(0);
                    break;
            }
        }
        if (!ordersToSend.isEmpty()) { // check if less than max_size or pending orders to send
            // Sends the last partial batch, or the only batch when fewer than ten bundles
            // qualified.
            sendOrders(ordersToSend);
        }

        // This second pass runs after every send and poll, so it sees the statuses and message
        // classes set during them.
        for (OrderBundleSupplier ob : orders.getOrderBundles()) {
            if (ob.getOrder_head_supplier().getMessage_class().equals("fatal")) //non puoi aggiornare dopo uno stato di fatal
                ob.getOrder_head_supplier().setPending(0);
            // When isOrderSupplierPendingTimeout reports a timeout, the bundle gets a fatal
            // message and is switched off.
            if (isOrderSupplierPendingTimeout(ob)){
                ob.setOrderHeadSupplierMessage("fatal", "SUPPLIER_APP_ERROR", "The order request status gone timeout");
                ob.switchOffOrder();
            }
            // The previous order-head status is kept in status_old before it becomes sent, and
            // this repeats on every run while the status stays shipped.
            if (ob.getOrder_head_supplier().getStatus().equals("shipped")) {
                ob.getOrder_head().setStatus_old(ob.getOrder_head().getStatus());
                ob.getOrder_head().setStatus("sent");
            }
        }
    }

    @FunctionalInterface
    interface ValueStringChecker {

        void check(String value, Integer maxLen, String fieldName);
    }

    /**
     * The customer address is used for both the buyer and the delivery party, and the supplier
     * party comes from the billing definition. Without billing data a SupplierException is thrown
     * before any item is built. A row with no matching row-supplier record also throws, and
     * sendOrders turns either failure into an error message.
     */
    protected JacobOrder buildOrder(OrderBundleSupplier obs) throws Exception {
        JacobOrder order = new JacobOrder();
        Order_head oh = obs.getOrder_head();


        OrderInfo info = new OrderInfo();
        order.setOrderHeader(new OrderHeader(info));
        // The order id is the order-head id, the same value updateOrderSent later stores as the
        // supplier code, which status polling sends back.
        info.setOrderId(buildCustomerOrderId(obs));
        info.setOrderDate(oh.getDate_order());
        info.setCurrency(oh.getCurrency());

        Address address = new Address();
        ContactInfoDto contact = ContactInfoDto.from(oh);
        address.setName2(contact.getName());
        // Address lines are joined with a comma, so "Via Roma 1" and "Int. 2" give "Via Roma 1,
        // Int. 2"; a blank second line adds nothing.
        address.setStreet(contact.getAddress1() + (StringUtils.isBlank(contact.getAddress2()) ? "" : ", " + contact.getAddress2()));
        address.setZip(contact.getZip());
        address.setCity(contact.getCity());
        address.setCountry(getCountryName(contact.getCountry()));
        address.setCountryCoded(getCountryISO2(contact.getCountry()));
        address.setEmail(contact.getEmail());
        // Copied into an ArrayList because the fixed-size list from Arrays.asList would reject the
        // supplier party added below.
        List<Party> parties = new ArrayList<>(Arrays.asList(
                new Party(PartyRoleEnum.buyer, address),
                new Party(PartyRoleEnum.delivery, address)
        ));
        info.setParties(parties);

        CompanySupplierDefinition definitionData = getDefinitionData();
        if (definitionData != null && definitionData.getBilling() != null) {
            CompanySupplierDefinitionProperties billingInfo = definitionData.getBilling();
            address = new Address();
            address.setName(billingInfo.getCompany());
            address.setStreet(billingInfo.getAddress());
            address.setCity(billingInfo.getCity());
            address.setZip(billingInfo.getZipcode());
            address.setCountry(getCountryName(billingInfo.getCountry()));
            address.setCountryCoded(getCountryISO2(billingInfo.getCountry()));
            address.setEmail(billingInfo.getEmail());
            parties.add(new Party(PartyRoleEnum.supplier, address));

            // The summary holds the row count and the order-head total price.
            order.setOrderSummary(new OrderSummary(obs.getOrder_rows().size(), oh.getPrice()));

            List<OrderItemList> items = new ArrayList<>();
            for (Order_row or : obs.getOrder_rows()) {
                OrderItemList item = new OrderItemList();
                item.setLineItemId(Long.toString(or.getId()));
                item.setQuantity(or.getQuantity());
                item.setProductPriceFix(or.getPrice());
                item.setPriceLineAmount(or.getPrice_total());
                ProductId product = new ProductId();
                product.setDescriptionShort(or.getTitle());
                item.setProductId(product);
                // Takes the first row-supplier record whose order_row equals this row's id.
                Order_row_supplier ors = obs.getOrder_rows_supplier().stream()
                        .filter(o -> o.getOrder_row().equals(or.getId()))
                        .findFirst().orElseThrow(() -> new SupplierException("SUPPLIER_APP_ERROR", this.getClass().getSimpleName() + ".orderToJson", "Order_rows_supplier not found for Order_row " + or.getId()));

                OrderRowProduct orp = new OrderRowProduct(or.getProduct_info());

                // For parent or variation products the order unit is the supplier prefix, an
                // underscore and the product sku, so prefix "AB" and sku "123" give "AB_123";
                // otherwise the row-supplier sku is used.
                if (StringUtils.isNotEmpty(or.getSku_parent()) || StringUtils.isNotEmpty(orp.getSku_variation())) {
                    String skuPrefix = orp.getSupplier_sku_prefix() + "_";
                    item.setOrderUnit(skuPrefix + orp.getSku());
                } else {
                    item.setOrderUnit(ors.getSku());
                }
                items.add(item);
            }

            order.setOrderItemList(items);
        } else {
            throw new SupplierException("SUPPLIER_APP_ERROR", this.getClass().getSimpleName() + ".buildOrder", "Dati di fatturazione mancanti: vedi impostazioni Veldeza del fornitore");
        }
        return order;
    }

    /**
     * Each failure affects only its own bundle. Throttling is passed to handleThrottlingException
     * and the bundle stays on. Any other exception sets an error message with the stack trace and
     * switches the bundle off.
     */
    private void sendOrders(List<OrderBundleSupplier> orders) {
        for (OrderBundleSupplier obs : orders) {
            try {
                OrderHeadSupplierDriverInfo driver_info = obs.getOrderDriverInfo();
                JacobOrder order = buildOrder(obs);
                // In debug mode the outgoing JSON is stored before submission, so it is kept even
                // if the submit fails.
                if (Boolean.TRUE.equals(systemBundle.getDebugMode())) {
                    driver_info.setProperty(OrderHeadSupplierDriverInfo.Property.order_sent, om.convertValue(order, JsonNode.class));
                }
                // validateOrderToSend returns true for every order.
                if (validateOrderToSend(obs, order)) {
                    RequestParameters params = buildRequestParameters();
                    String response = apiServer.submitOrder(params, order);
                    // The raw response string is stored as received.
                    driver_info.setProperty(OrderHeadSupplierDriverInfo.Property.order_response, response);
                    updateOrderSent(obs, response);
                    obs.logHistorySupplier(HistoryRecord.Action.SENT);
                }

            }catch (ThrottlingException tex) {
                handleThrottlingException(obs);
            }catch (Exception ex) {
                obs.setOrderHeadSupplierMessage("error", "SUPPLIER_APP_ERROR", "Error on sending order " + obs.getOrder_head_supplier().getId() + ": " + (ex instanceof BaseException ? ((BaseException) ex).getOriginalMessage() : ex.getMessage()) + "\n\n" + Throwables.getStackTraceAsString(ex));
                obs.switchOffOrder();
            }
        }
    }

    /**
     * Uses the order-head id, so a head with a null id throws here.
     */
    private String buildCustomerOrderId(OrderBundleSupplier obs) {
        Order_head oh = obs.getOrder_head();
        return oh.getId().toString();
    }


    /**
     * Marks the bundle pending and copies the supplier code onto the head-supplier record and
     * every order row, so the next run polls it.
     */
    public void updateOrderSent(OrderBundleSupplier obs, String response) {
        obs.getOrder_head_supplier().setModified(new Date());
        obs.getOrder_head_supplier().setStatus("pending");
        String order_supplier_code = buildCustomerOrderId(obs);
        obs.getOrder_head_supplier().setCode(order_supplier_code);
        obs.getOrder_rows().forEach(or -> or.setOrder_supplier_code(order_supplier_code));
        obs.getOrder_head_supplier().setPending(1);
        obs.getOrder_head_supplier().setDate_pending(new Date());

    }

    /**
     * Makes two calls using the stored supplier code. The dispatch call is made only when the
     * document status reports the dispatch available; otherwise a note is stored and the status is
     * left unchanged.
     */
    public void retrieveOrderStatus(OrderBundleSupplier obs) {
        try {
            OrderHeadSupplierDriverInfo driver_info = obs.getOrderDriverInfo();
            RequestParameters params = buildRequestParameters();
            params.setSValue(obs.getOrder_head_supplier().getCode());
            GetDocumentStatusResponse documentStatus = apiServer.getDocumentStatus(params);
            // A missing dispatch section, or an availability of null or false, skips the dispatch
            // call.
            if (documentStatus.getDispatch() != null && Boolean.TRUE.equals(documentStatus.getDispatch().getAvailable())){
                GetOrderDispatchResponse response = apiServer.getOrderDispatch(params);
                driver_info.setProperty(OrderHeadSupplierDriverInfo.Property.order_status_response, om.convertValue(response, JsonNode.class));
                updateOrderStatus(obs, response);
                obs.logHistorySupplier(HistoryRecord.Action.READ_STATUS, driver_info.getPropertyAsString(OrderHeadSupplierDriverInfo.Property.lastStatusReceived));
            } else {
                driver_info.setProperty(OrderHeadSupplierDriverInfo.Property.order_status_response, "Dispatch document not yet available");
            }
        }catch (ThrottlingException t) {
            handleThrottlingException(obs);
        }catch (Exception ex) {
            // Unlike sendOrders, this path does not switch the bundle off; its error message class
            // makes the next processOrders run switch it off.
            obs.setOrderHeadSupplierMessage("error", "SUPPLIER_APP_ERROR", "Error on sending order " + obs.getOrder_head_supplier().getId() + ": " + (ex instanceof BaseException ? ((BaseException) ex).getOriginalMessage() : ex.getMessage()) + Throwables.getStackTraceAsString(ex));
        }
    }

    /**
     * Nothing changes unless the dispatch carries a non-blank tracking URL, so the order stays
     * pending and is polled again.
     */
    public void updateOrderStatus(OrderBundleSupplier obs, GetOrderDispatchResponse response) {
        Order_head_supplier ohs = obs.getOrder_head_supplier();
        OrderHeadSupplierDriverInfo driverInfo = obs.getOrderDriverInfo();

        String order_supplier_code = ohs.getCode();

        String carrierTrackingLink = response.getDispatchNotificationHeader().getDispatchNotificationInfo().getTrackingTracingUrl();
        if (StringUtils.isNotBlank(carrierTrackingLink)) {
            // The shipment id becomes the tracking code on the order head, every row and the
            // driver info.
            String tracking = response.getDispatchNotificationHeader().getDispatchNotificationInfo().getShipmentId();
            Date shipDate = response.getDispatchNotificationHeader().getGenerationDate();
            obs.getOrder_rows().forEach(or -> {
                or.setTracking(tracking);
                or.setDate_shipping(shipDate);
            });
            obs.getOrder_head().setTracking(tracking);
            obs.getOrder_head().putCourierInfoField(Order_head.CourierInfoField.TRACKING_URL, carrierTrackingLink);
            obs.getOrder_head().setDate_shipping(shipDate);
            obs.getOrder_head_supplier().setDate_shipped(shipDate);
            driverInfo.setTrackingCode(tracking);
            obs.getOrder_head_supplier().setPending(0);
            // Shipped status makes processOrders move the order head to sent in its second pass.
            obs.getOrder_head_supplier().setStatus("shipped");

            // Every row-supplier record is marked as confirmed for its full ordered quantity.
            for(Order_row_supplier ors:obs.getOrder_rows_supplier()) {
                // setto a quantità confermata come quantità spedita
                ors.setQuantity_confirmed(ors.getQuantity());
            }
            obs.getOrder_head_supplier().setModified(new Date());
        }
    }


    private boolean validateOrderToSend(OrderBundleSupplier obs, JacobOrder order) throws Exception {
        return true;
    }

    /**
     * Tries sku_noprefix first, then the product sku, then the row sku without its catalog-id
     * prefix, and finally the raw row sku; a null row gives an empty string.
     */
    protected String getProductSku(Order_row or) {
        if (or != null) {
            OrderRowProduct orp = new OrderRowProduct(or.getProduct_info());
            if (StringUtils.isNotBlank(orp.getSku_noprefix())) {
                return orp.getSku_noprefix();
            } else if (StringUtils.isNotBlank(orp.getSku())) {
                return orp.getSku();
            } else if ((orp.getCatalog_id() != null) && (or.getSku().startsWith(orp.getCatalog_id().toString() + "_"))) { // eg: 8333_EL-1648-P900B
                // Skipping the catalog id's length plus one also drops the underscore that follows
                // it.
                String skuNoPrefix = or.getSku().substring(orp.getCatalog_id().toString().length() + 1); // 8333_EL-1648-P900B --> EL-1648-P900B
                return skuNoPrefix;
            } else {
                return or.getSku();
            }
        }
        return "";
    }

}
