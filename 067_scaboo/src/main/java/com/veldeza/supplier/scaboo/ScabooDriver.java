/*
 * Sends new supplier orders to a remote order API in batches and polls the status of orders
 * already placed there, updating each bundle's head-supplier record as it goes. processOrders runs
 * the inherited buildOrders first, then routes each bundle by status. New bundles are queued and
 * posted through sendOrders, which builds requests with buildOrderSend, filters them with
 * reviseOrderToSend and hands the reply to OrderScaboo. Pending, accepted and shipped bundles are
 * polled one at a time through retrieveOrderStatus. A final pass stops polling on fatal messages,
 * expires timed-out pending orders and marks the order head "sent" once the supplier status is
 * "shipped". The inherited systemBundle supplies the company id, remote server and username used
 * by every request.
 */
package com.veldeza.supplier.scaboo;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.ProtocolSettings;
import com.veldeza.common.dto.ContactInfoDto;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.company.Order_row_supplier;
import com.veldeza.common.model.json.CompanySupplierDefinition;
import com.veldeza.common.model.json.CompanySupplierDefinitionProperties;
import com.veldeza.common.model.json.HistoryRecord;
import com.veldeza.common.model.json.OrderHeadSupplierDriverInfo;
import com.veldeza.common.model.json.OrderRowProduct;
import com.veldeza.marketplace.MpZipUtils;
import com.veldeza.supplier.OrderBundleSupplier;
import com.veldeza.supplier.OrdersBundleSupplier;
import com.veldeza.supplier.SupplierDriver;
import com.veldeza.supplier.SupplierException;
import com.veldeza.supplier.SystemBundleSupplier;
import com.veldeza.supplier.scaboo.rest.OrderResponse;
import com.veldeza.supplier.scaboo.rest.OrderSend;
import com.veldeza.supplier.scaboo.rest.OrderSendAddress;
import com.veldeza.supplier.scaboo.rest.OrderSendItem;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

public class ScabooDriver extends SupplierDriver {

    private static final Logger logger = LoggerFactory.getLogger(ScabooDriver.class);

    /**
     * Base URL for both calls: "order" is appended for the POST and "order/status" for the GET, so
     * the trailing slash is needed to form the paths.
     */
    private final String apiServer = "https://api.scaboo.com/website/";

    /**
     * Batch size for sendOrders: the batch is posted as soon as it holds ten bundles, so 23 new
     * orders give posts of 10, 10 and then 3 after the loop.
     */
    private static final int MAX_ORDERS_PER_REQUEST = 10;

    public ScabooDriver() throws Exception {
    }

    /**
     * Always reports true, so this driver is declared able to place orders automatically.
     */
    public static Boolean isAutomaticOrdersSupported() throws Exception {
        return true;
    }

    @Override
    public void processOrders(OrdersBundleSupplier orders) throws Exception {
        // Every bundle must already have a saved non-zero head-supplier id, because buildOrderSend
        // puts it in the external code; a single missing id aborts the whole run before any
        // request is made.
        for (OrderBundleSupplier ob : orders.getOrderBundles()) {
            if (ob.getOrder_head_supplier().getId() == null || ob.getOrder_head_supplier().getId() == 0)
                throw new Exception("order_head_supplier.id is missing, ensure record are saved with its own id before passing them to driver");
        }

        // The inherited buildOrders runs before routing, and the loop below reads the message
        // class, code and status of each head-supplier record only after it.
        buildOrders(orders);

        List<OrderBundleSupplier> ordersToSend = new ArrayList<>();

        for (OrderBundleSupplier ob : orders.getOrderBundles()) {

            // Bundles already flagged "error" or "fatal" are switched off and skipped, so they are
            // neither sent nor polled in this run.
            if (ob.getOrder_head_supplier().getMessage_class().equals("error")
                    || ob.getOrder_head_supplier().getMessage_class().equals("fatal")) {
                // if an error is flagged, the order is switched off
                ob.switchOffOrder();
                continue;
            }

            // backends already created orders are considered as pending
            if (!ob.getOrder_head_supplier().getCode().isEmpty()
                    && (ob.getOrder_head_supplier().getStatus().equals("none") || ob.getOrder_head_supplier().getStatus().equals("standby"))
            ) {
                // A record that already holds a supplier code but still says "none" or "standby"
                // is promoted to "pending" with a pending timestamp, so the switch below polls it
                // instead of creating it a second time.
                ob.getOrder_head_supplier().setStatus("pending");
                ob.getOrder_head_supplier().setPending(1);
                ob.getOrder_head_supplier().setDate_pending(new Date());
            }
            // Routes by supplier status; any status not listed (for example "cancelled") falls to
            // default, which only sets pending to 0 so the record is no longer polled.
            switch (ob.getOrder_head_supplier().getStatus()) {
                case "none":
                case "standby":
                    // A non-blank code here means the supplier order exists already; the bundle
                    // gets a fatal message and is switched off rather than being sent twice.
                    if (!StringUtils.isBlank(ob.getOrder_head_supplier().getCode())) {
                        ob.setOrderHeadSupplierMessage("fatal", "SUPPLIER_APP_ERROR", "The supplier order has been already created!");
                        ob.switchOffOrder();
                    } else {
                        ordersToSend.add(ob);
                        // Flushes the batch at the limit and clears the list so the same bundle is
                        // never posted in two batches.
                        if (ordersToSend.size() >= MAX_ORDERS_PER_REQUEST) {
                            sendOrders(ordersToSend, systemBundle);
                            ordersToSend.clear();
                        }
                    }
                    break;
                case "pending":
                case "accepted":
                case "shipped":
                    // Polled synchronously, one HTTP call per bundle; failures are recorded on the
                    // bundle by retrieveOrderStatus and never thrown here.
                    retrieveOrderStatus(ob, systemBundle);
                    break;

                default:
                    ob.getOrder_head_supplier().setPending(0);

            }
        }

        if (!ordersToSend.isEmpty()) {
            // Posts whatever is left after the loop, from 1 to 9 bundles; nothing is posted when
            // the list is empty.
            sendOrders(ordersToSend, systemBundle);
        }

        // further checks based on order statuses
        for (OrderBundleSupplier ob : orders.getOrderBundles()) {

            // driver signaled fatal error --> stop polling (switch off the record)
            if (ob.getOrder_head_supplier().getMessage_class().equals("fatal")) {
                // A fatal message set anywhere above, including by sendOrders or
                // retrieveOrderStatus, stops further polling of this record.
                ob.getOrder_head_supplier().setPending(0);
            }

            // discard orders whose pending status has timed out
            if (isOrderSupplierPendingTimeout(ob)) {
                ob.setOrderHeadSupplierMessage("fatal", "SUPPLIER_APP_ERROR", "The order request status gone timeout");
                ob.switchOffOrder();
            }

            if (ob.getOrder_head_supplier().getStatus().equals("shipped")) {
                // The current head status is copied to status_old before it is overwritten with
                // "sent"; swapping the two lines would lose the previous value.
                ob.getOrder_head().setStatus_old(ob.getOrder_head().getStatus());
                ob.getOrder_head().setStatus("sent");
            }

        }

    }

    // extracts the String id and variation of the product to store on Scaboo as SKU value
    protected String getProductSku(Order_row or) {
        // A null row yields an empty string instead of throwing.
        if (or == null) return "";

        OrderRowProduct orp = new OrderRowProduct(or.getProduct_info());
        // With prefix "AB", variation "12-RED" and sku "12", the result is "AB_12-RED"; without a
        // variation it is "AB_12"; a blank prefix, or a blank variation and sku, gives "".
        if (StringUtils.isNotBlank(orp.getSupplier_sku_prefix())) {

            String scabooSkuPrefix = orp.getSupplier_sku_prefix() + "_";
            if (StringUtils.isNotBlank(orp.getSku_variation()))
                return scabooSkuPrefix + orp.getSku_variation();

            if (StringUtils.isNotBlank(orp.getSku()))
                return scabooSkuPrefix + orp.getSku();

        }

        return "";
    }

    /**
     * Turns each bundle into a JSON order; only those passing reviseOrderToSend are added to the
     * result and to validOrders, in the same order, so the position of an order in the payload
     * matches its position in validOrders, which sendOrders relies on when numbering replies. An
     * exception for one bundle marks that bundle "error" and the loop continues with the rest.
     */
    private JSONArray prepareOrdersToSend(
            List<OrderBundleSupplier> orders,
            SystemBundleSupplier systemBundle,
            List<OrderBundleSupplier> validOrders) {

        JSONArray result = new JSONArray();
        ObjectMapper objectMapper = new ObjectMapper();

        for (OrderBundleSupplier obs : orders) {
            try {
                OrderSend order = buildOrderSend(obs, systemBundle);
                if (this.reviseOrderToSend(obs, order)) {
                    // The order is serialized with Jackson and re-parsed into org.json, so the
                    // same content goes into the payload array and, read back as a Jackson tree,
                    // into the driver info as order_sent.
                    JSONObject jsonOrder = new JSONObject(new ObjectMapper().writeValueAsString(order));
                    OrderHeadSupplierDriverInfo driverInfo = obs.getOrderDriverInfo();
                    driverInfo.setProperty(OrderHeadSupplierDriverInfo.Property.order_sent, objectMapper.readTree(jsonOrder.toString()));
                    result.put(jsonOrder);
                    validOrders.add(obs);
                }
            } catch (Exception ex) {
                obs.setOrderHeadSupplierMessage("error", "SUPPLIER_APP_ERROR", "Error on order to json:" + ex.getMessage());
            }
        }
        return result;
    }

    /**
     * Builds one request item per order row; each row must have an Order_row_supplier whose
     * order_row equals the row id, otherwise a SupplierException stops the build for this bundle.
     */
    private OrderSend buildOrderSend(OrderBundleSupplier obs, SystemBundleSupplier systemBundle) throws Exception {
        JSONObject catalogs = new JSONObject();

        List<OrderSendItem> items = new ArrayList<>();
        for (Order_row or : obs.getOrder_rows()) {
            OrderSendItem item = new OrderSendItem();
            item.setOrderRowId(or.getId());
            // Titles longer than 255 characters are cut; a 300-character title becomes its first
            // 254 characters.
            item.setProductName((or.getTitle().length() > 255) ? or.getTitle().substring(0, 254) : or.getTitle());

            Order_row_supplier ors = obs.getOrder_rows_supplier()
                    .stream().filter(o -> o.getOrder_row().equals(or.getId())).findFirst()
                    .orElseThrow(() -> new SupplierException("SUPPLIER_APP_ERROR", getClass().getSimpleName() + ".orderToJson", "Order_rows_supplier not found for Order_row " + or.getId()));

            OrderRowProduct orp = new OrderRowProduct(or.getProduct_info());
            // Rows with neither a parent sku nor a variation send the supplier row sku as product
            // sku. Otherwise the product sku is prefix plus "_" plus the product sku, and the
            // supplier row sku goes in the option field: prefix "AB", sku "100", supplier sku
            // "100-L" gives product "AB_100" and option "100-L".
            if (!StringUtils.isNotEmpty(or.getSku_parent()) && !StringUtils.isNotEmpty(orp.getSku_variation())) {
                item.setProductSku(ors.getSku());
            } else {
                String scabooSkuPrefix = orp.getSupplier_sku_prefix() + "_";
                item.setProductSku(scabooSkuPrefix + orp.getSku());
                item.setOptionSku(ors.getSku());
            }

            item.setQuantity(or.getQuantity());
            items.add(item);

            // Maps each supplier sku to its catalog id; a sku repeated across rows keeps only the
            // last catalog id.
            catalogs.put(ors.getSku(), orp.getCatalog_id());
        }

        OrderSendAddress jsonBillingAddr = null;
        Order_head oh = obs.getOrder_head();
        CompanySupplierDefinition definitionData = this.getDefinitionData();
        // Billing data comes from the company's supplier definition, not from the order; the
        // single name fills first name, last name and company, and the country is converted by
        // getCountryISO3.
        if (definitionData != null && definitionData.getBilling() != null) {
            CompanySupplierDefinitionProperties billingInfo = definitionData.getBilling();
            String name = billingInfo.getName();

            jsonBillingAddr = new OrderSendAddress();
            jsonBillingAddr.setFirstname(name);
            jsonBillingAddr.setLastname(name);
            jsonBillingAddr.setEmail(billingInfo.getEmail());
            jsonBillingAddr.setTelephone(billingInfo.getPhone());
            jsonBillingAddr.setCompany(name);
            jsonBillingAddr.setCompany_id(billingInfo.getVatNumber());
            jsonBillingAddr.setTax_id(billingInfo.getTaxcode());
            jsonBillingAddr.setCod_dest(billingInfo.getDestinationCode());
            jsonBillingAddr.setPec(billingInfo.getPec());
            jsonBillingAddr.setAddress_1(billingInfo.getAddress());
            jsonBillingAddr.setCity(billingInfo.getCity());
            jsonBillingAddr.setPostcode(billingInfo.getZipcode());
            jsonBillingAddr.setCountry(getCountryISO3(billingInfo.getCountry()));
            jsonBillingAddr.setZone(billingInfo.getProvince());
        }

        if (jsonBillingAddr == null) {
            // Without a billing definition the order cannot be built; prepareOrdersToSend catches
            // this and flags the bundle "error".
            throw new SupplierException(
                    "SUPPLIER_APP_ERROR", getClass().getSimpleName() + ".buildOrderSend",
                    "Dati di fatturazione mancanti: vedi impostazioni Veldeza del fornitore");
        }

        OrderSendAddress jsonShippingAddr = new OrderSendAddress();
        // Shipping data comes from the order head contact. The phone falls back to the mobile
        // number when blank, and the country is passed through unconverted, unlike billing.
        ContactInfoDto contact = ContactInfoDto.from(oh);

        jsonShippingAddr.setFirstname(contact.getName());
        jsonShippingAddr.setLastname(contact.getName());
        jsonShippingAddr.setTelephone(StringUtils.isBlank(contact.getPhone()) ? contact.getMobile() : contact.getPhone());

        // The second address line is appended only when present: "Via Roma 1" and "Scala B" give
        // "Via Roma 1, Scala B".
        String shippingAddress = contact.getAddress1() + (
                StringUtils.isBlank(contact.getAddress2()) ? "" : ", " + contact.getAddress2());
        jsonShippingAddr.setCompany(contact.getName());
        jsonShippingAddr.setAddress_1(shippingAddress);
        jsonShippingAddr.setCity(contact.getCity());
        jsonShippingAddr.setPostcode(contact.getZip());
        jsonShippingAddr.setCountry(contact.getCountry());
        jsonShippingAddr.setZone(contact.getProvince());

        OrderSend jsonOrder = new OrderSend();
        jsonOrder.setItems(items);
        jsonOrder.setBillingAddress(jsonBillingAddr);
        jsonOrder.setShippingAddress(jsonShippingAddr);
        // Currency is fixed to EUR for every order.
        jsonOrder.setCurrency("EUR");

        // The comment field is a JSON string holding the sku-to-catalog map under
        // "sr_origin_catalogs", or "{}" when the map is empty.
        JSONObject comment = new JSONObject();
        if (catalogs.length() > 0) {
            comment.put("sr_origin_catalogs", catalogs);
        }
        jsonOrder.setComment(comment.toString());

        // External code is companyId_headSupplierId: company 7 and record 1532 give "7_1532",
        // which is why processOrders rejects a missing or zero id.
        String uiOrder = String.format("%d_%d", systemBundle.getCompanyId(), obs.getOrder_head_supplier().getId());
        jsonOrder.setExternalCode(uiOrder);
        return jsonOrder;
    }

    /**
     * Posts one batch and applies the reply to each bundle; it never throws, so processOrders
     * continues with the remaining bundles.
     */
    private void sendOrders(List<OrderBundleSupplier> orders, SystemBundleSupplier systemBundle) {

        try {

            List<OrderBundleSupplier> validOrders = new ArrayList<>();
            JSONArray payload = this.prepareOrdersToSend(orders, systemBundle, validOrders);
            // When every order in the batch failed building or validation, the empty payload
            // throws and the outer catch reports the error on every bundle of the batch and
            // switches them all off.
            if (payload.length() == 0)
                throw new SupplierException("SUPPLIER_SYS_ERROR", getClass().getSimpleName() + ".sendOrders - Empty payload");

            String sUrl = this.apiServer + "order";
            ProtocolSettings settings = new ProtocolSettings(sUrl, "POST");
            JSONObject queryParams = new JSONObject();
            // The domain derived from the remote server and the remote username are sent as query
            // parameters for every call.
            queryParams.put("domain", getSupplierDomain(systemBundle));
            queryParams.put("auth", systemBundle.getExchangeFile().getRemote().getUsername());
            settings.setQueryParams(queryParams);

            settings.setConnectTimeout(connectionTimeout);
            settings.setReadTimeout(communicationTimeout);

            settings.setDoOutput(true);
            // The payload is pretty-printed with an indent of 4, encoded as UTF-8 and passed
            // through MpZipUtils.zip under a unique temporary name; the returned bytes are the
            // POST body.
            String tmpFileName = "/tmp/" + this.getName().toLowerCase() + "_supplier_orders." + UUID.randomUUID().toString() + ".txt";
            byte[] postData = MpZipUtils.zip(tmpFileName, payload.toString(4).getBytes(StandardCharsets.UTF_8));
            settings.setPayload(postData);

            JSONObject headers = new JSONObject();
            headers.put("Accept", "application/json; charset=utf-8");
            headers.put("Content-Type", "application/json; charset=utf-8");
            headers.put("Content-Length", Integer.toString(postData.length));

            HttpURLConnection conn = CommonUtils.initHTTPConnection(settings);
            // HttpStatus.valueOf throws IllegalArgumentException for a code Spring does not know;
            // the outer catch then handles it like any send failure.
            HttpStatus responseCode = HttpStatus.valueOf(conn.getResponseCode());
            String httpResponseContent;

            // A 200 body is read with getHttpResponseMessage and any other body with
            // getHttpResponseError; both are then parsed as the same JSON object.
            if (HttpStatus.OK.equals(responseCode)) {
                httpResponseContent = getHttpResponseMessage(conn);
            } else {
                httpResponseContent = getHttpResponseError(conn);
            }

            try {
                // Jackson parse errors are IOExceptions, so they skip the inner catch and reach
                // the outer one, which reports without the response body; the inner catch only
                // handles RuntimeExceptions and attaches the raw body.
                ObjectNode response = new ObjectMapper().readValue(httpResponseContent, ObjectNode.class);
                int i = 1;
                for (OrderBundleSupplier order : validOrders) {
                    OrderScaboo orderScaboo = new OrderScaboo(order);
                    // Each valid order receives the shared response, the HTTP status and its
                    // 1-based position in the batch, in the order prepareOrdersToSend kept, and is
                    // then logged as SENT.
                    orderScaboo.updateOrderSent(responseCode, response, i++);
                    order.logHistorySupplier(HistoryRecord.Action.SENT);
                }
            } catch (RuntimeException re) {
                for (OrderBundleSupplier ob : validOrders) {
                    (new OrderScaboo(ob)).onError("On send orders error reading response", httpResponseContent, re);
                    ob.switchOffOrder();
                }
            }

        } catch (Exception ex) {
            for (OrderBundleSupplier ob : orders) {
                (new OrderScaboo(ob)).onError("Error sending orders", null, ex);
                ob.switchOffOrder();
            }
        }
    }

    private String getSupplierDomain(SystemBundleSupplier systemBundle) {
        String domain = systemBundle.getExchangeFile().getRemote().getServer()
                .replace("http://", "")
                .replace("https://", "")
                .replace("/", "");
        if (domain.startsWith("www.")) {
            domain = domain.substring(4);
        }
        return domain;
    }

    /**
     * Polls one order by its supplier code with GET order/status. A 200 reply must carry result
     * "success" to update the order; any other status must carry result "error" to be applied as
     * an error reply. Every other outcome, and every exception, is recorded through onError, so
     * nothing is thrown to processOrders.
     */
    public void retrieveOrderStatus(OrderBundleSupplier ob, SystemBundleSupplier systemBundle) {

        OrderScaboo orderScaboo = new OrderScaboo(ob);

        try {
            String sUrl = this.apiServer + "order/status";
            ProtocolSettings settings = new ProtocolSettings(sUrl, "GET");
            JSONObject queryParams = new JSONObject();
            queryParams.put("domain", getSupplierDomain(systemBundle));
            queryParams.put("auth", systemBundle.getExchangeFile().getRemote().getUsername());
            queryParams.put("order_id", ob.getOrder_head_supplier().getCode());
            settings.setQueryParams(queryParams);
            settings.setConnectTimeout(connectionTimeout);
            settings.setReadTimeout(communicationTimeout);

            HttpURLConnection conn = CommonUtils.initHTTPConnection(settings);
            HttpStatus responseCode = HttpStatus.valueOf(conn.getResponseCode());

            if (HttpStatus.OK.equals(responseCode)) {
                String httpResponseMessage = getHttpResponseMessage(conn);
                try {
                    OrderResponse orderResponse = new ObjectMapper().readValue(httpResponseMessage, OrderResponse.class);
                    // The comparison ignores case, so "SUCCESS" is accepted too; history is
                    // written only after a successful update.
                    if (!orderResponse.getResult().equalsIgnoreCase("success")) {
                        orderScaboo.onError("on retrieveOrderStatus with responseCode 200 result not 'success'", httpResponseMessage);
                        return;
                    }
                    orderScaboo.updateOrderStatus(orderResponse);
                    ob.logHistorySupplier(HistoryRecord.Action.READ_STATUS);
                } catch (IOException ioe) {
                    logger.error("Error reading response for order status for order_head_supplier {} and shoprapido order_id {}",
                            ob.getOrder_head_supplier().getId(), ob.getOrder_head_supplier().getCode(), ioe);
                    orderScaboo.onError("on retrieveOrderStatus error reading json ", httpResponseMessage, ioe);
                }
            } else {
                String httpResponseMessage = getHttpResponseError(conn);
                try {

                    // An empty error body cannot be parsed, so it is reported with the status code
                    // and no body.
                    if (Strings.isNullOrEmpty(httpResponseMessage)) {
                        orderScaboo.onError("on retrieveOrderStatus with responseCode " +
                                responseCode + " no response message is returned", null);
                        return;
                    }

                    OrderResponse orderResponse = new ObjectMapper().readValue(httpResponseMessage, OrderResponse.class);
                    if (!orderResponse.getResult().equalsIgnoreCase("error")) {
                        orderScaboo.onError("on retrieveOrderStatus with responseCode " +
                                responseCode + " result is not 'error'", httpResponseMessage);
                        return;
                    }
                    // The raw numeric status code is passed on along with the parsed error reply.
                    orderScaboo.onOrderResponseInError(conn.getResponseCode(), orderResponse);
                    ob.logHistorySupplier(HistoryRecord.Action.READ_STATUS);
                } catch (IOException ioe) {
                    logger.error("Error reading error response for order status for order_head_supplier {} and shoprapido order_id {}",
                            ob.getOrder_head_supplier().getId(), ob.getOrder_head_supplier().getCode(), ioe);
                    orderScaboo.onError("on retrieveOrderStatus for responseCode " + responseCode +
                            " error reading json", httpResponseMessage, ioe);
                }
            }
        } catch (IOException ex) {
            // Connection and read failures land here; the RuntimeException branch below covers,
            // for example, an unknown status code or a reply without a result field.
            logger.error("Error during retrieveOrderStatus for order status for order_head_supplier {} and shoprapido order_id {}",
                    ob.getOrder_head_supplier().getId(), ob.getOrder_head_supplier().getCode(), ex);
            orderScaboo.onError("on retrieveOrderStatus unmanaged error", null, ex);
        } catch (RuntimeException ex) {
            logger.error("Error during retrieveOrderStatus for order status for order_head_supplier {} and shoprapido order_id {}",
                    ob.getOrder_head_supplier().getId(), ob.getOrder_head_supplier().getCode(), ex);
            orderScaboo.onError("on retrieveOrderStatus unmanaged error", null, ex);
        }
    }

    /**
     * Checks the built order and repairs item names in place: a blank name is replaced by the
     * product sku and a name over 255 characters is cut to 254. All problems are collected before
     * deciding, so one message lists every fault found.
     */
    private boolean reviseOrderToSend(OrderBundleSupplier obs, OrderSend os) throws Exception {
        List<String> errors = new ArrayList<>();

        os.getItems().forEach(item -> {
            List<String> rowErrors = new ArrayList<>();

            String value = item.getProductName();
            if (StringUtils.isBlank(value))
                item.setProductName(item.getProductSku());
            else if (value.length() > 255)
                item.setProductName(item.getProductName().substring(0, 254));

            value = item.getProductSku();
            // The sku must be non-blank and at most 255 characters; a zero or negative quantity is
            // also rejected.
            if (StringUtils.isBlank(value) || value.length() > 255)
                rowErrors.add("sku must be not blank and maximum 255 characters");

            int ivalue = item.getQuantity();
            if (ivalue <= 0)
                rowErrors.add("quantity must be greater than 0");

            if (CollectionUtils.isNotEmpty(rowErrors))
                errors.add("Product " + item.getOrderRowId() + " malformed: " + Joiner.on(",").join(rowErrors));
        });

        // Billing limits: first and last name up to 64 characters, address, city and country up to
        // 128, email required up to 96, telephone optional up to 32; the postcode is not checked
        // here.
        OrderSendAddress address = os.getBillingAddress();
        List<String> addrErrors = new ArrayList<>();

        String value = address.getFirstname();
        if (StringUtils.isBlank(value) || value.length() > 64)
            addrErrors.add("firstname must be not blank and maximum 64 characters");
        value = address.getLastname();
        if (StringUtils.isBlank(value) || value.length() > 64)
            addrErrors.add("lastname must be not blank and maximum 64 characters");
        value = address.getAddress_1();
        if (StringUtils.isBlank(value) || value.length() > 128)
            addrErrors.add("address_1 must be not blank and maximum 128 characters");
        value = address.getEmail();
        if (StringUtils.isBlank(value) || value.length() > 96)
            addrErrors.add("email must be not blank and maximum 96 characters");
        value = address.getTelephone();
        if (!StringUtils.isBlank(value) && value.length() > 32)
            addrErrors.add("telephone must be maximum 32 characters");
        value = address.getCity();
        if (StringUtils.isBlank(value) || value.length() > 128)
            addrErrors.add("city must be not blank and maximum 128 characters");
        value = address.getCountry();
        if (StringUtils.isBlank(value) || value.length() > 128)
            addrErrors.add("country must be not blank and maximum 128 characters");

        if (CollectionUtils.isNotEmpty(addrErrors))
            errors.add("Billing address malformed: " + Joiner.on(",").join(addrErrors));

        // Shipping repeats the billing limits except that email is not checked and a non-blank
        // postcode is required.
        address = os.getShippingAddress();
        addrErrors = new ArrayList<>();

        value = address.getFirstname();
        if (StringUtils.isBlank(value) || value.length() > 64)
            addrErrors.add("firstname must be not blank and maximum 64 characters");
        value = address.getLastname();
        if (StringUtils.isBlank(value) || value.length() > 64)
            addrErrors.add("lastname must be not blank and maximum 64 characters");
        value = address.getAddress_1();
        if (StringUtils.isBlank(value) || value.length() > 128)
            addrErrors.add("address_1 must be not blank and maximum 128 characters");
        value = address.getTelephone();
        if (!StringUtils.isBlank(value) && value.length() > 32)
            addrErrors.add("telephone must be maximum 32 characters");
        value = address.getCity();
        if (StringUtils.isBlank(value) || value.length() > 128)
            addrErrors.add("city must be not blank and maximum 128 characters");
        value = address.getPostcode();
        if (StringUtils.isBlank(value))
            addrErrors.add("postcode must be not blank");
        value = address.getCountry();
        if (StringUtils.isBlank(value) || value.length() > 128)
            addrErrors.add("country must be not blank and maximum 128 characters");

        if (CollectionUtils.isNotEmpty(addrErrors))
            errors.add("Shipping address malformed: " + Joiner.on(",").join(addrErrors));

        // Errors are joined with commas, e.g. "Product 12 malformed: quantity must be greater than
        // 0,Shipping address malformed: postcode must be not blank", appended to any existing
        // message, and the bundle is switched off and left out of the payload.
        if (CollectionUtils.isNotEmpty(errors)) {
            obs.appendOrderHeadSupplierMessage("error", "SUPPLIER_APP_ERROR", Joiner.on(",").join(errors));
            obs.switchOffOrder();
            return false;
        }

        return true;
    }

}
