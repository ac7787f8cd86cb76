/*
 * Extends the order header with display data gathered for one order. This covers product, catalog
 * and sku text; courier, supplier, marketplace and shop names; run request, supplier and shipping
 * status text; price and profit figures; and on-demand data. Per-item issues are grouped in a map
 * of lists of the inner OrderIssue type, and the map is created on first read. Apart from
 * getIssues and buildOrderElaboration, the members are plain accessors with no checks or
 * conversions.
 */
package com.veldeza.company.ws.view;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.veldeza.common.model.db.company.Order_head;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderView extends Order_head {

	/**
	 * Products, catalogs, skus and orderRowIds are single strings, and nothing here splits or
	 * joins them.
	 */
	private String products;
	private String catalogs;
	private String skus;
	private String courier_name;
	private String supplier_name;
	private String marketplace_name;
	private String shop_name;
	private String runRequestStatus;
	private String runRequestExitCode;
	private String account;
	private String channel;
	private Long channel_id;
	private String channelDescription;
	private String rowTracking;
	private String trackingLink;
	private String supplierStatus;
	private String supplierMessage;
	private String supplierClass;
	private String shippingStatus;
	private String shippingMessage;
	private String shippingGateway;
	/**
	 * Prices, revenue and profit figures are boxed Doubles, so they can be null and callers must
	 * check before unboxing.
	 */
	private Double priceCost;
	private Double priceRefund;
	private String masterPaymentCod;
	private String orderRowIds;
	private Double revenue;
	private Double profit_loss;
	private Double profit_loss_perc;
	/**
	 * Stored as Integers with no range check, so null and any number the setter receives are kept
	 * as given.
	 */
	private Integer on_demand;
	private Date on_demand_date;
	private Integer partiallyShipped;
	private String courierCodeName;
	/**
	 * Stays null until the first getIssues or setIssues call.
	 */
	private Map<String, List<OrderIssue>> issues; 
	/**
	 * The setters store the given Jackson node reference without copying, so later changes to that
	 * node show up here.
	 */
	private ArrayNode supplierMessageJson;
	private ArrayNode status_message_enhanced;
	
	/**
	 * The constant names are lowercase, so name() yields "billings", "courier" or "supplier"
	 * exactly as written.
	 */
	public enum OrderIssueTypeEnum {
		billings,
		courier,
		supplier;
	}

	/**
	 * A non-static inner class, so each instance is bound to an enclosing OrderView and cannot be
	 * created without one, which is what buildOrderElaboration supplies. It holds the item id,
	 * status, message, error, driver and info of one issue.
	 */
	public class OrderIssue {
		private Long itemId;
		private String status;
		private String message;
		private String error;
		private String driver;
		private String info;							

		public String getStatus() {
			return status;
		}
		public void setStatus(String status) {
			this.status = status;
		}
		public String getMessage() {
			return message;
		}
		public void setMessage(String message) {
			this.message = message;
		}
		public String getError() {
			return error;
		}
		public void setError(String error) {
			this.error = error;
		}
		public String getDriver() {
			return driver;
		}
		public void setDriver(String driver) {
			this.driver = driver;
		}
		public Long getItemId() {
			return itemId;
		}
		public void setItemId(Long itemId) {
			this.itemId = itemId;
		}
		public String getInfo() {
			return info;
		}
		public void setInfo(String info) {
			this.info = info;
		}
	}

	public String getSupplierMessage() {
		return supplierMessage;
	}
	public void setSupplierMessage(String supplierMessage) {
		this.supplierMessage = supplierMessage;
	}
	
	public Integer getPartiallyShipped() {
		return partiallyShipped;
	}
	public void setPartiallyShipped(Integer partiallyShipped) {
		this.partiallyShipped = partiallyShipped;
	}
	public String getProducts() {
		return products;
	}
	public void setProducts(String products) {
		this.products = products;
	}
	public String getSkus() {
		return skus;
	}
	public void setSkus(String skus) {
		this.skus = skus;
	}
	public String getChannel() {
		return channel;
	}
	public void setChannel(String channel) {
		this.channel = channel;
	}
	public Long getChannel_id() {
		return channel_id;
	}
	public void setChannel_id(Long channel_id) {
		this.channel_id = channel_id;
	}
	public String getChannelDescription() {
		return channelDescription;
	}
	public void setChannelDescription(String channelDescription) {
		this.channelDescription = channelDescription;
	}
	public String getCourier_name() {
		return courier_name;
	}
	public void setCourier_name(String courier_name) {
		this.courier_name = courier_name;
	}
	
	public String getSupplier_name() {
		return supplier_name;
	}
	public void setSupplier_name(String supplier_name) {
		this.supplier_name = supplier_name;
	}
	public String getMarketplace_name() {
		return marketplace_name;
	}
	public void setMarketplace_name(String marketplace_name) {
		this.marketplace_name = marketplace_name;
	}
	public String getShop_name() {
		return shop_name;
	}
	public void setShop_name(String shop_name) {
		this.shop_name = shop_name;
	}
	public String getAccount() {
		return account;
	}
	public void setAccount(String account) {
		this.account = account;
	}
	public Double getPriceCost() {
		return priceCost;
	}
	public void setPriceCost(Double priceCost) {
		this.priceCost = priceCost;
	}
	public Double getPriceRefund() {
		return priceRefund;
	}
	public void setPriceRefund(Double priceRefund) {
		this.priceRefund = priceRefund;
	}
	public String getMasterPaymentCod() {
		return masterPaymentCod;
	}
	public void setMasterPaymentCod(String masterPaymentCod) {
		this.masterPaymentCod = masterPaymentCod;
	}
	public String getRunRequestStatus() {
		return runRequestStatus;
	}
	public void setRunRequestStatus(String runRequestStatus) {
		this.runRequestStatus = runRequestStatus;
	}
	public String getRunRequestExitCode() {
		return runRequestExitCode;
	}
	public void setRunRequestExitCode(String runRequestExitCode) {
		this.runRequestExitCode = runRequestExitCode;
	}
	public String getRowTracking() {
		return rowTracking;
	}
	public void setRowTracking(String rowTracking) {
		this.rowTracking = rowTracking;
	}
	public String getTrackingLink() {
	   return trackingLink;
    }
    public void setTrackingLink(String trackingLink) {
    	this.trackingLink = trackingLink;
    }
	public String getOrderRowIds() {
		return orderRowIds;
	}
	public void setOrderRowIds(String orderRowIds) {
		this.orderRowIds = orderRowIds;
	}
	public Double getRevenue() {
		return revenue;
	}
	public void setRevenue(Double revenue) {
		this.revenue = revenue;
	}
	public Double getProfit_loss() {
		return profit_loss;
	}
	public void setProfit_loss(Double profit_loss) {
		this.profit_loss = profit_loss;
	}
	public Double getProfit_loss_perc() {
		return profit_loss_perc;
	}
	public void setProfit_loss_perc(Double profit_loss_perc) {
		this.profit_loss_perc = profit_loss_perc;
	}
	public String getSupplierStatus() {
		return supplierStatus;
	}
	public void setSupplierStatus(String supplierStatus) {
		this.supplierStatus = supplierStatus;
	}
	public Integer getOn_demand() {
		return on_demand;
	}
	public void setOn_demand(Integer on_demand) {
		this.on_demand = on_demand;
	}
	public Date getOn_demand_date() {
		return on_demand_date;
	}
	public void setOn_demand_date(Date on_demand_date) {
		this.on_demand_date = on_demand_date;
	}
	public String getShippingStatus() {
		return shippingStatus;
	}
	public void setShippingStatus(String shippingStatus) {
		this.shippingStatus = shippingStatus;
	}
	public String getShippingMessage() {
		return shippingMessage;
	}
	public void setShippingMessage(String shippingMessage) {
		this.shippingMessage = shippingMessage;
	}

	public String getShippingGateway() {
		return shippingGateway;
	}
	public void setShippingGateway(String shippingGateway) {
		this.shippingGateway = shippingGateway;
	}
	public String getCourierCodeName() {
		return courierCodeName;
	}
	public void setCourierCodeName(String courierCodeName) {
		this.courierCodeName = courierCodeName;
	}
	public String getSupplierClass() {
		return supplierClass;
	}
	public void setSupplierClass(String supplierClass) {
		this.supplierClass = supplierClass;
	}
	
	/**
	 * Returns a new, empty OrderIssue tied to this order. It is not added to the issues map, so
	 * callers must put it into a list there themselves.
	 */
	public OrderIssue buildOrderElaboration() {
		return new OrderIssue();
	}
	
	/**
	 * Creates and stores an empty HashMap on the first call, so callers can add lists to the
	 * returned map directly and see them on later calls.
	 */
	public Map<String, List<OrderIssue>> getIssues() {
		if ( this.issues == null ) {
			this.issues = new HashMap<>();
		}
		return this.issues;
	}
	
	/**
	 * Accepts null, in which case the next getIssues call starts a fresh empty map.
	 */
	public void setIssues(Map<String, List<OrderIssue>> issues) {
		this.issues = issues;
	}
	public void setSupplierMessageJson(ArrayNode supplierMessageJson) {
		this.supplierMessageJson = supplierMessageJson;
	}
	public ArrayNode getSupplierMessageJson() {
		return this.supplierMessageJson;
	}

	public String getCatalogs() {
		return catalogs;
	}

	public void setCatalogs(String catalogs) {
		this.catalogs = catalogs;
	}

	public ArrayNode getStatus_message_enhanced() {
		return status_message_enhanced;
	}

	public void setStatus_message_enhanced(ArrayNode status_message_enhanced) {
		this.status_message_enhanced = status_message_enhanced;
	}
	
}
