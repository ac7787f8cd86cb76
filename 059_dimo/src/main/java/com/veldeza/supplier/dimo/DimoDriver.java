/*
 * Connects the supplier to the shared driver API: order building and processing are handed to a
 * new DimoSupplierOrder on each call, and catalog retrieval is handed to a DimoOriginSupplier.
 * Each bundle gets its reference map filled, and only bundles whose supplier order head already
 * has a positive id are checked for errors and cleaned.
 */
package com.veldeza.supplier.dimo;

import com.veldeza.supplier.OrderBundleSupplier;
import com.veldeza.supplier.OrdersBundleSupplier;
import com.veldeza.supplier.SupplierDriver;
import com.veldeza.supplier.origin.OriginResult;

import java.util.Optional;

public class DimoDriver extends SupplierDriver {

    //////////////////////////////////////////
    //            API implementation
    //////////////////////////////////////////

    ///////////
    // ORDERS
    ///////////

    public static Boolean isAutomaticOrdersSupported() {
        return Boolean.TRUE;
    }

    public DimoSupplierOrder buildDimoSupplierOrder() {
        DimoSupplierOrder dimoSupplierOrder = new DimoSupplierOrder();
        
        return dimoSupplierOrder;
    }

    public Boolean buildOrders(OrdersBundleSupplier orders) {
        // A fresh order helper per call, so no state carries over between calls.
        DimoSupplierOrder buildDimoSupplierOrder = this.buildDimoSupplierOrder();

        boolean res = buildDimoSupplierOrder.addNewSupplierOrders(orders);

        for (OrderBundleSupplier ob : orders.getOrderBundles()) {
            // fill the map
            buildDimoSupplierOrder.fillReferenceMap(ob);

            // A head id of null or zero or less skips error checks and JSON cleanup for that
            // bundle.
            if (ob.getOrder_head_supplier().getId() != null && ob.getOrder_head_supplier().getId() > 0) {
                buildDimoSupplierOrder.cleanAndVerifyErrors(ob);

                // json data
                buildDimoSupplierOrder.cleanJsonData(ob);
            }

        }

        return res;
    }

    public void processOrders(OrdersBundleSupplier orders) {
        // Uses the system bundle and customer code held by the base driver.
        this.buildDimoSupplierOrder().processOrders(orders, this.systemBundle, this.getCustomerCode());
    }

    //////////////
    //    END API
    //////////////


    /////////////////
    // extensions
    /////////////////

    protected Optional<DimoOriginSupplier> _getOriginSupplier() {
        // Always present, so the get() calls below cannot fail on an empty Optional; subclasses
        // may override this to supply another origin.
        return Optional.of(new DimoOriginSupplier());
    }


    public OriginResult getOriginAsStream(String username, String password) {
        return _getOriginSupplier().get().getOriginAsStream(username, password);
    }

}
