/*
 * Pay-per-use renewal strategy that keeps the basic renewal flow but overrides the due-date setup
 * and the payment-plan check.
 */
package com.veldeza.payments.services;

import com.veldeza.common.model.db.master.Company_sr_service;
import com.veldeza.common.model.db.master.Payment;
import com.veldeza.payments.PaymentUtils;

import java.util.Arrays;
import java.util.List;

class RenewServicePayPerUse extends RenewServiceBasic {

	public RenewServicePayPerUse(RenewServiceContext context) {
		super(context);
	}

	@Override
	public void setRenewalSpecificData(Company_sr_service companyService) {
		// The first due period runs from the billing start date to a date that PaymentUtils
		// derives from the billing period length.
		companyService.setStart_due_date(companyService.getBilling_start_date());
		companyService.setEnd_due_date(PaymentUtils.calculateFirstPayPerUseDueDate(companyService, service.getBilling_period().getLenght()));
	}
	
	
	/**
	 * Checks for variable-billed debits in ok status.
	 */
	@Override
	protected void checkSpecificPaymentPlan(List<Payment> debits) {
		// check if we have variable (i.e. payPerUse) payments
		checkSpecificPaymentPlan(debits, Arrays.asList(Payment.BILLING_TYPE.variable), Arrays.asList(Payment.STATUS.ok));
	}
	
}
