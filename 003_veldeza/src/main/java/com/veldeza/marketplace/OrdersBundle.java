package com.veldeza.marketplace;

import com.veldeza.common.model.db.master.Courier;

import java.util.HashMap;
import java.util.List;

/**
 * Batch of order bundles passed to and returned by the driver order calls, with the couriers
 * keyed by courier code.
 */
public class OrdersBundle {

	/**
	 * Both fields start null and are public as well as reachable through the accessors; callers
	 * set them before use.
	 */
	public List<OrderBundle> orderBundles;
	public HashMap<String,Courier> couriers;

	public List<OrderBundle> getOrderBundles() {
		return orderBundles;
	}

	public void setOrderBundles(List<OrderBundle> orderBundles) {
		this.orderBundles = orderBundles;
	}

	public HashMap<String, Courier> getCouriers() {
		return couriers;
	}

	public void setCouriers(HashMap<String, Courier> couriers) {
		this.couriers = couriers;
	}

}
