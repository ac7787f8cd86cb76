/*
 * Bean for one order row of a company. It holds ids of the shop, customer, courier and run
 * request, marketplace and service codes, and buyer data in two sets (plain and _dd). It also
 * holds amounts, flags, status, dates, notes and four JSON columns. courier_info, billing_info,
 * driver_info and feedbacks arrive as text, are parsed on set with JsonColumns.parseObject, and
 * are created empty on first read, so their getters never return null. The extract and put helpers
 * read and write single keys of courier_info and billing_info through those getters. They are
 * keyed by the CourierInfoField and BillingInfoField enums, so every change lands on the node this
 * row holds.
 */
package com.veldeza.common.model.db.company;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.JsonColumns;
import com.veldeza.common.model.db.WithIdAndModified;

import java.util.Date;

/**
 * Order received from a marketplace: buyer (and _dd delivery) data, amounts, status and the JSON infos of courier, billing and driver.
 */
public class Order_head implements CompanyTable, WithIdAndModified {

	/**
	 * Keys of the courier_info JSON.
	 */
	public enum CourierInfoField {
		/**
		 * name() gives "TRACKING_URL" while the key in courier_info is "tracking_url". Lookups
		 * must therefore use getName(), as extractCourierInfoField and putCourierInfoField do.
		 */
		TRACKING_URL("tracking_url");

		/**
		 * Kept apart from the built-in name(), which an enum cannot override; getName() returns
		 * this value.
		 */
		private final String name;

		private CourierInfoField(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * Keys of the billing_info JSON; IDS holds the comma separated billing_info ids of the order.
	 */
	public enum BillingInfoField {
		/**
		 * Same scheme as CourierInfoField: name() gives "IDS" while getName() gives the key "ids"
		 * used in billing_info.
		 */
		IDS("ids");

		private final String name;

		private BillingInfoField(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * Values of the reservation column: the order is (YES) or is not (NO) a reservation at the
	 * supplier.
	 */
	public static final class RESERVATION {
		/**
		 * Boxed constants rather than an enum, matching the Integer type of the reservation field,
		 * so they can be assigned to it directly.
		 */
		public static final Integer NO = 0;
		public static final Integer YES = 1;

		/**
		 * Null or 0 give NO, any other number YES.
		 */
		public static Integer valueOf(Integer value) {
			// Worked cases: valueOf(null) and valueOf(0) give NO (0), while valueOf(1), valueOf(2)
			// and valueOf(-1) all give YES (1). Any number therefore collapses to 0 or 1.
			return (value == null || value.intValue() == 0) ? NO : YES;
		}
	}

	/**
	 * Row id, 0 until set. It is also passed to the parse error logs of the JSON setters, so it
	 * reads 0 in those logs if they run before setId.
	 */
	private Long id = 0L;
	/**
	 * Ids of linked rows default to 0 rather than null.
	 */
	private Long shop = 0L;
	private Long customer = 0L;
	private Long courier = 0L;
	private Long run_request = 0L;
	private String code = "";
	/**
	 * Unlike the other numeric ids, starts as null, so code reading it must allow for null.
	 */
	private Long code_number = null;
	private String marketplace_code = "";
	private String marketplace_country = "";
	private String channel_code = "";
	private String courier_code = "";
	private String shipping_code = "";
	private String insurance_code = "";
	private String payment_code = "";
	/**
	 * Service and supplier codes are plain text defaulting to "".
	 */
	private String supplier_code = "";
	private String merchant_id = "";
	/**
	 * Plain text stored as given; this class neither parses nor enforces it.
	 */
	private String fields_lock = "";
	private Date date_order = null;
	private String reference_1 = "";
	private String reference_2 = "";
	private String buyer_user_id = "";
	private String buyer_checkout_message = "";
	private String buyer_email = "";
	private String buyer_token = "";
	/**
	 * Amounts are Double with a 0.0 default, so sums of them carry binary rounding. For example,
	 * 0.1 + 0.2 gives 0.30000000000000004.
	 */
	private Double shipping_price = 0.0;
	private Double shipping_insurance_price = 0.0;
	private Double shipping_cost = 0.0;
	private Double marketplace_fee = 0.0;
	private Double paypal_fee = 0.0;
	/**
	 * Flags are Integer, 0 by default. Nothing in this class limits them to 0 or 1.
	 */
	private Integer shipped_by_marketplace = 0;
	private Integer is_prime = 0;
	private Integer is_b2b = 0;
	private Integer cod_cash_only = 0;
	private String cod_option = "";
	private Double cod_price = 0.0;
	private Double price_discount_markup = 0.0;
	/**
	 * First set of buyer data. The _dd set below has the same fields, including its own
	 * coordinates and place id, and the two sets are set independently.
	 */
	private String buyer_name = "";
	private String buyer_address1 = "";
	private String buyer_address2 = "";
	private String buyer_zip = "";
	private String buyer_city = "";
	private String buyer_province = "";
	private String buyer_country = "";
	/**
	 * Coordinates default to 0.0, so an unset position reads as 0,0 rather than null.
	 */
	private Double buyer_latitude = 0.0;
	private Double buyer_longitude = 0.0;
	private String buyer_phone = "";
	private String buyer_fax = "";
	private String buyer_mobile = "";
	private Long buyer_loc_place = 0L;
	private String buyer_fiscal_code = "";
	private String buyer_vat = "";
	private String buyer_pec = "";
	private String buyer_invoice_ecode = "";
	/**
	 * Second set of buyer data, with the same names plus a _dd suffix.
	 */
	private String buyer_name_dd = "";
	private String buyer_address1_dd = "";
	private String buyer_address2_dd = "";
	private String buyer_zip_dd = "";
	private String buyer_city_dd = "";
	private String buyer_province_dd = "";
	private String buyer_country_dd = "";
	private Double buyer_latitude_dd = 0.0;
	private Double buyer_longitude_dd = 0.0;
	private String buyer_phone_dd = "";
	private String buyer_fax_dd = "";
	private String buyer_mobile_dd = "";
	private Long buyer_loc_place_dd = 0L;
	private String currency = "";
	private Double price = 0.0;
	private Double total_tax = 0.0;
	private Double weight = 0.0;
	/**
	 * Starts as "none". status_old is a separate field starting as "", and setStatus does not move
	 * the previous status into it.
	 */
	private String status = "none";
	private String status_old = "";
	private String status_message = "";
	/**
	 * Dates start as null and stay null until set.
	 */
	private Date date_payment = null;
	private Date date_shipping = null;
	private Date date_last_ship = null;
	private Date date_last_delivery = null;
	private String tracking = "";
	private String note = "";
	private String payment_note = "";
	private String shipping_note = "";
	private String paypal_transaction_id = "";
	private String problem_description = "";
	/**
	 * tags and content_type are plain text, not split or checked here.
	 */
	private String tags = "";
	private String content_type = "";
	private String agent = "";
	private Integer billed = 0;
	private Integer hidden = 0;
	/**
	 * Holds whatever number is set. Passing it through RESERVATION.valueOf first keeps it to 0 or
	 * 1.
	 */
	private Integer reservation = 0;
	private Integer force_profit_loss_calculation = 0;
	/**
	 * Null until the setter or getter of the column runs. After that, each one holds an ObjectNode
	 * that the getters hand out directly.
	 */
	private ObjectNode courier_info = null;
	private ObjectNode billing_info = null;
	private ObjectNode driver_info = null;
	private ObjectNode feedbacks = null;
	/**
	 * Set on its own; nothing here updates it when feedbacks changes.
	 */
	private Date feedbacks_date = null;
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

	public Long getShop() {
		return shop;
	}

	public void setShop(Long shop) {
		this.shop = shop;
	}

	public Long getCustomer() {
		return customer;
	}

	public void setCustomer(Long customer) {
		this.customer = customer;
	}

	public Long getCourier() {
		return courier;
	}

	public void setCourier(Long courier) {
		this.courier = courier;
	}

	public Long getRun_request() {
		return run_request;
	}

	public void setRun_request(Long run_request) {
		this.run_request = run_request;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Long getCode_number() {
		return code_number;
	}

	/**
	 * Accepts null, which is also the starting value.
	 */
	public void setCode_number(Long code_number) {
		this.code_number = code_number;
	}

	public String getMarketplace_code() {
		return marketplace_code;
	}

	public void setMarketplace_code(String marketplace_code) {
		this.marketplace_code = marketplace_code;
	}

	public String getMarketplace_country() {
		return marketplace_country;
	}

	public void setMarketplace_country(String marketplace_country) {
		this.marketplace_country = marketplace_country;
	}

	public String getChannel_code() {
		return channel_code;
	}

	public void setChannel_code(String channel_code) {
		this.channel_code = channel_code;
	}

	public String getCourier_code() {
		return courier_code;
	}

	public void setCourier_code(String courier_code) {
		this.courier_code = courier_code;
	}

	public String getShipping_code() {
		return shipping_code;
	}

	public void setShipping_code(String shipping_code) {
		this.shipping_code = shipping_code;
	}

	public String getInsurance_code() {
		return insurance_code;
	}

	public void setInsurance_code(String insurance_code) {
		this.insurance_code = insurance_code;
	}

	public String getPayment_code() {
		return payment_code;
	}

	public void setPayment_code(String payment_code) {
		this.payment_code = payment_code;
	}

	public String getSupplier_code() {
		return supplier_code;
	}

	public void setSupplier_code(String supplier_code) {
		this.supplier_code = supplier_code;
	}

	public String getMerchant_id() {
		return merchant_id;
	}

	public void setMerchant_id(String merchant_id) {
		this.merchant_id = merchant_id;
	}

	public String getFields_lock() {
		return fields_lock;
	}

	public void setFields_lock(String fields_lock) {
		this.fields_lock = fields_lock;
	}

	public Date getDate_order() {
		return date_order;
	}

	public void setDate_order(Date date_order) {
		this.date_order = date_order;
	}

	public String getReference_1() {
		return reference_1;
	}

	public void setReference_1(String reference_1) {
		this.reference_1 = reference_1;
	}

	public String getReference_2() {
		return reference_2;
	}

	public void setReference_2(String reference_2) {
		this.reference_2 = reference_2;
	}

	public String getBuyer_user_id() {
		return buyer_user_id;
	}

	public void setBuyer_user_id(String buyer_user_id) {
		this.buyer_user_id = buyer_user_id;
	}

	public String getBuyer_checkout_message() {
		return buyer_checkout_message;
	}

	public void setBuyer_checkout_message(String buyer_checkout_message) {
		this.buyer_checkout_message = buyer_checkout_message;
	}

	public String getBuyer_email() {
		return buyer_email;
	}

	public void setBuyer_email(String buyer_email) {
		this.buyer_email = buyer_email;
	}

	public String getBuyer_token() {
		return buyer_token;
	}

	public void setBuyer_token(String buyer_token) {
		this.buyer_token = buyer_token;
	}

	public Double getShipping_price() {
		return shipping_price;
	}

	/**
	 * Accepts null, replacing the 0.0 default, so callers summing amounts then need a null check.
	 */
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

	public Double getMarketplace_fee() {
		return marketplace_fee;
	}

	public void setMarketplace_fee(Double marketplace_fee) {
		this.marketplace_fee = marketplace_fee;
	}

	public Double getPaypal_fee() {
		return paypal_fee;
	}

	public void setPaypal_fee(Double paypal_fee) {
		this.paypal_fee = paypal_fee;
	}

	public Integer getShipped_by_marketplace() {
		return shipped_by_marketplace;
	}

	public void setShipped_by_marketplace(Integer shipped_by_marketplace) {
		this.shipped_by_marketplace = shipped_by_marketplace;
	}

	public Integer getIs_prime() {
		return is_prime;
	}

	public void setIs_prime(Integer is_prime) {
		this.is_prime = is_prime;
	}

	public Integer getIs_b2b() {
		return is_b2b;
	}

	public void setIs_b2b(Integer is_b2b) {
		this.is_b2b = is_b2b;
	}

	public Integer getCod_cash_only() {
		return cod_cash_only;
	}

	public void setCod_cash_only(Integer cod_cash_only) {
		this.cod_cash_only = cod_cash_only;
	}

	public String getCod_option() {
		return cod_option;
	}

	public void setCod_option(String cod_option) {
		this.cod_option = cod_option;
	}

	public Double getCod_price() {
		return cod_price;
	}

	public void setCod_price(Double cod_price) {
		this.cod_price = cod_price;
	}

	public Double getPrice_discount_markup() {
		return price_discount_markup;
	}

	public void setPrice_discount_markup(Double price_discount_markup) {
		this.price_discount_markup = price_discount_markup;
	}

	public String getBuyer_name() {
		return buyer_name;
	}

	public void setBuyer_name(String buyer_name) {
		this.buyer_name = buyer_name;
	}

	public String getBuyer_address1() {
		return buyer_address1;
	}

	public void setBuyer_address1(String buyer_address1) {
		this.buyer_address1 = buyer_address1;
	}

	public String getBuyer_address2() {
		return buyer_address2;
	}

	public void setBuyer_address2(String buyer_address2) {
		this.buyer_address2 = buyer_address2;
	}

	public String getBuyer_zip() {
		return buyer_zip;
	}

	public void setBuyer_zip(String buyer_zip) {
		this.buyer_zip = buyer_zip;
	}

	public String getBuyer_city() {
		return buyer_city;
	}

	public void setBuyer_city(String buyer_city) {
		this.buyer_city = buyer_city;
	}

	public String getBuyer_province() {
		return buyer_province;
	}

	public void setBuyer_province(String buyer_province) {
		this.buyer_province = buyer_province;
	}

	public String getBuyer_country() {
		return buyer_country;
	}

	public void setBuyer_country(String buyer_country) {
		this.buyer_country = buyer_country;
	}

	public Double getBuyer_latitude() {
		return buyer_latitude;
	}

	public void setBuyer_latitude(Double buyer_latitude) {
		this.buyer_latitude = buyer_latitude;
	}

	public Double getBuyer_longitude() {
		return buyer_longitude;
	}

	public void setBuyer_longitude(Double buyer_longitude) {
		this.buyer_longitude = buyer_longitude;
	}

	public String getBuyer_phone() {
		return buyer_phone;
	}

	public void setBuyer_phone(String buyer_phone) {
		this.buyer_phone = buyer_phone;
	}

	public String getBuyer_fax() {
		return buyer_fax;
	}

	public void setBuyer_fax(String buyer_fax) {
		this.buyer_fax = buyer_fax;
	}

	public String getBuyer_mobile() {
		return buyer_mobile;
	}

	public void setBuyer_mobile(String buyer_mobile) {
		this.buyer_mobile = buyer_mobile;
	}

	public Long getBuyer_loc_place() {
		return buyer_loc_place;
	}

	public void setBuyer_loc_place(Long buyer_loc_place) {
		this.buyer_loc_place = buyer_loc_place;
	}

	public String getBuyer_fiscal_code() {
		return buyer_fiscal_code;
	}

	public void setBuyer_fiscal_code(String buyer_fiscal_code) {
		this.buyer_fiscal_code = buyer_fiscal_code;
	}

	public String getBuyer_vat() {
		return buyer_vat;
	}

	public void setBuyer_vat(String buyer_vat) {
		this.buyer_vat = buyer_vat;
	}

	public String getBuyer_pec() {
		return buyer_pec;
	}

	public void setBuyer_pec(String buyer_pec) {
		this.buyer_pec = buyer_pec;
	}

	public String getBuyer_invoice_ecode() {
		return buyer_invoice_ecode;
	}

	public void setBuyer_invoice_ecode(String buyer_invoice_ecode) {
		this.buyer_invoice_ecode = buyer_invoice_ecode;
	}

	public String getBuyer_name_dd() {
		return buyer_name_dd;
	}

	public void setBuyer_name_dd(String buyer_name_dd) {
		this.buyer_name_dd = buyer_name_dd;
	}

	public String getBuyer_address1_dd() {
		return buyer_address1_dd;
	}

	public void setBuyer_address1_dd(String buyer_address1_dd) {
		this.buyer_address1_dd = buyer_address1_dd;
	}

	public String getBuyer_address2_dd() {
		return buyer_address2_dd;
	}

	public void setBuyer_address2_dd(String buyer_address2_dd) {
		this.buyer_address2_dd = buyer_address2_dd;
	}

	public String getBuyer_zip_dd() {
		return buyer_zip_dd;
	}

	public void setBuyer_zip_dd(String buyer_zip_dd) {
		this.buyer_zip_dd = buyer_zip_dd;
	}

	public String getBuyer_city_dd() {
		return buyer_city_dd;
	}

	public void setBuyer_city_dd(String buyer_city_dd) {
		this.buyer_city_dd = buyer_city_dd;
	}

	public String getBuyer_province_dd() {
		return buyer_province_dd;
	}

	public void setBuyer_province_dd(String buyer_province_dd) {
		this.buyer_province_dd = buyer_province_dd;
	}

	public String getBuyer_country_dd() {
		return buyer_country_dd;
	}

	public void setBuyer_country_dd(String buyer_country_dd) {
		this.buyer_country_dd = buyer_country_dd;
	}

	public Double getBuyer_latitude_dd() {
		return buyer_latitude_dd;
	}

	public void setBuyer_latitude_dd(Double buyer_latitude_dd) {
		this.buyer_latitude_dd = buyer_latitude_dd;
	}

	public Double getBuyer_longitude_dd() {
		return buyer_longitude_dd;
	}

	public void setBuyer_longitude_dd(Double buyer_longitude_dd) {
		this.buyer_longitude_dd = buyer_longitude_dd;
	}

	public String getBuyer_phone_dd() {
		return buyer_phone_dd;
	}

	public void setBuyer_phone_dd(String buyer_phone_dd) {
		this.buyer_phone_dd = buyer_phone_dd;
	}

	public String getBuyer_fax_dd() {
		return buyer_fax_dd;
	}

	public void setBuyer_fax_dd(String buyer_fax_dd) {
		this.buyer_fax_dd = buyer_fax_dd;
	}

	public String getBuyer_mobile_dd() {
		return buyer_mobile_dd;
	}

	public void setBuyer_mobile_dd(String buyer_mobile_dd) {
		this.buyer_mobile_dd = buyer_mobile_dd;
	}

	public Long getBuyer_loc_place_dd() {
		return buyer_loc_place_dd;
	}

	public void setBuyer_loc_place_dd(Long buyer_loc_place_dd) {
		this.buyer_loc_place_dd = buyer_loc_place_dd;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public Double getPrice() {
		return price;
	}

	public void setPrice(Double price) {
		this.price = price;
	}

	public Double getTotal_tax() {
		return total_tax;
	}

	public void setTotal_tax(Double total_tax) {
		this.total_tax = total_tax;
	}

	public Double getWeight() {
		return weight;
	}

	public void setWeight(Double weight) {
		this.weight = weight;
	}

	/**
	 * Status text as stored; no check against a list of allowed values happens here.
	 */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus_old() {
		return status_old;
	}

	public void setStatus_old(String status_old) {
		this.status_old = status_old;
	}

	public String getStatus_message() {
		return status_message;
	}

	public void setStatus_message(String status_message) {
		this.status_message = status_message;
	}

	public Date getDate_payment() {
		return date_payment;
	}

	public void setDate_payment(Date date_payment) {
		this.date_payment = date_payment;
	}

	public Date getDate_shipping() {
		return date_shipping;
	}

	public void setDate_shipping(Date date_shipping) {
		this.date_shipping = date_shipping;
	}

	public Date getDate_last_ship() {
		return date_last_ship;
	}

	public void setDate_last_ship(Date date_last_ship) {
		this.date_last_ship = date_last_ship;
	}

	public Date getDate_last_delivery() {
		return date_last_delivery;
	}

	public void setDate_last_delivery(Date date_last_delivery) {
		this.date_last_delivery = date_last_delivery;
	}

	public String getTracking() {
		return tracking;
	}

	/**
	 * This column is separate from the tracking_url key of courier_info, and setting one does not
	 * change the other.
	 */
	public void setTracking(String tracking) {
		this.tracking = tracking;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getPayment_note() {
		return payment_note;
	}

	public void setPayment_note(String payment_note) {
		this.payment_note = payment_note;
	}

	public String getShipping_note() {
		return shipping_note;
	}

	public void setShipping_note(String shipping_note) {
		this.shipping_note = shipping_note;
	}

	public String getPaypal_transaction_id() {
		return paypal_transaction_id;
	}

	public void setPaypal_transaction_id(String paypal_transaction_id) {
		this.paypal_transaction_id = paypal_transaction_id;
	}

	public String getProblem_description() {
		return problem_description;
	}

	public void setProblem_description(String problem_description) {
		this.problem_description = problem_description;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getContent_type() {
		return content_type;
	}

	public void setContent_type(String content_type) {
		this.content_type = content_type;
	}

	public String getAgent() {
		return agent;
	}

	public void setAgent(String agent) {
		this.agent = agent;
	}

	public Integer getBilled() {
		return billed;
	}

	public void setBilled(Integer billed) {
		this.billed = billed;
	}

	public Integer getHidden() {
		return hidden;
	}

	public void setHidden(Integer hidden) {
		this.hidden = hidden;
	}

	public Integer getReservation() {
		return reservation;
	}

	/**
	 * Stores the value as given, without RESERVATION.valueOf, so 2 stays 2.
	 */
	public void setReservation(Integer reservation) {
		this.reservation = reservation;
	}

	public Integer getForce_profit_loss_calculation() {
		return force_profit_loss_calculation;
	}

	public void setForce_profit_loss_calculation(Integer force_profit_loss_calculation) {
		this.force_profit_loss_calculation = force_profit_loss_calculation;
	}

	public ObjectNode getCourier_info() {
		// Created on first read and kept in the field, so a put made on the returned node, as
		// putCourierInfoField does, stays on this row.
		if (courier_info == null) {
			courier_info = JsonNodeFactory.instance.objectNode();
		}
		return courier_info;
	}

	public void setCourier_info(String courier_info) {
		// Blank, "null" or unreadable text gives an empty object, as does valid JSON that is not
		// an object, such as "[]". Only unreadable or non-object text is logged.
		this.courier_info = JsonColumns.parseObject(courier_info, "order_head.courier_info", getId());
	}

	public ObjectNode getBilling_info() {
		// Same lazy creation as getCourier_info, so getBilling_info never returns null.
		if (billing_info == null) {
			billing_info = JsonNodeFactory.instance.objectNode();
		}
		return billing_info;
	}

	public void setBilling_info(String billing_info) {
		// Parsed the same way as courier_info; the id in the logs is whatever getId() gives at
		// this moment.
		this.billing_info = JsonColumns.parseObject(billing_info, "order_head.billing_info", getId());
	}

	public ObjectNode getDriver_info() {
		// The empty object made here is kept, so later reads see the same node.
		if (driver_info == null) {
			driver_info = JsonNodeFactory.instance.objectNode();
		}
		return driver_info;
	}

	public void setDriver_info(String driver_info) {
		// Same parsing and logging as the other JSON columns of this row.
		this.driver_info = JsonColumns.parseObject(driver_info, "order_head.driver_info", getId());
	}

	public ObjectNode getFeedbacks() {
		// Lazily made empty object, as for the other JSON columns.
		if (feedbacks == null) {
			feedbacks = JsonNodeFactory.instance.objectNode();
		}
		return feedbacks;
	}

	public void setFeedbacks(String feedbacks) {
		// Parsing does not touch feedbacks_date.
		this.feedbacks = JsonColumns.parseObject(feedbacks, "order_head.feedbacks", getId());
	}

	public Date getFeedbacks_date() {
		return feedbacks_date;
	}

	public void setFeedbacks_date(Date feedbacks_date) {
		this.feedbacks_date = feedbacks_date;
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
	 * Example: with courier_info {} this returns "", and with {"tracking_url":"x"} it returns "x"
	 * for TRACKING_URL.
	 */
	public String extractCourierInfoField(CourierInfoField field) {
		return extractCourierInfoField(field, "");
	}

	/**
	 * The text of the key, or defaultValue when the key is missing or null.
	 */
	public String extractCourierInfoField(CourierInfoField field, String defaultValue) {
		// Goes through getCourier_info(), so on a row with no courier_info an empty object is
		// created and kept before the lookup.
		JsonNode value = getCourier_info().get(field.getName());
		// The isNull check stops a JSON null from coming back as the text "null", which asText()
		// would give. Numbers come back as text, so 5 gives "5".
		return (value == null || value.isNull()) ? defaultValue : value.asText();
	}

	/**
	 * ObjectNode.put stores a null value as a JSON null, which extractCourierInfoField then
	 * reports as the default.
	 */
	public void putCourierInfoField(CourierInfoField field, String value) {
		getCourier_info().put(field.getName(), value);
	}

	/**
	 * The text of the key, or "" when it is missing or null.
	 */
	public String extractBillingInfoField(BillingInfoField field) {
		// Goes through getBilling_info(), so the object is created if missing. There is no default
		// argument: a missing or null key always gives "".
		JsonNode value = getBilling_info().get(field.getName());
		return (value == null || value.isNull()) ? "" : value.asText();
	}

	/**
	 * Replaces any earlier value of the key. To add an id to IDS, read it with
	 * extractBillingInfoField, append to it and put the whole text back, so that "12,15" becomes
	 * "12,15,20".
	 */
	public void putBillingInfoField(BillingInfoField field, String value) {
		getBilling_info().put(field.getName(), value);
	}
}
