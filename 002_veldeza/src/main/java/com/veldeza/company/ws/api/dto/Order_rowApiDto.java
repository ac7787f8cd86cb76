/*
 * A Lombok bean with one private field per order row column and generated getters and setters. It
 * holds no logic, and every field starts as null. OrderExportApiDto puts a list of these beside
 * the head they belong to.
 */
package com.veldeza.company.ws.api.dto;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Order row as exposed by the API; JSON columns are typed JsonNode so the CSV export skips them.
 */
@Getter
@Setter
public class Order_rowApiDto {
	private Long id;
	/**
	 * Holds the id of the parent head, not the head object, so rows can be grouped by head id.
	 */
	private Long order_head;
	private Long order_row_supplier;
	private Long supplier;
	private String order_supplier_code;
	private String courier_code;
	private String tracking;
	private String fields_lock;
	private Double shipping_cost;
	private String shipping_code;
	private String transaction_id;
	private String product_id;
	private String sku;
	private String ean;
	private String brand;
	private String mpn;
	private String sku_parent;
	private String title;
	private String title_extra;
	/**
	 * Quantities and flags are Integer, so an unset value stays null rather than 0.
	 */
	private Integer quantity;
	private Integer stock_unloaded;
	private Double price;
	private Double price_total;
	private Double price_discount_markup;
	private Double price_cost;
	private Double refund_price;
	private Date refund_date;
	private String refund_reason;
	private Double shipping_price;
	private Double shipping_insurance_price;
	private Date date_shipping;
	private String shipping_note;
	private Double cod_price;
	private Double marketplace_fee;
	private Double weight;
	private String note;
	private Double vat_perc;
	private String image_url;
	private String category_id;
	private String category_name;
	private Date date_payment;
	/**
	 * This is the only JsonNode field of the row.
	 */
	private JsonNode product_info;
	private Date on_demand_date;
	private Date created;
	private Date modified;
	private Integer refund_supplier_quantity;
	private Double refund_marketplace_fee;
	private Double product_tax;
	private Integer no_vat;
}
