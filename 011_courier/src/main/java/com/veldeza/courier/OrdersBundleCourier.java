/*
 * Carries a list of order bundles as the JSON parameter and result of processOrders and
 * deleteRequests calls.
 */
package com.veldeza.courier;

import java.util.List;

public class OrdersBundleCourier {

    public List<OrderBundleCourier> orderBundles;

    public List<OrderBundleCourier> getOrderBundles() {
        return this.orderBundles;
    }

    public void setOrderBundles(List<OrderBundleCourier> orderBundles) {
        this.orderBundles = orderBundles;
    }
}
