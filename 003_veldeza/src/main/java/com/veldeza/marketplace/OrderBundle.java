/*
 * Pairs one Order_head with its list of Order_row entries, exposed both as public fields and
 * through getters and setters.
 */
package com.veldeza.marketplace;

import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;

import java.util.ArrayList;
import java.util.List;

public class OrderBundle {
	
	public Order_head order_head;
	
	public List<Order_row> order_rows;


	public Order_head getOrder_head() {
		return order_head;
	}


	public void setOrder_head(Order_head order_head) {
		this.order_head = order_head;
	}


	public List<Order_row> getOrder_rows() {
		return order_rows;
	}


	public void setOrder_rows(List<Order_row> order_rows) {
		this.order_rows = order_rows;
	}
	
	/**
	 * Returns a bundle with a new head and an empty ArrayList of rows, so rows can be added
	 * without null checks.
	 */
	public static OrderBundle buildNewOrderBundle(){
		OrderBundle ob = new OrderBundle();
		ob.setOrder_head(new Order_head());
		ob.setOrder_rows(new ArrayList<Order_row>());
		return ob;
	}
	
	
}
