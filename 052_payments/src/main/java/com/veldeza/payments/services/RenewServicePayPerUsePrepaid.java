/*
 * Prepaid pay-per-use strategy that keeps the pay-per-use due dates but always requires a payment
 * plan.
 */
package com.veldeza.payments.services;

import com.veldeza.common.model.db.master.Company_sr_service;
import com.veldeza.common.model.db.master.Payment;

import java.util.Arrays;
import java.util.List;

public class RenewServicePayPerUsePrepaid extends RenewServicePayPerUse {

	public RenewServicePayPerUsePrepaid(RenewServiceContext context) {
		super(context);
	}

	@Override
	public void setRenewalSpecificData(Company_sr_service companyService) {
		super.setRenewalSpecificData(companyService);
	}
	
	@Override
	public Boolean needPaymentPlan() {
		return true;
	}

	/**
	 * Runs the parent's check for ok variable debits first, then the same check for ok prepaid
	 * debits, so both kinds are checked in that order.
	 */
	@Override
	protected void checkSpecificPaymentPlan(List<Payment> debits) {
		super.checkSpecificPaymentPlan(debits);
		
		// check if we have prepaid debits
		checkSpecificPaymentPlan(debits, Arrays.asList(Payment.BILLING_TYPE.prepaid), Arrays.asList(Payment.STATUS.ok));
	}
	
}
