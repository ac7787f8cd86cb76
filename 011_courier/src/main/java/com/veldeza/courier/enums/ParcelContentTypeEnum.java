/*
 * Turns an order's rows into one parcel content text, with each constant choosing which row fields
 * appear. fromCode finds a constant by code, ignoring case, and returns null when none matches.
 * formatContent joins the fields of a row with spaces and joins the rows with commas. For example,
 * sku_quantity_title on two rows gives "A1 2 Mug,B7 1 Cap".
 */
package com.veldeza.courier.enums;

import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;

import java.util.List;
import java.util.stream.Collectors;

public enum ParcelContentTypeEnum {
	sku_quantity_title("sku_quantity_title"){
		@Override
		public String formatContent(Order_head oh, List<Order_row> rows) {
			 return rows.stream().map(r -> r.getSku() + " " + r.getQuantity() + " " + r.getTitle()).collect(Collectors.joining(","));
		}
	},
	sku_title("sku_title"){
		@Override
		public String formatContent(Order_head oh, List<Order_row> rows) {
			 return rows.stream().map(r -> r.getSku() + " " + r.getTitle()).collect(Collectors.joining(","));
		}
	},
	sku_quantity("sku_quantity"){
		@Override
		public String formatContent(Order_head oh, List<Order_row> rows) {
			 return rows.stream().map(r -> r.getSku() + " " + r.getQuantity() ).collect(Collectors.joining(","));
		}
	},
	sku("sku"){
		@Override
		public String formatContent(Order_head oh, List<Order_row> rows) {
			return rows.stream().map(r -> r.getSku()).collect(Collectors.joining(","));
		}
	};
	
	private final String code;
	
	ParcelContentTypeEnum(String code) {
		this.code = code;
	}
	
	public static ParcelContentTypeEnum fromCode(String val) {
		for(ParcelContentTypeEnum e : ParcelContentTypeEnum.values()) {
			if(e.code.equalsIgnoreCase(val)) return e;
		}
		return null;
	}
	
	/**
	 * None of the four constants reads the order header argument; the result depends only on the
	 * rows and their order.
	 */
	public abstract String formatContent(Order_head oh, List<Order_row> rows);
}
