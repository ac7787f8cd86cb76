package com.veldeza.master.ws.view;

import com.veldeza.common.model.db.master.MasterTable;

import lombok.Getter;
import lombok.Setter;

/**
 * Row of ServicePaymentViewDL's queries: a payment joined with its company service and, when
 * linked, its payment transaction.
 */
@Getter
@Setter
public class ServicePaymentView implements MasterTable {
	private Long paymentId;
	private String paymentStatus;
	private Double paymentAmount;
	private Long companyServiceId;
	private Long sr_service;
	private Integer skip_payment;
	private Integer archived;
	/**
	 * This and the following fields are null for a payment with no linked transaction.
	 */
	private Long transactionId;
	private String transactionStatus;
	private Double transactionAmount;
	private String payment_method;
}
