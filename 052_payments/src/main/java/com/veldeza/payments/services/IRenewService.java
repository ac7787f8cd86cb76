package com.veldeza.payments.services;

import com.veldeza.common.model.db.master.Company_sr_service;

public interface IRenewService {
	
	/**
	 * Called on a freshly created company service to fill in derived fields before use.
	 */
	public Company_sr_service init();
	
	/**
	 * Tells callers whether a payment plan must be created for this service.
	 */
	Boolean needPaymentPlan();
	/**
	 * when calling this method, check there is not pending payments
	 * @return
	 */
	Company_sr_service renew();
	
	/**
	 * Check the service passes payment conditions to continue to be in valid status
	 * @return
	 */
	Boolean checkPaymentPlanStatus();
	
	/**
	 * store new company_service data obtained from payment package, and eventually creates new payment/s if necessary
	 * @return
	 */
	Company_sr_service update();

	/**
	 * returns true if the service can be renewed, false otherwise
	 * @return
	 */
	Boolean isRenewed();
	
}
