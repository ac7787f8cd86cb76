/*
 * Public prepaid plan with no behaviour of its own: it passes every argument to
 * PaymentPlanInstallments, so amounts, due dates and prepaid billing all come from there.
 */
package com.veldeza.payments.plan;

import com.veldeza.common.model.db.master.Company;
import com.veldeza.dao.master.TranslationDao;
import com.veldeza.payments.pricing.IPricingStrategy;
import com.veldeza.payments.pricing.PricingContext;

import java.util.List;

public class PaymentPlanPrepaid extends PaymentPlanInstallments
{
	public PaymentPlanPrepaid(Company company,
								PricingContext pricingContext,
								TranslationDao translationDao,
								List<IPricingStrategy> pricingStrategies)
	{
		super(company, pricingContext, translationDao,pricingStrategies);
	}
}
