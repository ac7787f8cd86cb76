/*
 * Turns order bundles that have no supplier header into new "standby" supplier bundles, links
 * supplier rows to buyer rows, and uploads standby orders as DasoftRow lists through a DimoClient
 * built from the remote exchange credentials. processOrders requires every bundle's supplier
 * header to have a positive id before anything is sent. After an upload, the sent headers become
 * "accepted", or they stay pending until two days after a "pending_start" timestamp kept in
 * driver_info and are then switched to "none". Errors are recorded in the header's message class,
 * code and content fields rather than thrown, except for missing ids and failures while building
 * rows.
 */
package com.veldeza.supplier.dimo;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_head_supplier;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.company.Order_row_supplier;
import com.veldeza.common.model.json.OrderRowProduct;
import com.veldeza.supplier.OrderBundleSupplier;
import com.veldeza.supplier.OrdersBundleSupplier;
import com.veldeza.supplier.SystemBundleSupplier;
import com.veldeza.supplier.dimo.client.DimoClient;
import com.veldeza.supplier.dimo.client.DimoClientImpl;
import com.veldeza.supplier.dimo.client.DimoFtpClient;
import com.veldeza.supplier.dimo.client.DimoSFTPClientImpl;
import com.veldeza.supplier.dimo.model.DasoftRow;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

public class DimoSupplierOrder {

    /**
     * Factory that maps (username, password) to a client; sendOrders calls it once per call, so
     * each upload gets a fresh client.
     */
    private final BiFunction<String, String, DimoClient> dimoClientImplSupplier;

    public DimoSupplierOrder(BiFunction<String, String, DimoClient> dimoClientImplSupplier) {
        this.dimoClientImplSupplier = dimoClientImplSupplier;
    }

    /**
     * Default factory wraps an SFTP transport in DimoClientImpl, passing the credentials straight
     * to the SFTP client.
     */
    public DimoSupplierOrder() {
        dimoClientImplSupplier = (username, password) -> {
            DimoFtpClient dimoFtpClient = new DimoSFTPClientImpl(username, password);
            DimoClientImpl dimoClientImpl = new DimoClientImpl(dimoFtpClient);
            return dimoClientImpl;
        };
    }

    /**
     * The id check runs over all bundles before any state changes, so one unsaved header aborts
     * the whole batch with no header modified. Only "standby" headers are sent, and every sent
     * header gets the same outcome because the upload is a single call. codiceAgente is copied
     * unchanged into each DasoftRow.
     */
    public void processOrders(OrdersBundleSupplier orders, SystemBundleSupplier systemBundle, String codiceAgente) {
        for (OrderBundleSupplier ob : orders.getOrderBundles()) {
            if (!(ob.getOrder_head_supplier().getId() != null && ob.getOrder_head_supplier().getId() > 0)) {
                throw new RuntimeException("order_head_supplier.id is missing, ensure record are saved with its own id before passing them to driver");
            }
        }
        for (OrderBundleSupplier ob : orders.getOrderBundles()) {
            switch (ob.getOrder_head_supplier().getStatus()) {
                case "none":
                case "standby":
                case "pending":
                case "accepted":
                case "shipped":
                default:

            }
        }
        List<OrderBundleSupplier> ordersToSend = orders.getOrderBundles()
                .stream()
                .filter(ob -> "standby".equals(ob.getOrder_head_supplier().getStatus()))
                .collect(Collectors.toList());

        // If sendOrders caught an exception, it has already set pending to 0, but setNotAccepted
        // below may set it back to 1 or switch the order off.
        boolean sent = sendOrders(ordersToSend, systemBundle, codiceAgente);

        if (sent) {
            ordersToSend.stream()
                    .map(OrderBundleSupplier::getOrder_head_supplier)
                    .forEach(this::setAccepted);

        } else {
            ordersToSend.stream()
                    .map(OrderBundleSupplier::getOrder_head_supplier)
                    .forEach(this::setNotAccepted);
        }
    }

    /**
     * Returns true only when uploadOrders itself returns true. Any exception from the upload is
     * caught, written to each header as an "error" message, and turned into false.
     */
    private boolean sendOrders(List<OrderBundleSupplier> ordersToSend, SystemBundleSupplier systemBundle, String codiceAgente) {

        ///////  start arrange data
        String username = systemBundle.getExchangeFile().getRemote().getUsername();
        String password = systemBundle.getExchangeFile().getRemote().getPassword();

        DimoClient dimoClientImpl = dimoClientImplSupplier.apply(username, password);

        LocalDateTime now = LocalDateTime.now();

        // Entry date and last-update date are both today's date taken from the same clock reading,
        // and that reading is also the transfer timestamp.
        LocalDate dataImmissione = now.toLocalDate();
        LocalDate dataUltimoAggiornamento = now.toLocalDate();
        // Drops the first character of the username, so "x12345" gives customer code "12345"; an
        // empty username makes substring throw before anything is sent.
        String codiceCliente = username.substring(1, username.length());
        String note = "";
        String segno = "+";
        String flagRigaStampata = "";
        LocalDateTime dataOraTrasferimento = now;
        ///////  end -- arrange data

        Map<Long, Order_row> orderRowMap = ordersToSend
                .stream()
                .map(OrderBundleSupplier::getOrder_rows)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(Order_row::getId, Function.identity()));

        // The map above is built with toMap, so two buyer rows with the same id throw
        // IllegalStateException outside the try block, and the exception escapes processOrders.
        // Each supplier row becomes one DasoftRow, with the quantity taken from the supplier row,
        // not the buyer row.
        List<DasoftRow> dasoftRowList = ordersToSend
                .stream()
                .map(OrderBundleSupplier::getOrder_rows_supplier)
                .flatMap(Collection::stream)
                .map((ors) -> {
                    String codiceArticolo = ors.getSku();
                    Integer quantitaOrdinata = ors.getQuantity();

                    // The lookup uses the supplier row's order_row id; a supplier row with no
                    // matching buyer row gets the description "N/A".
                    Order_row or = orderRowMap.get(ors.getOrder_row());
                    String descrizioneArticolo = ((or != null) ? or.getTitle() : "N/A");

                    return new DasoftRow(dataImmissione, dataUltimoAggiornamento, codiceCliente, codiceAgente, codiceArticolo, descrizioneArticolo, note, quantitaOrdinata, segno, flagRigaStampata, dataOraTrasferimento);
                })
                .collect(Collectors.toList());

        try {
            return dimoClientImpl.uploadOrders(dasoftRowList);
        } catch (Exception e) {
            // Joins the message of each exception in the cause chain, outermost first. A chain of
            // "timeout" caused by "refused" gives "timeout; caused by ->  refused", and a null
            // message appears as "null".
            String message = Throwables.getCausalChain(e).stream()
                    .map(Throwable::getMessage)
                    .collect(Collectors.joining("; caused by ->  "));
            String exceptionMessage = "Error sending order: " + message;

            for (OrderBundleSupplier ob : ordersToSend) {
                setOrderHeadSupplierMessage(ob.getOrder_head_supplier(), "error", "SUPPLIER_APP_ERROR", exceptionMessage);
                ob.getOrder_head_supplier().setPending(0);
            }

        }

        // Reached only after an exception.
        return false;
    }

    /**
     * Keeps an unsent order pending for two days from the first failed attempt. The start time
     * comes from driver_info "pending_start". If that value is missing, empty or unparseable, it
     * is reset to now and written back.
     */
    private void setNotAccepted(Order_head_supplier ohs) {
        LocalDateTime now = LocalDateTime.now();

        LocalDateTime pendingStart;

        String pendingStartAsString;
        // With Jackson, path on a missing key returns a missing node, and asText("") then gives
        // "", which takes the first branch.
        pendingStartAsString = ohs.getDriver_info().path("pending_start").asText("");
        if (Strings.isNullOrEmpty(pendingStartAsString)) {
            pendingStart = LocalDateTime.now();

            ohs.getDriver_info().put("pending_start", pendingStart.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
        } else {
            try {

                pendingStart = LocalDateTime.parse(pendingStartAsString, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
            } catch (RuntimeException re) {
                pendingStart = LocalDateTime.now();

                ohs.getDriver_info().put("pending_start", pendingStart.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
            }
        }

        // plus(Period.ofDays(2)) adds two calendar days. A start recorded 47 hours ago still sets
        // pending to 1. One recorded 49 hours ago times out.
        if (pendingStart.plus(Period.ofDays(2)).isAfter(now)) {
            ohs.setPending(1);
        } else {
            setOrderHeadSupplierMessage(ohs, "fatal", "SUPPLIER_APP_ERROR", "The order request status gone timeout");
            switchOffOrder(ohs);
            // timeout_date is written after the status has already become "none", so the header
            // holds both the original pending_start and the time of the switch-off.
            ohs.getDriver_info().put("timeout_date", LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
        }
    }

    /**
     * "none" with pending 0 takes the order out of the standby filter in processOrders, so it is
     * not resent.
     */
    private void switchOffOrder(Order_head_supplier ohs) {
        ohs.setStatus("none");
        ohs.setPending(0);
    }

    private void setAccepted(Order_head_supplier ohs) {
        ohs.setStatus("accepted");
        ohs.setPending(0);
        // The acceptance time is the local clock when the upload result is handled, not a time
        // reported by the supplier.
        ohs.setDate_accepted(new Date());
    }

    public void cleanJsonData(OrderBundleSupplier ob) {
    }

    /**
     * Clears any earlier message first, then flags supplier rows with no sku. Each flag overwrites
     * the previous one, so only the last such row is named, and the code stays empty.
     */
    public void cleanAndVerifyErrors(OrderBundleSupplier ob) {
        setOrderHeadSupplierMessage(ob.getOrder_head_supplier(), "none", "", "");

        for (Order_row_supplier orSupplier : ob.getOrder_rows_supplier()) {
            if (Strings.isNullOrEmpty(orSupplier.getSku())) {
                setOrderHeadSupplierMessage(ob.getOrder_head_supplier(), "error", "", "Order_row_supplier related to order_row " + orSupplier.getOrder_row() + " has no sku");
            }
        }
    }

    /**
     * Builds the map only once: an existing map, even an empty one, is left as is. Keys are
     * supplier rows in their list order. If several buyer rows match one supplier row, the last
     * match wins.
     */
    public void fillReferenceMap(OrderBundleSupplier ob) {
        if (ob.getOrder_row_reference_map() != null) {
            return;
        }

        ob.setOrder_row_reference_map(new LinkedHashMap<>());

        if (ob.getOrder_head_supplier().getId() != null && ob.getOrder_head_supplier().getId() > 0) {
            // saved order: rows are linked through order_row.order_row_supplier
            for (Order_row_supplier orSupplier : ob.getOrder_rows_supplier()) {
                // Saved orders are matched on the buyer row's order_row_supplier id, which is set
                // only once the supplier rows have ids.
                for (Order_row or : ob.getOrder_rows()) {
                    if (or.getOrder_row_supplier().equals(orSupplier.getId())) {
                        ob.getOrder_row_reference_map().put(orSupplier, or);
                    }
                }
            }
        } else {
            // unsaved order: match through Order_row_supplier.order_row instead
            for (Order_row_supplier orSupplier : ob.getOrder_rows_supplier()) {
                // Unsaved supplier rows carry the buyer row id that
                // addOrderRowToOrderBundleSupplier gave them. Only the first buyer row with that
                // id is used, and a row with no match is left out of the map.
                Optional<Order_row> first = ob.getOrder_rows().stream()
                        .filter(or -> or.getId().equals(orSupplier.getOrder_row()))
                        .findFirst();
                if (first.isPresent()) {
                    ob.getOrder_row_reference_map().put(orSupplier, first.get());
                }
            }
        }
    }

    /**
     * Replaces each bundle that has no supplier header with a new standby bundle. Bundles sharing
     * an order_head id are merged into one. A bundle with no rows is removed and nothing replaces
     * it. Returns true when any bundle was removed, even if nothing was added.
     */
    public boolean addNewSupplierOrders(OrdersBundleSupplier orders) {
        boolean ret = false;
        Map<Long, OrderBundleSupplier> toAdd = new HashMap<>();
        List<OrderBundleSupplier> toRemove = new ArrayList<>();

        for (OrderBundleSupplier ob : orders.getOrderBundles()) {
            if (ob.getOrder_head_supplier() == null) {
                toRemove.add(ob);

                if (!isBuyerAddressValid(ob)) continue;

                for (Order_row or : ob.getOrder_rows()) {

                    // computeIfAbsent runs the builder only for the first bundle seen with a given
                    // head id, so later bundles with that id add their rows to the same supplier
                    // bundle and head.
                    OrderBundleSupplier curOb = toAdd.computeIfAbsent(ob.getOrder_head().getId(), orderBundleSupplierBuilder(ob.getOrder_head(), orders.getSupplierId()));

                    try {
                        OrderRowProduct orp = new OrderRowProduct(or.getProduct_info());
                        addOrderRowToOrderBundleSupplier(curOb, or, orp);
                    } catch (Exception e) {
                        // Wraps the failure with the buyer row id; bundles already processed are
                        // not yet removed or added, because the list is changed only after the
                        // loop.
                        throw new RuntimeException("Exception on order_row " + or.getId(), e);
                    }
                }
            }
        }

        if (toRemove.size() > 0) {
            // removeAll runs before addAll, so the new bundles, which have no id yet, cannot be
            // removed by equality with the old ones.
            orders.getOrderBundles().removeAll(toRemove);
            ret = true;
        }

        if (toAdd.size() > 0) {
            orders.getOrderBundles().addAll(toAdd.values());
        }
        return ret;
    }

    /**
     * Does the same rebuilding as addNewSupplierOrders, then fills the reference map for bundles
     * whose supplier header is saved. The bundles added here have a null id and are skipped.
     */
    public boolean _buildOrders(OrdersBundleSupplier orders) {
        boolean ret = false;
        Map<Long, OrderBundleSupplier> toAdd = new HashMap<>();
        List<OrderBundleSupplier> toRemove = new ArrayList<>();

        for (OrderBundleSupplier ob : orders.getOrderBundles()) {
            if (ob.getOrder_head_supplier() == null) {
                toRemove.add(ob);

                if (!isBuyerAddressValid(ob)) continue;

                for (Order_row or : ob.getOrder_rows()) {

                    OrderBundleSupplier curOb = toAdd.computeIfAbsent(ob.getOrder_head().getId(), orderBundleSupplierBuilder(ob.getOrder_head(), orders.getSupplierId()));

                    try {
                        OrderRowProduct orp = new OrderRowProduct(or.getProduct_info());
                        addOrderRowToOrderBundleSupplier(curOb, or, orp);
                    } catch (Exception e) {
                        throw new RuntimeException("Exception on order_row " + or.getId(), e);
                    }
                }
            }
        }

        if (toRemove.size() > 0) {
            orders.getOrderBundles().removeAll(toRemove);
            ret = true;
        }

        if (toAdd.size() > 0) {
            orders.getOrderBundles().addAll(toAdd.values());
        }

        for (OrderBundleSupplier ob : orders.getOrderBundles()) {
            // A supplier head with a null id is unsaved, like one with id 0, and is skipped.
            if (ob.getOrder_head_supplier().getId() == null || ob.getOrder_head_supplier().getId() == 0) continue; // no saved order => no related rows saved
            // An existing map is kept, as in fillReferenceMap.
            if (ob.getOrder_row_reference_map() != null) continue;

            ob.setOrder_row_reference_map(new LinkedHashMap<>());
            for (Order_row_supplier orSupplier : ob.getOrder_rows_supplier()) {
                for (Order_row or : ob.getOrder_rows()) {
                    if (or.getOrder_row_supplier().equals(orSupplier.getId())) {
                        ob.getOrder_row_reference_map().put(orSupplier, or);
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Overwrites all three fields; appendOrderHeadSupplierMessage keeps the earlier ones instead.
     */
    private void setOrderHeadSupplierMessage(Order_head_supplier ohs, String message_class, String message_code, String message_content) {
        ohs.setMessage_class(message_class);
        ohs.setMessage_code(message_code);
        ohs.setMessage_content(message_content);
    }

    /**
     * Adds the buyer row and a new supplier row to the bundle. A row whose product info has no sku
     * is still added, with its sku unset and an error appended to the header.
     */
    private void addOrderRowToOrderBundleSupplier(OrderBundleSupplier curOb, Order_row or, OrderRowProduct orp) {
        curOb.getOrder_rows().add(or);

        Order_row_supplier orSupplier = new Order_row_supplier();
        orSupplier.setOrder_row(or.getId());
        orSupplier.setQuantity(or.getQuantity());
        orSupplier.setCreated(new Date());
        orSupplier.setModified(new Date());

        if (Strings.isNullOrEmpty(orp.getSku())) {
            appendOrderHeadSupplierMessage(curOb.getOrder_head_supplier(), "error", "SUPPLIER_APP_ERROR", "Missing either order_row.product_info.sku_noprefix/sku for order_row.sku=" + or.getSku());
        } else {
            orSupplier.setSku(orp.getSku());
        }

        curOb.getOrder_rows_supplier().add(orSupplier);
    }

    /**
     * A code of "SUPPLIER_APP_ERROR" (18 characters) added twice gives 37 characters with a "\n"
     * separator. A third time gives 56, which is cut to 50. The content is never cut, and the
     * separator depends on the platform.
     */
    private void appendOrderHeadSupplierMessage(Order_head_supplier ohs, String message_class, String message_code, String message_content) {
        String code = Strings.nullToEmpty(ohs.getMessage_code());
        String msg = Strings.nullToEmpty(ohs.getMessage_content());

        ohs.setMessage_class(message_class);

        // Newer codes go first, one per line, and the result is cut to 50 characters, so the
        // oldest codes are the first to be dropped. A missing stored code or content counts as
        // empty.
        String newString = message_code + (code.isEmpty() ? "" : System.lineSeparator()) + code;
        ohs.setMessage_code(newString.length() > 50 ? newString.substring(0, 50) : newString);
        ohs.setMessage_content(message_content + (msg.isEmpty() ? "" : System.lineSeparator()) + msg);
    }

    /**
     * The lambda ignores its orderHeadId argument and uses the captured head, so the head always
     * comes from the first bundle that created the entry. New headers start as "standby" with
     * pending 0, an empty JSON object in driver_info and no id.
     */
    private Function<Long, OrderBundleSupplier> orderBundleSupplierBuilder(Order_head oh, Long supplierId) {
        return (Long orderHeadId) -> {
            OrderBundleSupplier curOb = new OrderBundleSupplier();

            Order_head_supplier ohSupplier = new Order_head_supplier();

            ohSupplier.setCreated(new Date());
            ohSupplier.setModified(new Date());
            ohSupplier.setSupplier(supplierId);
            ohSupplier.setDriver_info("{}");
            ohSupplier.setPending(0);
            ohSupplier.setStatus("standby");

            curOb.setOrder_head(oh);
            curOb.setOrder_head_supplier(ohSupplier);

            curOb.setOrder_rows(new ArrayList<>());
            curOb.setOrder_rows_supplier(new ArrayList<>());

            return curOb;
        };
    }

    private boolean isBuyerAddressValid(OrderBundleSupplier ob) {
        return true;
    }
}
