/*
 * Pairs one order head with its order rows; the fields are public and can also be reached through
 * getter and setter pairs.
 */
package com.veldeza.marketplace.getFeedback;

import java.util.ArrayList;
import java.util.List;

public class GetFeedbackOrderBundle {
	public GetFeedback_order_head order_head;
	public List<GetFeedback_order_row> order_rows;
	public GetFeedback_order_head getOrder_head() {
		return order_head;
	}
	public void setOrder_head(GetFeedback_order_head order_head) {
		this.order_head = order_head;
	}
	public List<GetFeedback_order_row> getOrder_rows() {
		return order_rows;
	}
	public void setOrder_rows(List<GetFeedback_order_row> order_rows) {
		this.order_rows = order_rows;
	}
	

	

	/**
	 * Returns a bundle with no null members: the head is default-constructed and the rows list is
	 * an empty, mutable ArrayList.
	 */
	public static GetFeedbackOrderBundle buildNewOrderBundle() {
		GetFeedbackOrderBundle ob = new GetFeedbackOrderBundle();
		ob.setOrder_head(new GetFeedback_order_head());
		ob.setOrder_rows(new ArrayList<GetFeedback_order_row>());
		return ob;
	}
}
