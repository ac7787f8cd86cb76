package com.veldeza.payments.plan;

import com.veldeza.common.model.db.master.Company;
import com.veldeza.dao.master.TranslationDao;
import com.veldeza.payments.pricing.IPricingStrategy;
import com.veldeza.payments.pricing.PricingContext;

import java.util.List;

/**
 * A payment plan that allow payment for all right from the beginning of the subscription
 */
class PaymentPlanFlat extends PaymentPlan {

	/**
	 * Constructor for the flat payment plan
	 * @param company
	 * @param pricingContext
	 * @param pricingStrategies a list of strategies to apply, set by the factory
	 */
	public PaymentPlanFlat(Company company,
			PricingContext pricingContext,
			TranslationDao translationDao,
			List<IPricingStrategy> pricingStrategies) {
		// Adds no behaviour; pricing comes entirely from the given strategies.
		super(company, pricingContext, translationDao, pricingStrategies);
	}

}
