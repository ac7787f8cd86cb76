/*
 * A Lombok bean with one private field per order head column and generated getters and setters. It
 * carries no logic: every field starts as null, and all numbers, flags and dates use boxed or
 * reference types, so an empty column stays null instead of becoming 0. OrderExportApiDto pairs
 * one instance with the list of its rows.
 */
package com.veldeza.company.ws.api.dto;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Order head as exposed by the API, plus tags_label (tag labels resolved from the tag ids); JSON columns are typed JsonNode so the CSV export skips them.
 */
@Getter
@Setter
public class Order_headApiDto {
	/**
	 * Boxed Long, so a head that has not been read from the database shows a null id rather than
	 * 0.
	 */
	private Long id;
	private Long shop;
	private Long customer;
	private Long courier;
	private String code;
	private Long code_number;
	private String marketplace_code;
	private String channel_code;
	private String courier_code;
	private String shipping_code;
	private String insurance_code;
	private String payment_code;
	private String supplier_code;
	/**
	 * Place references are plain Long ids, not nested objects, so the export writes them as
	 * numbers.
	 */
	private Long buyer_loc_place;
	private Long buyer_loc_place_dd;
	private String merchant_id;
	private String fields_lock;
	private Date date_order;
	private String reference_1;
	private String reference_2;
	private String buyer_user_id;
	private String buyer_checkout_message;
	private String buyer_email;
	private String buyer_token;
	/**
	 * Amounts are Double, so absent values remain null and are not written as 0.0.
	 */
	private Double shipping_price;
	private Double shipping_insurance_price;
	private Double marketplace_fee;
	private Double paypal_fee;
	/**
	 * Integer columns such as this one are copied as they stand; the bean does not turn them into
	 * booleans.
	 */
	private Integer shipped_by_marketplace;
	private Integer is_prime;
	private Integer cod_cash_only;
	private String cod_option;
	private Double cod_price;
	private Double price_discount_markup;
	private String buyer_name;
	private String buyer_address1;
	private String buyer_address2;
	private String buyer_zip;
	private String buyer_city;
	private String buyer_province;
	private String buyer_country;
	private Double buyer_latitude;
	private Double buyer_longitude;
	private String buyer_phone;
	private String buyer_fax;
	private String buyer_mobile;
	private String buyer_fiscal_code;
	private String buyer_vat;
	private String currency;
	private Double price;
	private String status;
	private String status_old;
	private String status_message;
	private Date date_payment;
	private Date date_shipping;
	private Double weight;
	private String tracking;
	private String note;
	private String payment_note;
	/**
	 * The buyer fields with the _dd suffix form a second set that mirrors the buyer name, address,
	 * position and phone fields above, one for one.
	 */
	private String buyer_name_dd;
	private String buyer_address1_dd;
	private String buyer_address2_dd;
	private String buyer_zip_dd;
	private String buyer_city_dd;
	private String buyer_province_dd;
	private String buyer_country_dd;
	private Double buyer_latitude_dd;
	private Double buyer_longitude_dd;
	private String buyer_phone_dd;
	private String buyer_fax_dd;
	private String buyer_mobile_dd;
	private String shipping_note;
	private String paypal_transaction_id;
	private Integer billed;
	private String tags;
	/**
	 * Only three fields are JsonNode: courier_info, feedbacks and billing_info.
	 */
	private JsonNode courier_info;
	private String problem_description;
	private Double shipping_cost;
	private JsonNode feedbacks;
	private Date feedbacks_date;
	private String content_type;
	private Integer hidden;
	private String marketplace_country;
	private String agent;
	private String buyer_invoice_ecode;
	private String buyer_pec;
	private Date date_last_ship;
	private Date date_last_delivery;
	private Date created;
	private Date modified;
	private Integer is_b2b;
	private JsonNode billing_info;
	private Integer force_profit_loss_calculation;
	private Double total_tax;
	private Integer reservation;
	/**
	 * Has no matching column among the ones listed above; it carries text derived from tags.
	 */
	private String tags_label;
}
