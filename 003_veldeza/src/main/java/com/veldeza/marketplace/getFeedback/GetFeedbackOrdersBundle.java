/*
 * Holds several order bundles together with couriers keyed by string; both collections are public
 * fields that start null, because nothing here creates them, so callers must set them before
 * reading.
 */
package com.veldeza.marketplace.getFeedback;

import com.veldeza.common.model.db.master.Courier;

import java.util.HashMap;
import java.util.List;

public class GetFeedbackOrdersBundle {
	
	public List<GetFeedbackOrderBundle> orderBundles ;
	public HashMap<String,Courier> couriers;


	public List<GetFeedbackOrderBundle> getOrderBundles() {
		return orderBundles;
	}

	public void setOrderBundles(List<GetFeedbackOrderBundle> orderBundles) {
		this.orderBundles = orderBundles;
	}

	public HashMap<String, Courier> getCouriers() {
		return couriers;
	}
	public void setCouriers(HashMap<String, Courier> couriers) {
		this.couriers = couriers;
	}	
	
	

}
