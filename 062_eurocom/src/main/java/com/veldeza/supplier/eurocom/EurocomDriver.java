/*
 * Sends supplier orders to the Eurocom REST API and records the outcome on each order bundle.
 * processOrders checks that every bundle has a saved id, calls buildOrders, and then picks the
 * bundles whose supplier status is "none" or "standby". It hands them to sendOrders in groups of
 * up to ten. For each order, sendOrders builds an ApiOrder with buildOrder, checks it with
 * validateOrderToSend, posts it through apiServer and applies the reply with updateOrderSent. A
 * final pass over all bundles handles fatal messages, pending timeouts and shipped orders. The
 * methods share the apiServer client plus the systemBundle and mapper used from the SupplierDriver
 * base.
 */
package com.veldeza.supplier.eurocom;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.veldeza.common.dto.ContactInfoDto;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_head_supplier;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.company.Order_row_supplier;
import com.veldeza.common.model.json.CompanySupplierDefinitionProperties;
import com.veldeza.common.model.json.HistoryRecord;
import com.veldeza.common.model.json.OrderHeadSupplierDriverInfo;
import com.veldeza.common.model.json.OrderRowProduct;
import com.veldeza.common.model.json.SupplierSetting;
import com.veldeza.common.rest.exceptions.RestException;
import com.veldeza.common.rest.exceptions.ThrottlingException;
import com.veldeza.supplier.OrderBundleSupplier;
import com.veldeza.supplier.OrdersBundleSupplier;
import com.veldeza.supplier.SupplierDriver;
import com.veldeza.supplier.SupplierException;
import com.veldeza.supplier.SystemBundleSupplier;
import com.veldeza.supplier.eurocom.enums.MessageCodeEnum;
import com.veldeza.supplier.eurocom.rest.APIServer;
import com.veldeza.supplier.eurocom.rest.ApiOrder;
import com.veldeza.supplier.eurocom.rest.ApiOrderProduct;
import com.veldeza.supplier.eurocom.rest.ApiResponse;
import com.veldeza.supplier.eurocom.rest.RequestParameters;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EurocomDriver extends SupplierDriver {

    private static final Logger logger = LoggerFactory.getLogger(EurocomDriver.class);
    /**
     * REST client used by sendOrders for createOrder; each constructor creates a new one.
     */
    private APIServer apiServer;

    public EurocomDriver() {
        apiServer = new APIServer();
    }

    /**
     * wsUri is passed straight to the APIServer constructor; like the no-argument constructor,
     * this one sets no system bundle.
     */
    public EurocomDriver(String wsUri) {
        apiServer = new APIServer(wsUri);
    }

    /**
     * Only this constructor receives a system bundle, which it passes to super and also stores
     * through setSystemBundle before creating the client.
     */
    public EurocomDriver(SystemBundleSupplier systemBundle) throws Exception {
        super(systemBundle);
        this.setSystemBundle(systemBundle);
        apiServer = new APIServer();
    }


    public static Boolean isAutomaticOrdersSupported() throws Exception {
        return true;
    }


    /**
     * Utils
     */
    private RequestParameters buildRequestParameters(SystemBundleSupplier systemBundle) {
        // Credentials are copied only when a supplier setting exists, and stay unset otherwise.
        // Caller ID, courier and payment method are always read from the definition's API section,
        // so getDefinitionData().getApi() must not be null.
        RequestParameters request = new RequestParameters();

        SupplierSetting supplierSetting = systemBundle.getSupplierSetting();
        if (supplierSetting != null) {
            request.setUsername(supplierSetting.getUsername());
            request.setPassword(supplierSetting.getPassword());
        }

        // Aggiungo i parametri specifici per il supplier
        request.setCallerID(systemBundle.getDefinitionData().getApi().getCustomerCode());
        request.setCourier(systemBundle.getDefinitionData().getApi().getCourierCode());
        request.setPaymentMethod(systemBundle.getDefinitionData().getApi().getPaymentMethod());

        return request;
    }

    /**
     * Order processing
     */
    private JsonNode getDriverInfoInitIfNeeded(Order_head_supplier ohs) {
        JsonNode driverInfo = ohs.getDriver_info();
        return driverInfo;
    }

    /**
     * Size at which processOrders flushes its pending list to sendOrders. Each order in a flush
     * still gets its own createOrder call, so this limits orders per flush, not per HTTP request.
     */
    private static final int MAX_ORDERS_PER_REQUEST = 10;

    /**
     * Runs in three passes over the same bundles: validate ids, choose and send eligible orders in
     * batches, then post-process every bundle, including ones that were not sent.
     */
    @Override
    public void processOrders(OrdersBundleSupplier orders) {

        for (OrderBundleSupplier ob : orders.getOrderBundles()) {
            // Both a null id and an id of 0 count as missing, so one unsaved bundle aborts the
            // whole run before anything is sent.
            if (ob.getOrder_head_supplier().getId() == null || ob.getOrder_head_supplier().getId() == 0) {
                throw new RuntimeException("order_head_supplier.id is missing, ensure record are saved with its own id before passing them to driver");
            }
        }

        // Called before the loops below, which read the message class and status that each bundle
        // has afterwards.
        buildOrders(orders);

    	//
        // Preparo lista degli ordini da inviare al fornitore (se lo stato dell'ordine è vuoto o in standby)
        //
        List<OrderBundleSupplier> ordersToSend = new ArrayList<>();
        for (OrderBundleSupplier ob : orders.getOrderBundles()) {

            // Bundles already in "error" or "fatal" are switched off and skipped, so they are
            // neither promoted to pending nor sent.
            if (ob.getOrder_head_supplier().getMessage_class().equals("error") || ob.getOrder_head_supplier().getMessage_class().equals("fatal")) {
                // Error cases
                ob.switchOffOrder();
                continue;
            }

            // An order that already has a supplier code but still shows "none" or "standby" is
            // moved to pending here. The switch below then takes the default branch, so the order
            // is not sent again.
            if (!ob.getOrder_head_supplier().getCode().isEmpty() && (ob.getOrder_head_supplier().getStatus().equals("none") || ob.getOrder_head_supplier().getStatus().equals("standby"))) {
                // Se l'ordine ha già una supplier_order_id, e lo stato è ancora vuoto o in standby
                // imposto lo stato su pending
                ob.getOrder_head_supplier().setStatus("pending");
                ob.getOrder_head_supplier().setPending(1);
                ob.getOrder_head_supplier().setDate_pending(new Date());
            }

            // Only "none" and "standby" are sending candidates. Any other status, including the
            // "pending" just set, clears the pending flag.
            switch (ob.getOrder_head_supplier().getStatus()) {
                case "none":
                case "standby":
                    // Se l'ordine ha una supplier_order_id non lo invio al fornitore e lo segnalo come errore
                    if (!StringUtils.isBlank(ob.getOrder_head_supplier().getCode())) {
                        ob.setOrderHeadSupplierMessage("fatal", "SUPPLIER_APP_ERROR", "The supplier order has been already created!");
                        ob.switchOffOrder();
                    } else {
                        ordersToSend.add(ob);
                        // Flushes every ten eligible orders. For example, 23 eligible bundles give
                        // two flushes of 10 inside the loop, and the remaining 3 are sent after
                        // it.
                        if (ordersToSend.size() >= MAX_ORDERS_PER_REQUEST) {
                            sendOrders(ordersToSend, systemBundle);
                            ordersToSend.clear();
                        }
                    }
                    break;
                default:
                    ob.getOrder_head_supplier().setPending(0);
                    break;
            }
        }

        // Sends the last partial batch, which holds fewer than MAX_ORDERS_PER_REQUEST orders.
        if (!ordersToSend.isEmpty()) {
            sendOrders(ordersToSend, systemBundle);
        }


        //
        // Post processing
        // Per ogni ordine verifica la presenza di errori
    	//  e controlla il timeout di ogni ordine in pending
        //
        for (OrderBundleSupplier ob : orders.getOrderBundles()) {
            // Fatal bundles, whether from earlier passes or from sending, lose their pending flag
            // before the timeout check.
            if (ob.getOrder_head_supplier().getMessage_class().equals("fatal")) {
                ob.getOrder_head_supplier().setPending(0);
            }

            // A bundle for which isOrderSupplierPendingTimeout reports true gets a fatal message
            // and is switched off.
            if (isOrderSupplierPendingTimeout(ob)) {
                ob.setOrderHeadSupplierMessage("fatal", "SUPPLIER_APP_ERROR", "The order request status gone timeout");
                ob.switchOffOrder();
            }

            // Se l'ordine è in stato shipped lo imposto in stato sent
            if (ob.getOrder_head_supplier().getStatus().equals("shipped")) {
                // When the supplier reports "shipped", the head status moves to "sent", and the
                // previous head status is kept in status_old.
                ob.getOrder_head().setStatus_old(ob.getOrder_head().getStatus());	// Salvo lo stato precedente
                ob.getOrder_head().setStatus("sent");
            }
            // Every bundle leaves processOrders with pending set to 0, whatever happened above.
            ob.getOrder_head_supplier().setPending(0);
        }

    }


    /**
     * Build an order into original supplier order
     */
    protected ApiOrder buildOrder(OrderBundleSupplier obs, SystemBundleSupplier systemBundle) throws Exception {
        // Maps one bundle to the supplier payload: billing address from the company definition,
        // shipping address from the order head, and one product line per order row.
        ApiOrder payload = new ApiOrder();

        Order_head oh = obs.getOrder_head();

        // The head id is used as the order id, so it must not be null.
        payload.setOrdersId(oh.getId().toString());
        payload.setCallerID(systemBundle.getDefinitionData().getApi().getCustomerCode());
        payload.setCustomerMetodoPagamento(systemBundle.getDefinitionData().getApi().getPaymentMethod());
        payload.setCustomerSpedizioniere(systemBundle.getDefinitionData().getApi().getCourierCode());
        // The same literal ETag value is sent with every order.
        payload.setDataETag("W/\\\"JzE5OzgwMDE0ODM1MjExMzk5NzU2MjIxOzAwOyc=\\\"");

        //
        // Invoice addresses  (CustomerXXX)
        //
        CompanySupplierDefinitionProperties billing = systemBundle.getDefinitionData().getBilling();
        // Invoice (billing) fields are filled from the definition's billing data, not from the
        // order.
        payload.setCustomerinvoice(false); // IMPORTANT this should be always false for Eurocom

        payload.setCompanyname(billing.getCompany());
        // Falls back to the company name when the billing name is blank.
        payload.setCustomerfirstname((StringUtils.isBlank(billing.getName())) ? billing.getCompany() : billing.getName());
        payload.setCustomersstreetaddress(billing.getAddress());
        payload.setCustomercity(billing.getCity());
        // Country is converted with getCountryISO2 and province with getProvinceAbbr before being
        // sent.
        payload.setCustomercountry(getCountryISO2(billing.getCountry()));
        payload.setCustomercounty(getProvinceAbbr(billing.getProvince()));
        payload.setCustomerzip(billing.getZipcode());

        //
        // Shipping addresses (CustomerXXX1)
        //
        ContactInfoDto contact = ContactInfoDto.from(oh);

        payload.setCustomername(contact.getName());
        // The two address lines are joined with one space.
        payload.setCustomerstreetaddress(contact.getAddress1() + " " + contact.getAddress2());
        payload.setCustomerzip1(contact.getZip());
        payload.setCustomercity1(contact.getCity());
        String country1 = getCountryISO2(contact.getCountry());
        payload.setCustomercountry1(country1);
        // The shipping county is sent only for Italy, compared without case, so "it" also matches.
        // For "FR" the county is an empty string.
        if ("IT".equalsIgnoreCase(country1)) {
            payload.setCustomercounty1(getProvinceAbbr(contact.getProvince()));
        } else {
            payload.setCustomercounty1("");
        }
        payload.setCustomercell(contact.getMobile());
        payload.setCustoertelephone(contact.getPhone());

        //
        // Ordered products
        //

        List<ApiOrderProduct> items = new ArrayList<ApiOrderProduct>();
        // Line numbers step by 10000: the first, second and third rows get 10000, 20000 and 30000.
        int linenoCounter = 1;
        double total = 0d;

        for (Order_row or : obs.getOrder_rows()) {
            ApiOrderProduct item = new ApiOrderProduct();

            item.setDataETag("W/\\\"JzIwOzEyODk3ODMwMzUxMDM0OTA3Mjk1MTswMDsn\\\"");
            item.setStoragecode("M01");
            item.setOrdersId(or.getId().toString());
            item.setQuantity(or.getQuantity());
            item.setProductprice(or.getPrice_cost());
            item.setLineno(linenoCounter * 10000);
            linenoCounter++;

            // Rows missing quantity or price are left out of the total. For example, 2 × 5.5 plus
            // 1 × 3.0 gives an order total of 14.0.
            if (item.getQuantity() != null && item.getProductprice() != null) {
                total += item.getQuantity() * item.getProductprice();
            }
            // Finds the supplier row whose order_row matches this row's id. If none is found, the
            // SupplierException thrown here reaches sendOrders, which marks the bundle with an
            // error and switches it off.
            Order_row_supplier ors = obs.getOrder_rows_supplier()
                    .stream()
                    .filter(o -> o.getOrder_row().equals(or.getId()))
                    .findFirst()
                    .orElseThrow(() -> new SupplierException("SUPPLIER_APP_ERROR", getClass().getSimpleName() + ".orderToJson", "Order_rows_supplier not found for Order_row " + or.getId()));

            OrderRowProduct orp = new OrderRowProduct(or.getProduct_info());
            // When both sku_parent and sku_variation are empty, the row is a base product and uses
            // the supplier row's SKU. Otherwise the code is built from the supplier SKU prefix and
            // the product SKU: prefix "AB" and SKU "123" give "AB_123".
            if (!StringUtils.isNotEmpty(or.getSku_parent()) && !StringUtils.isNotEmpty(orp.getSku_variation())) {
                //BASE
                //SKU Fornitore
                item.setProductcode(ors.getSku());
            } else {
                //VARIANT
                //Prefisso Supplier Sku + "_" SKU PRINCIPALE
                String skuPrefix = orp.getSupplier_sku_prefix() + "_";
                item.setProductcode(skuPrefix + orp.getSku());
            }

            items.add(item);
        }

        payload.setProducts(items);
        payload.setOrderTotal(total);

        return payload;
    }

    private void sendOrders(List<OrderBundleSupplier> orders, SystemBundleSupplier systemBundle) {
    	/*
    	 * Send on supplier
    	 */
        for (OrderBundleSupplier obs : orders) {
            // Each order has its own try block, so one failure marks only that bundle and the loop
            // continues, except after a timeout.
            try {
                OrderHeadSupplierDriverInfo driver_info = obs.getOrderDriverInfo();

                ApiOrder order = buildOrder(obs, systemBundle);

                // The outgoing payload is stored in driver info only in debug mode.
                if (Boolean.TRUE.equals(systemBundle.getDebugMode())) {
                    driver_info.setProperty(OrderHeadSupplierDriverInfo.Property.order_sent,
                            mapper.convertValue(order, JsonNode.class));
                }

                // A failed validation has already switched the bundle off, so no request is made
                // for it.
                if (validateOrderToSend(obs, order)) {
                    RequestParameters params = buildRequestParameters(systemBundle);
                    ApiResponse<ApiOrder> response = apiServer.createOrder(params, order);

                    // The response object is always stored in driver info, not only in debug mode,
                    // before status and code are updated and a SENT history record is logged.
                    driver_info.setProperty(OrderHeadSupplierDriverInfo.Property.order_response,
                            mapper.convertValue(response.getObj(), JsonNode.class));
                    updateOrderSent(obs, response.getObj());
                    obs.logHistorySupplier(HistoryRecord.Action.SENT);
                }

            } catch (ThrottlingException tex) {
                // A throttled order is passed to handleThrottlingException and the loop moves on
                // to the next order.
                handleThrottlingException(obs);
            } catch (Exception ex) {
                boolean timeout = false;
                if (ex instanceof RestException) {
                    RestException rex = (RestException) ex;
                    if (rex.getCode().equals("TIMEOUT")) {
                        handleThrottlingException(obs);
                        timeout = true;
                    }
                }
                // A REST error with code "TIMEOUT" is handled like throttling but then ends the
                // loop, so later orders in this batch are not sent during this call.
                if (timeout) {
                    // If timeout then manage like a throttling;
                    break;
                }
                // Any other failure stores the message and the full stack trace. For BaseException
                // the original message is used instead of getMessage.
                obs.setOrderHeadSupplierMessage("error", "SUPPLIER_APP_ERROR", "Error on sending order " + obs.getOrder_head_supplier().getId() + ": " + ((ex instanceof BaseException) ? ((BaseException) ex).getOriginalMessage() : ex.getMessage()) + Throwables.getStackTraceAsString(ex));
                obs.switchOffOrder();
            }
        }

    }

    /**
     * Always updates the modified date and clears pending. An OK message code accepts the order
     * and stores the supplier's order id; any other code marks it refused with an error.
     */
    public void updateOrderSent(OrderBundleSupplier obs, ApiOrder response) {
        obs.getOrder_head_supplier().setModified(new Date());
        if (MessageCodeEnum.OK.equals(response.getMessageCode())) {
            obs.getOrder_head_supplier().setStatus("accepted");

            String order_supplier_code = response.getOrdersId();

            // If a supplier code was already present, a DUPLICATION record is logged. The comment
            // stays empty when the codes match without case, as "abc1" and "ABC1" do; otherwise it
            // reads, for example, "previous code X7".
            if (StringUtils.isNotEmpty(obs.getOrder_head_supplier().getCode())) {
                // Ho già una supplier_code
                // controllo che non sia diversa da quella che ho ricevuto
                String comment = "";
                if (obs.getOrder_head_supplier().getCode().compareToIgnoreCase(order_supplier_code) != 0) {
                    comment = "previous code " + obs.getOrder_head_supplier().getCode();
                }
                obs.logHistorySupplier(HistoryRecord.Action.DUPLICATION, comment);
            }

            // The new supplier code replaces any earlier one on the head supplier record and is
            // copied to every order row.
            obs.getOrder_head_supplier().setCode(order_supplier_code);
            obs.getOrder_rows().forEach(or -> or.setOrder_supplier_code(order_supplier_code));

        } else {
            obs.getOrder_head_supplier().setStatus("refused");
            // The supplier's message description is added to the error text.
            obs.setOrderHeadSupplierMessage("error", "SUPPLIER_APP_ERROR", "Error on sending order " + response.getMessageDescription());
        }
        obs.getOrder_head_supplier().setPending(0);
    }

    private boolean validateOrderToSend(OrderBundleSupplier obs, ApiOrder order) throws Exception {
        // Collects every problem before deciding, so one message reports all product and address
        // faults together.
        List<String> errors = new ArrayList<>();

        // Each product is checked for a non-blank product code and a quantity above 0; that row's
        // failures are joined with commas under a "Product malformed" prefix.
        order.getProducts().forEach(item -> {
            List<String> rowErrors = new ArrayList<>();

            String value = item.getProductcode();
            if (StringUtils.isBlank(value)) {
                rowErrors.add("sku must be not blank");
            }

            Integer q = item.getQuantity();
            if (q <= 0) {
                rowErrors.add("quantity must be greater than 0");
            }

            if (CollectionUtils.isNotEmpty(rowErrors)) {
                errors.add("Product malformed: " + Joiner.on(",").join(rowErrors));
            }
        });

        List<String> addrErrors = new ArrayList<>();

        // Only shipping (CustomerXXX1) fields and the shipping name are checked; billing fields
        // are not validated.
        String value = order.getCustomername();
        if (StringUtils.isBlank(value)) {
            addrErrors.add("name must be not blank");
        }

        value = order.getCustomercity1();
        // Customercity1 must not be blank and may have at most 35 characters.
        if (StringUtils.isBlank(value) || value.length() > 35) {
            addrErrors.add("city must be not blank and maximum 35 characters");
        }

        value = order.getCustomerzip1();
        if (StringUtils.isBlank(value)) {
            addrErrors.add("zipcode must be not blank");
        }

        value = order.getCustomercountry1();
        // Customercountry1 must be exactly 2 characters, the ISO2 form produced by getCountryISO2.
        if (StringUtils.isBlank(value) || (value.length() != 2)) {
            addrErrors.add("country must be 2 characters length");
        }

        // Address failures are grouped under one "Shipping address malformed" entry, after all
        // product entries.
        if (CollectionUtils.isNotEmpty(addrErrors)) {
            errors.add("Shipping address malformed: " + Joiner.on(",").join(addrErrors));
        }

        // Se ci sono errori nell'array li metto nell'errore dentro la scheda di ordine_supplier
        // e non lo invio al fornitore
        if (CollectionUtils.isNotEmpty(errors)) {

            // All groups are joined with commas, for example "Product malformed: quantity must be
            // greater than 0,Shipping address malformed: zipcode must be not blank". The bundle is
            // then switched off, and false stops the send.
            obs.appendOrderHeadSupplierMessage("error", "SUPPLIER_APP_ERROR", Joiner.on(",").join(errors));
            obs.switchOffOrder();
            return false;
        }
        return true;
    }

    /**
     * Picks the SKU in order of preference: product info sku_noprefix, then product info sku, then
     * the row SKU. The row SKU has its catalog prefix removed when hasCatalogPrefix reports one.
     */
    @Override
    protected String getProductSku(Order_row or) {
        OrderRowProduct orp = new OrderRowProduct(or.getProduct_info());
        if (StringUtils.isNotBlank(orp.getSku_noprefix())) {
            return orp.getSku_noprefix();
        } else if (StringUtils.isNotBlank(orp.getSku())) {
            return orp.getSku();
        } else {
            if (orp.getCatalog_id() != null && hasCatalogPrefix(or.getSku(), orp.getCatalog_id().toString())) {
                // This skips the catalog id plus two separator characters. For example, catalog 42
                // and SKU "42__X9" give "X9"; "42ABX9" is kept whole.
                String skuNoPrefix = or.getSku().substring(orp.getCatalog_id().toString().length() + 2);
                return skuNoPrefix;
            } else {
                // Used when there is no catalog id or hasCatalogPrefix returns false; the row SKU
                // is returned unchanged.
                return or.getSku();
            }
        }
    }
}
