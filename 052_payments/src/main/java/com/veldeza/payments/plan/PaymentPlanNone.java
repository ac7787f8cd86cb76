/*
 * Plan that charges nothing: it gives the parent no strategy list, and its name is the payment
 * plan type held in the context rather than a fixed label, so it reports whatever type the context
 * carries.
 */
package com.veldeza.payments.plan;

import com.veldeza.common.model.db.master.Company;
import com.veldeza.dao.master.TranslationDao;
import com.veldeza.payments.exceptions.PaymentException;
import com.veldeza.payments.pricing.PricingContext;

/**
 * Piano di pagamento senza addebiti: importo sempre zero e nessuna rata generata
 */
class PaymentPlanNone extends PaymentPlan 
{
	public PaymentPlanNone(Company company,
							PricingContext pricingStrategy,
							TranslationDao	translationDao)
	{
		super(company, pricingStrategy, translationDao, null);
	}
	
	@Override
	public String getName()
	{
		return pricingContext.getPaymentPlanType().toString();
	}
	

	@Override
	protected Double computeAmount() throws PaymentException
	{
		return 0d;
	}
	@Override
	protected void elaboratePlan(Double amount)
	{
	}
	
}
