/*
 * Prepaid variant of the basic renewal strategy: due-date setup is the basic one, a payment plan
 * is always required, and the plan check looks only at prepaid debits in ok status.
 */
package com.veldeza.payments.services;

import com.veldeza.common.model.db.master.Company_sr_service;
import com.veldeza.common.model.db.master.Payment;

import java.util.Arrays;
import java.util.List;

class RenewServicePrepaid extends RenewServiceBasic {

	public RenewServicePrepaid(RenewServiceContext context) {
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

	@Override
	protected void checkSpecificPaymentPlan(List<Payment> debits) {
		// check if we have prepaid debits
		checkSpecificPaymentPlan(debits, Arrays.asList(Payment.BILLING_TYPE.prepaid), Arrays.asList(Payment.STATUS.ok));
	}
	
}
