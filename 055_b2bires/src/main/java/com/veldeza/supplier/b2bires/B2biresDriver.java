/*
 * Turns order bundles into per-warehouse supplier orders and then, through one protocol client,
 * sends each order, reads its confirmation or reads its evasion data, depending on the bundle's
 * status. processOrders is the main entry point. It checks the ids, regroups bundles with
 * buildOrders, opens the client, reads the delivery channel lists from extra info and dispatches
 * each bundle by status. It then renames the evasion files and closes the client along with its
 * temp directory. Errors that affect the whole run are stored in the shared generalMessage fields,
 * and a non-empty content there stops both connection opening and dispatch.
 */
package com.veldeza.supplier.b2bires;

import com.google.common.base.Throwables;
import com.veldeza.common.model.db.company.Order_head_supplier;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.company.Order_row_supplier;
import com.veldeza.common.model.json.OrderRowProduct;
import com.veldeza.company.data.repository.CompanyDataFolder;
import com.veldeza.company.data.repository.CompanyDataRepository;
import com.veldeza.company.data.repository.CompanyDataRepositoryLocalImpl;
import com.veldeza.supplier.OrderBundleSupplier;
import com.veldeza.supplier.OrdersBundleSupplier;
import com.veldeza.supplier.SupplierDriver;
import com.veldeza.supplier.SystemBundleSupplier;
import com.veldeza.supplier.b2bires.origin.B2biresOriginSupplier;
import com.veldeza.supplier.b2bires.protocol.B2biresProtocol;
import com.veldeza.supplier.b2bires.protocol.B2biresProtocolException;
import com.veldeza.supplier.b2bires.protocol.B2biresProtocolFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class B2biresDriver extends SupplierDriver {


    private static final Logger logger = LoggerFactory.getLogger(B2biresDriver.class);
    /**
     * Driver-wide error message. An empty content means no error so far, and openConnection and
     * processOrders both test for that.
     */
    private String generalMessageClass = "";
    private String generalMessageContent = "";
    private String generalMessageCode = "";
    /**
     * Stays null until openConnection builds it, and closeConnection sets it back to null.
     */
    private B2biresProtocol client = null;
    /**
     * Maps courier keys to short codes that are passed to client.sendOrder. Two different keys map
     * to the same code.
     */
    private Map<String, String> couriersMap;

    /**
     * Warehouse names read from extra_info. A warehouse in this list gets delivery mode D, and one
     * in deliveryChannelN gets mode N. Both lists are only ever appended to.
     */
    private List<String> deliveryChannelD = new ArrayList<String>();
    private List<String> deliveryChannelN = new ArrayList<String>();
    /**
     * Scratch directory holding the protocol's company data folder. It is created in
     * openConnection and deleted in closeConnection.
     */
    private Path tempDirectory;

    public B2biresDriver() {
        couriersMap = new HashMap<>();
        couriersMap.put("BARTOLINI1", "BAR");
        couriersMap.put("BARTOLINI2", "BAR");
        couriersMap.put("TNT", "TNT");
        couriersMap.put("DHL", "DHL");
        couriersMap.put("SDA", "SDA");
    }

    @Override
    public Optional<B2biresOriginSupplier> getOriginSupplier(CompanyDataRepository _companyDataRepository) {
        // Narrows the base class result with an unchecked cast so that callers get the B2bires
        // origin supplier type.
        return (Optional<B2biresOriginSupplier>) super.getOriginSupplier(_companyDataRepository);
    }

    protected Optional<B2biresOriginSupplier> _getOriginSupplier() {
        // Built from the inherited timeouts and company data repository.
        return Optional.of(new B2biresOriginSupplier(connectionTimeout, communicationTimeout, companyDataRepository));
    }


    public static Boolean isAutomaticOrdersSupported() throws Exception {
        return true;
    }

    private void resetGeneralMessage() {
        this.generalMessageClass = "";
        this.generalMessageContent = "";
        this.generalMessageCode = "";
    }

    private Boolean openConnection(SystemBundleSupplier sb) {
        // Cleared first so that closeConnection only deletes a directory created by this call.
        tempDirectory = null;
        // Opens only when no client exists and no error has been recorded yet. Otherwise it falls
        // through and just reports whether a client is already present.
        if(client==null && this.generalMessageContent.equals("")){
            try {
                tempDirectory = Files.createTempDirectory("B2biresProtocolFactory_");
                // A local repository rooted at the temp directory gives the protocol factory a
                // disposable data folder.
                CompanyDataFolder companyDataFolder = new CompanyDataRepositoryLocalImpl().getCompanyDataFolder(tempDirectory.toAbsolutePath().toString());
                client = B2biresProtocolFactory.getInstance(sb, this.connectionTimeout, this.communicationTimeout, companyDataFolder);
                client.init();
                // Returns the client's own health flag. When that flag is false the client stays
                // assigned, so later client!=null checks still pass.
                return client.isOK();
            } catch (Exception ex) {
                // Protocol exceptions keep only their stack trace. Any other exception gets a
                // prefix that names the transport and the connection details taken from the
                // exchange file's remote URI.
                if (ex instanceof B2biresProtocolException)
                    generalMessageContent = Throwables.getStackTraceAsString(ex);
                else {
                    SystemBundleSupplier.URIData ud = sb.getExchangeFile().getRemote();
                    // The protocol name is compared case-insensitively, so for example "HTTP"
                    // counts as http and gets the API prefix.
                    if (SystemBundleSupplier.URIProtocol.http.toString().compareToIgnoreCase(ud.getProtocol())==0)
                        generalMessageContent = "API: exception opening connection (user=" + ud.getUsername() + "). Exception: ";
                    else
                        generalMessageContent = "FTP: exception opening connection (server=" + ud.getServer() + ", port=" + ud.getPort() + ", user=" + ud.getUsername() + "). Exception: ";
                    // Uses the cause's stack trace when the cause carries a non-blank message, and
                    // the wrapper's trace otherwise.
                    if (ex.getCause()!=null && !StringUtils.isBlank(ex.getCause().getLocalizedMessage()))
                        generalMessageContent += Throwables.getStackTraceAsString(ex.getCause());
                    else
                        generalMessageContent += Throwables.getStackTraceAsString(ex);
                }
                // Marks a driver-wide error. processOrders then skips dispatch and copies this
                // message onto every bundle.
                generalMessageCode = "SUPPLIER_APP_ERROR";
                generalMessageClass = "error";
                // Drops any partly built client so the method returns false.
                client = null;
            }
        }
        return client!=null;
    }

    /**
     * Both steps are guarded by null checks, so calling this when nothing was opened does nothing.
     */
    private void closeConnection(){
        if (client!=null){
            client.close();
            client = null;
        }
        if (tempDirectory!=null){
            try {
                // reverse order deletes files before their parent directories
                try (Stream<Path> walk = Files.walk(tempDirectory)) {
                    walk.sorted(Comparator.reverseOrder())
                        .map(Path::toFile)
                        .forEach(File::delete);
                }
            }catch (Exception e){
                // Only failures of the walk itself are logged here. A single File::delete that
                // fails just returns false and is ignored.
                logger.warn("error while deleting temp dir {}", tempDirectory, e);
            }
        }
        tempDirectory = null;
    }

    /**
     * On failure this returns an empty map and records a driver-wide error, which processOrders
     * then moves into its own evasion error variables.
     */
    private Map<String, JSONArray> readEvasions(){
        Map<String, JSONArray> files = new HashMap<>();
        try {
            files = client.readEvasions();
        } catch (Exception ex) {
            generalMessageCode = "SUPPLIER_APP_ERROR";
            generalMessageClass = "error";
            generalMessageContent = "Error reading evasion files. Exception: " + Throwables.getStackTraceAsString(ex);
        }
        return files;
    }

    /**
     * Returns false as soon as one row with a non-empty warehouse resolves to mode D while the
     * buyer city or zip is null or empty. The mode starts from getDeliveryMode and is then
     * overridden by the channel lists; the D list is checked first, so a warehouse in both lists
     * gets D. Rows with no warehouse are ignored.
     */
    private boolean isBuyerAddressValid(OrderBundleSupplier ob) {
        boolean ret = true;
        for (Order_row or : ob.getOrder_rows()) {
            OrderRowProduct orp = new OrderRowProduct(or.getProduct_info());
            String warehouse = orp.getWarehouse();
            if (warehouse != null && !warehouse.isEmpty()) {
                String tipo = getDeliveryMode();
                if (deliveryChannelD.size() > 0 && deliveryChannelD.contains(warehouse))
                    tipo = "D";
                else if (deliveryChannelN.size() > 0 && deliveryChannelN.contains(warehouse))
                    tipo = "N";
                if (tipo.equals("D") && (ob.getOrder_head().getBuyer_city() == null || ob.getOrder_head().getBuyer_city().isEmpty() || ob.getOrder_head().getBuyer_zip() == null || ob.getOrder_head().getBuyer_zip().isEmpty())) {
                    ret = false;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Splits each bundle that has no supplier head into new bundles, one per order head and
     * warehouse, and removes the original. Returns true if anything was split or removed. A second
     * pass over the remaining bundles rebuilds their reference maps and clears earlier error or
     * fatal messages once the data is complete.
     */
    public Boolean buildOrders(final OrdersBundleSupplier orders) {
        parseExtraInfo();
        Boolean ret = false;
        List<OrderBundleSupplier> toAdd = new ArrayList<>();
        List<OrderBundleSupplier> toRemove = new ArrayList<>();
        for (OrderBundleSupplier ob : orders.getOrderBundles()) {
            // A bundle without a supplier head is new. Bundles that already have one were built in
            // an earlier run.
            if (ob.getOrder_head_supplier() == null) {
                toRemove.add(ob);
                // A bundle with an invalid address has already been queued for removal, so it
                // disappears with no replacement and only a warning on its order head.
                if (isBuyerAddressValid(ob)) {
                    for (Order_row or : ob.getOrder_rows()) {
                        OrderRowProduct orp = new OrderRowProduct(or.getProduct_info());
                        OrderBundleSupplier curOb = null;
                        // Looks for an existing bundle with the same order head instance
                        // (reference equality) and the same warehouse on its first supplier row.
                        // For example, rows with warehouses A, B, A produce two bundles, with A
                        // holding two rows.
                        for (OrderBundleSupplier _ob : toAdd) {
                            if (_ob.getOrder_head() == ob.getOrder_head() && _ob.getOrder_rows_supplier().get(0).getWarehouse().equals(orp.getWarehouse())) {
                                curOb = _ob;
                                break;
                            }
                        }
                        if (curOb == null) {
                            curOb = new OrderBundleSupplier();
                            Order_head_supplier ohSupplier = new Order_head_supplier();
                            List<Order_row_supplier> orsSupplier = new ArrayList<>();
                            List<Order_row> ors = new ArrayList<>();
                            Map<Order_row_supplier, Order_row> referenceMap = new HashMap<>();

                            // A new supplier head starts with pending 1 and status none, so
                            // processOrders will send it.
                            ohSupplier.setCreated(new Date());
                            ohSupplier.setModified(new Date());
                            ohSupplier.setSupplier(or.getSupplier());
                            ohSupplier.setPending(1);
                            ohSupplier.setStatus("none");
                            curOb.setOrder_head(ob.getOrder_head());
                            curOb.setOrder_head_supplier(ohSupplier);
                            curOb.setOrder_rows(ors);
                            curOb.setOrder_rows_supplier(orsSupplier);
                            curOb.setOrder_row_reference_map(referenceMap);
                            toAdd.add(curOb);
                        }
                        curOb.getOrder_rows().add(or);
                        Order_row_supplier orSupplier = new Order_row_supplier();
                        orSupplier.setOrder_row(or.getId());
                        orSupplier.setWarehouse(orp.getWarehouse());
                        orSupplier.setQuantity(or.getQuantity());
                        orSupplier.setCreated(new Date());
                        orSupplier.setModified(new Date());
                        // sku_noprefix is preferred over sku. If both are empty, the supplier row
                        // is still added without a sku and an error is appended to the head.
                        if (!orp.getSku_noprefix().equals(""))
                            orSupplier.setSku(orp.getSku_noprefix());
                        else if (!orp.getSku().equals(""))
                            orSupplier.setSku(orp.getSku());
                        else {
                            String msg = curOb.getOrder_head_supplier().getMessage_content();
                            String code = curOb.getOrder_head_supplier().getMessage_code();
                            curOb.getOrder_head_supplier().setMessage_class("error");
                            // Appends on a new line to any earlier code and content, so problems
                            // from several rows accumulate in one message.
                            curOb.getOrder_head_supplier().setMessage_code(code+(code.equals("")?"":System.lineSeparator())+"SUPPLIER_APP_ERROR");
                            curOb.getOrder_head_supplier().setMessage_content(msg+(msg.equals("")?"":System.lineSeparator())+"Missing either order_row.product_info.sku_noprefix/sku for order_row.sku="+or.getSku());
                        }
                        curOb.getOrder_rows_supplier().add(orSupplier);
                        curOb.getOrder_row_reference_map().put(orSupplier, or);
                        // A missing warehouse is fatal. It overrides an earlier error class, sets
                        // pending to 0 and puts "Order must be manually processed" in front of the
                        // message.
                        if (orp.getWarehouse().equals("")) {
                            String msg = curOb.getOrder_head_supplier().getMessage_content();
                            String code = curOb.getOrder_head_supplier().getMessage_code();
                            curOb.getOrder_head_supplier().setMessage_class("fatal");
                            curOb.getOrder_head_supplier().setMessage_code(code+(code.equals("")?"":System.lineSeparator())+"SUPPLIER_APP_ERROR");
                            curOb.getOrder_head_supplier().setMessage_content("Order must be manually processed"+System.lineSeparator()+msg+(msg.equals("")?"":System.lineSeparator())+"Missing order_row.product_info.warehouse for order_row.sku="+or.getSku());
                            curOb.getOrder_head_supplier().setPending(0);
                        }
                    }
                } else {
                    ob.getOrder_head().setStatus_message("warning");
                }
            }
        }
        // toAdd is only filled while toRemove is also filled, so in practice this is true exactly
        // when some bundle was removed.
        ret = (toRemove.size() > 0 || toAdd.size() > 0);
        if (toRemove.size() > 0) {
            orders.getOrderBundles().removeAll(toRemove);
        }
        if (toAdd.size() > 0) {
            orders.getOrderBundles().addAll(toAdd);
        }
        // Second pass, covering bundles that already existed; the ones just created are skipped.
        for (OrderBundleSupplier ob : orders.getOrderBundles()) {
            if (!toAdd.contains(ob)) {
                if (isBuyerAddressValid(ob)) {
                    // Rebuilds the map by matching each row's order_row_supplier against the
                    // supplier row id.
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
                    // Retries earlier failures by filling an empty warehouse or sku from the
                    // current product info. If every row now has both, the message is cleared,
                    // fatal included, so processOrders dispatches the bundle again.
                    if (ob.getOrder_head_supplier().getMessage_class().equals("error") || ob.getOrder_head_supplier().getMessage_class().equals("fatal")) {
                        Boolean hasErrors = false;
                        for (Order_row_supplier orSupplier : ob.getOrder_rows_supplier()) {
                            OrderRowProduct orp = new OrderRowProduct(ob.getOrder_row_reference_map().get(orSupplier).getProduct_info());
                            if (orSupplier.getWarehouse().equals("") && !orp.getWarehouse().equals("")) {
                                orSupplier.setWarehouse(orp.getWarehouse());
                            }
                            if (orSupplier.getSku().equals("")) {
                                if (!orp.getSku_noprefix().equals(""))
                                    orSupplier.setSku(orp.getSku_noprefix());
                                else if (!orp.getSku().equals(""))
                                    orSupplier.setSku(orp.getSku());
                            }
                            if (orSupplier.getWarehouse().equals("") || orSupplier.getSku().equals("")) {
                                hasErrors = true;
                                break;
                            }
                        }
                        if (!hasErrors) {
                            ob.getOrder_head_supplier().setMessage_class("none");
                            ob.getOrder_head_supplier().setMessage_content("");
                            ob.getOrder_head_supplier().setMessage_code("");
                        }
                    }
                } else {
                    ob.getOrder_head().setStatus_message("warning");
                }
            }
        }
        return ret;
    }

    /**
     * Chooses the delivery mode and sends the order. With no channel lists configured,
     * getDeliveryMode decides. Otherwise the first supplier row's warehouse decides, since
     * buildOrders groups rows by warehouse, and a warehouse in neither list records an error
     * without sending. Any failure is written onto the supplier head.
     */
    private void sendOrder(OrderBundleSupplier ob) {

        // Bundles already in error are skipped. Fatal bundles never get here, because
        // processOrders filters them out first.
        if (ob.getOrder_head_supplier().getMessage_class().equals("error"))
            return;

        String tipo;

        if (deliveryChannelD.size() <= 0 && deliveryChannelN.size() <= 0)
            tipo = getDeliveryMode();
        else {
            String warehouse = ob.getOrder_rows_supplier().get(0).getWarehouse();
            if (deliveryChannelD.contains(warehouse))
                tipo = "D";
            else if (deliveryChannelN.contains(warehouse))
                tipo = "N";
            else {
                ob.getOrder_head_supplier().setMessage_class("error");
                ob.getOrder_head_supplier().setMessage_code("SUPPLIER_APP_ERROR");
                ob.getOrder_head_supplier().setMessage_content("The product channel "+warehouse+" is not in the list of allowed channel specified in supplier configuration");
                return;
            }
        }

        String error = null;
        // Only D and N are sent. Any other value from getDeliveryMode becomes an error.
        if (!ob.getOrder_head_supplier().getMessage_class().equals("error") && (tipo.equals("D") || tipo.equals("N"))) {
            try {
                client.sendOrder(ob, tipo, getSystemBundle(), couriersMap);
            } catch (B2biresProtocolException pe) {
                // Protocol failures also carry the protocol's own original message.
                error = "Error sending order.\n"+pe.getOriginalMessage()+"\nException: "+Throwables.getStackTraceAsString(pe);
            } catch (Exception e) {
                error = "Error sending order. Exception: " + Throwables.getStackTraceAsString(e);
            }
        } else {
            error = "Invalid delivery mode (tipo ordine): " + tipo + ", allowed values: D, N";
        }
        if (!StringUtils.isBlank(error)) {
            ob.getOrder_head_supplier().setMessage_class("error");
            ob.getOrder_head_supplier().setMessage_code("SUPPLIER_APP_ERROR");
            ob.getOrder_head_supplier().setMessage_content(error);
        }

    }

    /**
     * Any exception is caught and written as an error on the supplier head rather than thrown to
     * the caller.
     */
    private void readOrderConfirm(OrderBundleSupplier ob) {
        String error = null;
        try {
            client.readOrderConfirm(ob);
        } catch (B2biresProtocolException pe) {
            error = "Error reading order confirm. Exception: " + Throwables.getStackTraceAsString(pe);
        } catch (Exception ex) {
            error = "Error reading order confirm. Exception: " + Throwables.getStackTraceAsString(ex);
        }
        if (!StringUtils.isBlank(error)) {
            ob.getOrder_head_supplier().setMessage_class("error");
            ob.getOrder_head_supplier().setMessage_code("SUPPLIER_APP_ERROR");
            ob.getOrder_head_supplier().setMessage_content(error);
        }
    }

    /**
     * Returns the client's result, or an empty string when the read fails. On failure the error is
     * also written onto the supplier head.
     */
    private String readOrderEvasion(OrderBundleSupplier ob, Map<String, JSONArray> evasions) {
        String ret = "";
        String error = null;
        try {
            ret = client.readOrderEvasion(ob, evasions);
        } catch (B2biresProtocolException pe) {
            error = "Error reading order evasion. Exception: " + Throwables.getStackTraceAsString(pe);
        } catch (Exception e) {
            error = "Error reading order evasion. Exception: " + Throwables.getStackTraceAsString(e);
        }
        if (!StringUtils.isBlank(error)) {
            ob.getOrder_head_supplier().setMessage_class("error");
            ob.getOrder_head_supplier().setMessage_code("SUPPLIER_APP_ERROR");
            ob.getOrder_head_supplier().setMessage_content(error);
        }
        return ret;
    }

    /**
     * Reads two optional arrays of warehouse names, converting each element with toString. For
     * example, {"delivery_channel_d":["W1"]} puts W1 in mode D. Invalid JSON or a non-array value
     * records a driver-wide error, which stops dispatch in processOrders. Repeated calls append
     * duplicates, which does not change the contains checks.
     */
    private void parseExtraInfo() {
        try {
            if (StringUtils.isNotBlank(getExtraInfo())) {
                JSONObject obj = new JSONObject(getExtraInfo());
                if (obj.has("delivery_channel_d")) {
                    JSONArray _arr = obj.getJSONArray("delivery_channel_d");
                    for (int i = 0; i < _arr.length(); i++)
                        deliveryChannelD.add(_arr.get(i).toString());
                }
                if (obj.has("delivery_channel_n")) {
                    JSONArray _arr = obj.getJSONArray("delivery_channel_n");
                    for (int i = 0; i < _arr.length(); i++)
                        deliveryChannelN.add(_arr.get(i).toString());
                }
            }
        } catch (Exception ex) {
            this.generalMessageCode = "SUPPLIER_APP_ERROR";
            this.generalMessageClass = "error";
            this.generalMessageContent = "Unable to parse extra_info property, expected json format: {\"delivery_channel_d\": [a1, a2, a3 ...], \"delivery_channel_n\": [b1, b2, b3 ...]}. Exception: " + Throwables.getStackTraceAsString(ex);
        }
    }

    public void processOrders(OrdersBundleSupplier orders) throws Exception {
        // Throws before any state changes if any supplier head has a null or 0 id.
        for (OrderBundleSupplier ob : orders.getOrderBundles())
            if (ob.getOrder_head_supplier().getId() == null || ob.getOrder_head_supplier().getId() == 0)
                throw new Exception("order_head_supplier.id is missing, ensure record are saved with its own id before passing them to driver");
        this.resetGeneralMessage();
        this.buildOrders(orders);
        // The result is ignored here. A failure shows up in generalMessageContent instead.
        this.openConnection(systemBundle);
        this.parseExtraInfo();
        // Dispatch runs only when neither the connection nor the extra_info parsing recorded an
        // error.
        if (this.generalMessageContent.equals("")) {
            String evasionErrorMessageContent = "";
            String evasionErrorMessageCode = "";
            Map<String, JSONArray> evasions = null;
            for (OrderBundleSupplier ob : orders.getOrderBundles()) {
                // Bundles marked error or fatal keep their messages and are skipped. All others
                // have their message cleared before dispatch.
                if (!ob.getOrder_head_supplier().getMessage_class().equals("error") && !ob.getOrder_head_supplier().getMessage_class().equals("fatal")) {
                    ob.getOrder_head_supplier().setMessage_class("none");
                    ob.getOrder_head_supplier().setMessage_code("");
                    ob.getOrder_head_supplier().setMessage_content("");
                    switch (ob.getOrder_head_supplier().getStatus()) {
                        case "none":
                        case "standby":
                            this.sendOrder(ob);
                            break;
                        case "pending":
                            this.readOrderConfirm(ob);
                            break;
                        case "accepted":
                        case "accepted_partial":
                            // Evasions are read once, on the first accepted bundle. On failure the
                            // map is empty rather than null, so there is no retry, and the error
                            // is moved into local variables so that each accepted bundle receives
                            // it.
                            if (null == evasions) {
                                evasions = this.readEvasions();
                                if (!this.generalMessageContent.equals("")) {
                                    evasionErrorMessageContent = this.generalMessageContent;
                                    evasionErrorMessageCode = this.generalMessageCode;
                                    this.resetGeneralMessage();
                                }
                            }
                            if (evasionErrorMessageContent.equals(""))
                                this.readOrderEvasion(ob, evasions);
                            else {
                                ob.getOrder_head_supplier().setMessage_class("error");
                                ob.getOrder_head_supplier().setMessage_code(evasionErrorMessageCode);
                                ob.getOrder_head_supplier().setMessage_content(evasionErrorMessageContent);
                            }
                            break;
                        case "shipped":
                        case "shipped_partial":
                            this.readOrderConfirm(ob);
                            break;
                        // An unknown status becomes an error and pending is forced to 0, so the
                        // bundle is not picked up again.
                        default:
                            ob.getOrder_head_supplier().setMessage_class("error");
                            ob.getOrder_head_supplier().setMessage_code("SUPPLIER_APP_ERROR");
                            ob.getOrder_head_supplier().setMessage_content("Order supplier can't be processed with this status: " + ob.getOrder_head_supplier().getStatus() + ". Pending forced to 0");
                            ob.getOrder_head_supplier().setPending(0);
                    }
                }
            }
            // This is also called when no accepted bundle was seen, in which case evasions is
            // still null.
            client.renameOrderEvasions(evasions);
            // Every fatal bundle ends with pending 0, including bundles marked fatal by
            // buildOrders before dispatch.
            for (OrderBundleSupplier ob : orders.getOrderBundles()) {
                if (ob.getOrder_head_supplier().getMessage_class().equals("fatal")) {
                    ob.getOrder_head_supplier().setPending(0);
                }
            }
        } else {
            // A driver-wide error replaces the message on every bundle.
            for (OrderBundleSupplier ob : orders.getOrderBundles()) {
                ob.getOrder_head_supplier().setMessage_class(this.generalMessageClass);
                ob.getOrder_head_supplier().setMessage_code(this.generalMessageCode);
                ob.getOrder_head_supplier().setMessage_content(this.generalMessageContent);
            }
        }
        this.closeConnection();
    }

    /**
     * Stand-alone entry point for one bundle and a given system bundle. It opens a connection,
     * reads the confirmation and closes again, copying any connection error onto the bundle.
     */
    public void _readOrderConfirm(SystemBundleSupplier sb, OrderBundleSupplier ob){
        this.resetGeneralMessage();
        this.openConnection(sb);
        if (client != null)
            this.readOrderConfirm(ob);
        else {
            ob.getOrder_head_supplier().setMessage_class(this.generalMessageClass);
            ob.getOrder_head_supplier().setMessage_code(this.generalMessageCode);
            ob.getOrder_head_supplier().setMessage_content(this.generalMessageContent);
        }
        this.closeConnection();
    }

}
