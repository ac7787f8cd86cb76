package com.veldeza.payments.services;

import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Company_sr_service;
import com.veldeza.common.model.db.master.Payment;
import com.veldeza.payments.PaymentUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 *  Per un servizio "payPerUse" rinnova il servizio in funzione dei dati che trova da companyService
 */
public class RenewServicePayPerUseRegular extends RenewService {
	protected final Company company;
	
	/**
	 * Renews pay per use services by moving the due window forward one billing period.
	 */
	public RenewServicePayPerUseRegular(RenewServiceContext context) {
		super(context);
		this.company = context.getCompany();
	}
	
	@Override
	public Company_sr_service renew() {

		// The payment plan is checked before any date is changed.
		checkPaymentPlanStatus();
		
		Date now = new Date();
		// check valid expiration date
		if (now.compareTo(companyService.getEnd_due_date())<0)
			throw new RuntimeException("company_sr_service.id=%d with end_due_date=%s NOT YET expired, please check".formatted(companyService.getId(), sdf.format(companyService.getEnd_due_date())));
		
		//update of dates on company_sr_service
		Date startDueDate = companyService.getEnd_due_date();
		Date endDueDate = PaymentUtils.calculateNextPayPerUseDueDate(companyService, startDueDate, service.getBilling_period().getLenght());
		
		companyService.setStart_due_date(startDueDate);
		companyService.setEnd_due_date(endDueDate);
		// Clearing the deactivation date reactivates a service that had been deactivated.
		companyService.setDeactivation_date(null);
		companyService.setModified(new Date());

		// update into company_sr_service
		// ATTENTION!!!! send company_sr_service object with nulls specifying Company_sr_service.class
		return (Company_sr_service)masterBaseDao.updateItemWithNulls(companyService.getId(), companyService, Company_sr_service.class);
	}

	@Override
	public Boolean isRenewed() {
		// Always false, whatever renew() did.
		return false;
	}
	
	@Override
	protected void checkSpecificPaymentPlan(List<Payment> debits) {
		// check if we have variable (i.e. payPerUse) payments
		checkSpecificPaymentPlan(debits, Arrays.asList(Payment.BILLING_TYPE.variable), Arrays.asList(Payment.STATUS.ok));
	}
}
