/*
 * Ends an expired service without a successor. renew refuses a record that has not yet expired,
 * runs the payment checks and archives the record, returning null instead of a new one. The
 * payment-plan hook demands settled payments that match how the service is billed. When the
 * variable-payment check fails and SMTP settings are present, it mails a failure notice before
 * rethrowing.
 */
package com.veldeza.payments.services;

import com.veldeza.common.CommonUtils;
import com.veldeza.common.model.db.master.Company_sr_service;
import com.veldeza.common.model.db.master.Payment;
import com.veldeza.common.model.db.master.Sr_service;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Archives the expired service without renewing it
 *
 */
class RenewServiceArchive extends RenewService {

	public RenewServiceArchive(RenewServiceContext context) {
		super(context);
	}

	@Override
	public Company_sr_service renew() {
		Date now = new Date();
		if (now.compareTo(companyService.getExpiration_date())<0) {
			throw new RuntimeException("company_sr_service %d expiration_date NOT YET expired, please check".formatted(companyService.getId()));	
		}
		this.checkPaymentPlanStatus();
		
		this.archiveCompanyService(companyService);
		
		return null;
	}

	@Override
	protected void checkSpecificPaymentPlan(List<Payment> debits) {
		// These branches replace the base empty-list check. Every mix of prepaid flag and billing
		// period runs at least one of them, and each requires a payment in status ok: prepaid type
		// for prepaid services, variable type for a billing period other than none, and none type
		// for non-prepaid services without one.
		if (Sr_service.PAYMENT_SYSTEM.prepaid.equals(service.getPrepaid())) {
			checkSpecificPaymentPlan(debits, Arrays.asList(Payment.BILLING_TYPE.prepaid), Arrays.asList(Payment.STATUS.ok));		
		}
		
		if (service.getBilling_period()!=null
				&& Sr_service.BILLING_PERIOD.none.equals(service.getBilling_period())==false) {
			try {
				checkSpecificPaymentPlan(debits, Arrays.asList(Payment.BILLING_TYPE.variable), Arrays.asList(Payment.STATUS.ok));	
			} catch (Exception e) {
				// The exception is rethrown on both paths, so the mail only adds a notice and
				// never lets archiving go ahead.
				if (smtpConfig != null) {
					String subject = "ERROR renewing service " + service.getName() + " for company " + companyService.getCompany();
					String body = "An error occurred while renewing service %s for company %d\n\nError:\n%s".formatted(service.getName(), companyService.getCompany(), e.getMessage());
					String[] recipients = new String[] {"ops@mail.example"};
					CommonUtils.sendEmail(smtpConfig.getHost(), 
							Long.toString(smtpConfig.getPort()), 
							smtpConfig.getUse_ssl()==1, 
							smtpConfig.getAuth()==1, 
							smtpConfig.getUsername(), 
							smtpConfig.getPassword(), 
							smtpConfig.getFrom(), 
							recipients, 
							subject, 
							true,
							body);
					
					//we are using archive mode the execution flow will stop, no email will be sent to customer
					//we notify the failure with an email on top
					throw e;
				} else {
					throw e;
				}
			}
		}

		if (Sr_service.PAYMENT_SYSTEM.prepaid.equals(service.getPrepaid())==false
				&& (
						service.getBilling_period()==null
						|| Sr_service.BILLING_PERIOD.none.equals(service.getBilling_period())
						)
				) {
			checkSpecificPaymentPlan(debits, Arrays.asList(Payment.BILLING_TYPE.none), Arrays.asList(Payment.STATUS.ok));			
		}
	}
}
