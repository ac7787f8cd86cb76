/*
 * Groups several per-order billing bundles in one object; the list passed in is stored and
 * returned as is.
 */
package com.veldeza.billing;

import java.util.List;

public class OrdersBundleBilling {

	private final List<OrderBundleBilling> orderBundles;

	public OrdersBundleBilling(List<OrderBundleBilling> orderBundles) {
		this.orderBundles = orderBundles;
	}

	public List<OrderBundleBilling> getOrderBundles() {
		return orderBundles;
	}
}
