/*
 * Holds one order item as a mutable bean whose properties mirror table columns, most of them plain
 * fields with a getter and a setter. Two JSON columns are handled differently. product_info is
 * parsed from text into an ObjectNode by its setter, and its getter creates an empty node on first
 * read when nothing is stored. courier_info is kept as an OrderRowCourierInfo object: it is read
 * from text in setCourier_info, edited in place through courierInfoAsPOJO, and turned back into an
 * ObjectNode on each getCourier_info call.
 */
package com.veldeza.common.model.db.company;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.JsonColumns;
import com.veldeza.common.model.db.WithIdAndModified;
import com.veldeza.common.model.json.OrderRowCourierInfo;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Item of an order: product data as sold, quantities, amounts, refund and shipping data.
 */
public class Order_row implements CompanyTable, WithIdAndModified {

	/**
	 * Used only by setCourier_info, to report courier_info text that cannot be parsed.
	 */
	private static final Logger logger = LoggerFactory.getLogger(Order_row.class);

	/**
	 * courier_info column, kept as a POJO so changes made through courierInfoAsPOJO stay on the row.
	 */
	private OrderRowCourierInfo courier_info = null;

	/**
	 * Defaults to 0 rather than null, so getId() returns 0 until setId is called, including in the
	 * JSON setters and the log message below.
	 */
	private Long id = 0L;
	private Long order_head = 0L;
	/**
	 * Starts as null, unlike order_head and supplier which start at 0, so code reading it must
	 * handle null.
	 */
	private Long order_row_supplier = null;
	private Long supplier = 0L;
	/**
	 * String columns start as empty strings and numeric columns at zero, so their getters return
	 * non-null values until a setter stores null; date columns start as null.
	 */
	private String order_supplier_code = "";
	private String courier_code = "";
	private String tracking = "";
	private String fields_lock = "";
	private String transaction_id = "";
	private String product_id = "";
	private String sku = "";
	private String sku_parent = "";
	private String ean = "";
	private String brand = "";
	private String mpn = "";
	private String title = "";
	private String title_extra = "";
	private String image_url = "";
	private String category_id = "";
	private String category_name = "";
	private Integer quantity = 0;
	private Integer stock_unloaded = 0;
	private Double price = 0.0;
	private Double price_total = 0.0;
	private Double price_discount_markup = 0.0;
	private Double price_cost = 0.0;
	private Double product_tax = 0.0;
	private Double vat_perc = 0.0;
	private Integer no_vat = 0;
	private Double refund_price = 0.0;
	private Date refund_date = null;
	private String refund_reason = "";
	private Integer refund_supplier_quantity = 0;
	private Double refund_marketplace_fee = 0.0;
	private Double shipping_price = 0.0;
	private Double shipping_insurance_price = 0.0;
	private Double shipping_cost = 0.0;
	private String shipping_code = "";
	private String shipping_note = "";
	private Date date_shipping = null;
	private Date date_payment = null;
	private Double cod_price = 0.0;
	private Double marketplace_fee = 0.0;
	private Double weight = 0.0;
	private String note = "";
	private Date on_demand_date = null;
	/**
	 * Holds the parsed product_info column; it stays null until setProduct_info or getProduct_info
	 * assigns it.
	 */
	private ObjectNode product_info = null;
	private Date created = null;
	private Date modified = null;

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	public Long getOrder_head() {
		return order_head;
	}

	public void setOrder_head(Long order_head) {
		this.order_head = order_head;
	}

	public Long getOrder_row_supplier() {
		return order_row_supplier;
	}

	public void setOrder_row_supplier(Long order_row_supplier) {
		this.order_row_supplier = order_row_supplier;
	}

	public Long getSupplier() {
		return supplier;
	}

	public void setSupplier(Long supplier) {
		this.supplier = supplier;
	}

	public String getOrder_supplier_code() {
		return order_supplier_code;
	}

	public void setOrder_supplier_code(String order_supplier_code) {
		this.order_supplier_code = order_supplier_code;
	}

	public String getCourier_code() {
		return courier_code;
	}

	public void setCourier_code(String courier_code) {
		this.courier_code = courier_code;
	}

	public String getTracking() {
		return tracking;
	}

	public void setTracking(String tracking) {
		this.tracking = tracking;
	}

	public String getFields_lock() {
		return fields_lock;
	}

	public void setFields_lock(String fields_lock) {
		this.fields_lock = fields_lock;
	}

	public String getTransaction_id() {
		return transaction_id;
	}

	public void setTransaction_id(String transaction_id) {
		this.transaction_id = transaction_id;
	}

	public String getProduct_id() {
		return product_id;
	}

	public void setProduct_id(String product_id) {
		this.product_id = product_id;
	}

	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public String getSku_parent() {
		return sku_parent;
	}

	public void setSku_parent(String sku_parent) {
		this.sku_parent = sku_parent;
	}

	public String getEan() {
		return ean;
	}

	public void setEan(String ean) {
		this.ean = ean;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getMpn() {
		return mpn;
	}

	public void setMpn(String mpn) {
		this.mpn = mpn;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle_extra() {
		return title_extra;
	}

	public void setTitle_extra(String title_extra) {
		this.title_extra = title_extra;
	}

	public String getImage_url() {
		return image_url;
	}

	public void setImage_url(String image_url) {
		this.image_url = image_url;
	}

	public String getCategory_id() {
		return category_id;
	}

	public void setCategory_id(String category_id) {
		this.category_id = category_id;
	}

	public String getCategory_name() {
		return category_name;
	}

	public void setCategory_name(String category_name) {
		this.category_name = category_name;
	}

	public Integer getQuantity() {
		return quantity;
	}

	public void setQuantity(Integer quantity) {
		this.quantity = quantity;
	}

	public Integer getStock_unloaded() {
		return stock_unloaded;
	}

	public void setStock_unloaded(Integer stock_unloaded) {
		this.stock_unloaded = stock_unloaded;
	}

	public Double getPrice() {
		return price;
	}

	public void setPrice(Double price) {
		this.price = price;
	}

	public Double getPrice_total() {
		return price_total;
	}

	public void setPrice_total(Double price_total) {
		this.price_total = price_total;
	}

	public Double getPrice_discount_markup() {
		return price_discount_markup;
	}

	public void setPrice_discount_markup(Double price_discount_markup) {
		this.price_discount_markup = price_discount_markup;
	}

	public Double getPrice_cost() {
		return price_cost;
	}

	public void setPrice_cost(Double price_cost) {
		this.price_cost = price_cost;
	}

	public Double getProduct_tax() {
		return product_tax;
	}

	public void setProduct_tax(Double product_tax) {
		this.product_tax = product_tax;
	}

	public Double getVat_perc() {
		return vat_perc;
	}

	public void setVat_perc(Double vat_perc) {
		this.vat_perc = vat_perc;
	}

	public Integer getNo_vat() {
		return no_vat;
	}

	public void setNo_vat(Integer no_vat) {
		this.no_vat = no_vat;
	}

	public Double getRefund_price() {
		return refund_price;
	}

	public void setRefund_price(Double refund_price) {
		this.refund_price = refund_price;
	}

	public Date getRefund_date() {
		return refund_date;
	}

	public void setRefund_date(Date refund_date) {
		this.refund_date = refund_date;
	}

	public String getRefund_reason() {
		return refund_reason;
	}

	public void setRefund_reason(String refund_reason) {
		this.refund_reason = refund_reason;
	}

	public Integer getRefund_supplier_quantity() {
		return refund_supplier_quantity;
	}

	public void setRefund_supplier_quantity(Integer refund_supplier_quantity) {
		this.refund_supplier_quantity = refund_supplier_quantity;
	}

	public Double getRefund_marketplace_fee() {
		return refund_marketplace_fee;
	}

	public void setRefund_marketplace_fee(Double refund_marketplace_fee) {
		this.refund_marketplace_fee = refund_marketplace_fee;
	}

	public Double getShipping_price() {
		return shipping_price;
	}

	public void setShipping_price(Double shipping_price) {
		this.shipping_price = shipping_price;
	}

	public Double getShipping_insurance_price() {
		return shipping_insurance_price;
	}

	public void setShipping_insurance_price(Double shipping_insurance_price) {
		this.shipping_insurance_price = shipping_insurance_price;
	}

	public Double getShipping_cost() {
		return shipping_cost;
	}

	public void setShipping_cost(Double shipping_cost) {
		this.shipping_cost = shipping_cost;
	}

	public String getShipping_code() {
		return shipping_code;
	}

	public void setShipping_code(String shipping_code) {
		this.shipping_code = shipping_code;
	}

	public String getShipping_note() {
		return shipping_note;
	}

	public void setShipping_note(String shipping_note) {
		this.shipping_note = shipping_note;
	}

	public Date getDate_shipping() {
		return date_shipping;
	}

	public void setDate_shipping(Date date_shipping) {
		this.date_shipping = date_shipping;
	}

	public Date getDate_payment() {
		return date_payment;
	}

	public void setDate_payment(Date date_payment) {
		this.date_payment = date_payment;
	}

	public Double getCod_price() {
		return cod_price;
	}

	public void setCod_price(Double cod_price) {
		this.cod_price = cod_price;
	}

	public Double getMarketplace_fee() {
		return marketplace_fee;
	}

	public void setMarketplace_fee(Double marketplace_fee) {
		this.marketplace_fee = marketplace_fee;
	}

	public Double getWeight() {
		return weight;
	}

	public void setWeight(Double weight) {
		this.weight = weight;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public Date getOn_demand_date() {
		return on_demand_date;
	}

	public void setOn_demand_date(Date on_demand_date) {
		this.on_demand_date = on_demand_date;
	}

	public ObjectNode getProduct_info() {
		// Lazily creates an empty object and stores it, so a row with no product_info still
		// returns a node, and edits made to that node stay on this row and are returned by later
		// calls.
		if (product_info == null) {
			product_info = JsonNodeFactory.instance.objectNode();
		}
		return product_info;
	}

	/**
	 * Takes the column's raw text while the getter returns an ObjectNode, so a node cannot be
	 * passed back in through this setter.
	 */
	public void setProduct_info(String product_info) {
		// Passes the column name and the id read at this moment, so calling setId first gives the
		// row's own id; otherwise the default 0 is passed. If the result is null, the getter later
		// replaces it with an empty object.
		this.product_info = JsonColumns.parseObject(product_info, "order_row.product_info", getId());
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	@Override
	public Date getModified() {
		return modified;
	}

	@Override
	public void setModified(Date modified) {
		this.modified = modified;
	}

	/**
	 * courier_info as JSON, or null when the row has none.
	 */
	public ObjectNode getCourier_info() {
		// Builds the node from the POJO on each call, so changes to the returned node do not reach
		// courier_info; edit through courierInfoAsPOJO instead.
		return courier_info == null ? null : JsonColumns.MAPPER.convertValue(courier_info, ObjectNode.class);
	}

	public void setCourier_info(String courier_info) {
		// Blank text and the literal JSON null both leave the row with no courier info and return
		// before any parsing.
		if (StringUtils.isBlank(courier_info) || courier_info.equals("null")) {
			this.courier_info = null;
			return;
		}
		try {
			// Parses the whole JSON text into OrderRowCourierInfo; any parse or mapping failure is
			// caught below.
			this.courier_info = JsonColumns.MAPPER.readValue(courier_info, OrderRowCourierInfo.class);
		} catch (Exception ex) {
			// Logs the row id and the raw text with the exception, then clears the field. A
			// malformed column never throws out of the setter, but it does drop any courier info
			// that was set earlier.
			logger.error("error reading courier_info for order_row {}: {}", getId(), courier_info, ex);
			this.courier_info = null;
		}
	}

	/**
	 * The courier info of the row, or null when it has none.
	 */
	public OrderRowCourierInfo courierInfoAsPOJO() {
		// Returns null for rows without courier info; use the overload with create true to get an
		// object that is never null.
		return courier_info;
	}

	/**
	 * As courierInfoAsPOJO(), but with create an empty courier info is set when missing.
	 */
	public OrderRowCourierInfo courierInfoAsPOJO(boolean create) {
		// With create false this behaves like courierInfoAsPOJO(). With create true on a row
		// lacking courier info, for example after setCourier_info(""), it stores a new empty
		// OrderRowCourierInfo, so getCourier_info then returns a node instead of null.
		if (courier_info == null && create) {
			courier_info = new OrderRowCourierInfo();
		}
		return courier_info;
	}
}
