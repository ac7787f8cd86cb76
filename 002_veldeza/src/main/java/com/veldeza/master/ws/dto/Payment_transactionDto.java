/*
 * Lombok bean holding one payment transaction's columns for the web client. Status and payment
 * method use the entity's own Payment_transaction enums, and extra_info stays a Jackson tree
 * rather than text.
 */
package com.veldeza.master.ws.dto;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.common.model.db.master.Payment_transaction;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Payment transaction (sr_master.payment_transaction) as shown to the web client.
 */
@Getter
@Setter
public class Payment_transactionDto {
	private Long id;
	private Long company;
	private Payment_transaction.STATUS status;
	private Payment_transaction.PAYMENT_METHOD payment_method;
	private String payer_email;
	private String payer_name;
	private String payer_id;
	private String currency;
	private Double amount;
	private String note;
	private Date transaction_date;
	private JsonNode extra_info;
	private String trace_info;
	private Integer waiting_confirm;
	private Double refund_price;
	private Date refund_date;
	private Date created;
	private Date modified;
}
