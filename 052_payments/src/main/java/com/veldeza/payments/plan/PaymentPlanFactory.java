package com.veldeza.payments.plan;

import com.veldeza.common.dao.BaseDAO;
import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.dao.master.TranslationDao;
import com.veldeza.payments.exceptions.PaymentException;
import com.veldeza.payments.pricing.PricingContext;
import com.veldeza.payments.pricing.PricingStrategyFactory;

/**
 * Chooses a concrete plan class from the plan type of the pricing context.
 */
public class PaymentPlanFactory {

	/**
	 * build a PaymentPlan based on the payment plan type of the pricing context
	 * @param pricingContext
	 * @param company
	 * @param dbDao
	 * @param masterBaseDao
	 * @param translationDao
	 * @return
	 * @throws PaymentException
	 */
	public static IPaymentPlan build(PricingContext pricingContext,
			Company company,
			BaseDAO dbDao,
			MasterBaseDao masterBaseDao,
			TranslationDao translationDao) throws PaymentException {

		IPaymentPlan ret = null;

		// Types not listed in this switch leave ret null, which is returned to the caller.
		switch (pricingContext.getPaymentPlanType()) {
		// FLEX_FIXED shares the flat plan and the same strategy list as FLAT.
		case FLEX_FIXED:
		case FLAT:
			/**
			 * builds a payment plan including:
			 *    - payment for pricing strategy FLAT
			 */
			ret = new PaymentPlanFlat(company, pricingContext, translationDao, PricingStrategyFactory.build(company, dbDao, masterBaseDao, pricingContext));
			break;

		// Prepaid types share PaymentPlanPrepaid with strategies from the same factory as the flat
		// types.
		case FLEX_FIXED_PREPAID:
		case FLAT_PREPAID:
			/**
			 * builds a payment plan including:
			 *    - payment for pricing strategy FLAT
			 */
			ret = new PaymentPlanPrepaid(company, pricingContext, translationDao, PricingStrategyFactory.build(company, dbDao, masterBaseDao, pricingContext));
			break;

		// Flex plans build their strategies themselves and need the DAOs to read billed orders.
		case FLEX_VARIABLE:
			/**
			 * builds a payment plan including:
			 *    - payment for pricing strategy FLAT
			 *    - payment for pricing strategy FLEX (pay for used orders)
			 */
			ret = new PaymentPlanFlex(company, pricingContext, dbDao, masterBaseDao, translationDao);
			break;
		case FLEX_VARIABLE_REGULAR:
			/**
			 * builds a payment plan including:
			 *    - payment for pricing strategy FLAT
			 *    - payment for pricing strategy FLEX (pay for used orders)
			 */
			ret = new PaymentPlanFlex_Regular(company, pricingContext, dbDao, masterBaseDao, translationDao);
			break;

		case NONE:
			ret = new PaymentPlanNone(company, pricingContext, translationDao);
			break;
		}

		return ret;
	}

	/**
	 * build a PaymentPlan only for calculating the price
	 * @param pricingContext
	 * @param company
	 * @return
	 * @throws PaymentException
	 */
	public static IPaymentPlan buildForPrice(
			PricingContext pricingContext,
			Company company) throws PaymentException {

		IPaymentPlan ret = null;

		switch (pricingContext.getPaymentPlanType()) {
		case FLEX_FIXED:
		case FLAT:
			/**
			 * builds a payment plan including:
			 *    - payment for pricing strategy FLAT
			 */
			//TODO translationDao
			ret = new PaymentPlanFlat(company, pricingContext, null, PricingStrategyFactory.build(company, null, null, pricingContext));
			break;

		case FLEX_FIXED_PREPAID:
		case FLAT_PREPAID:
			/**
			 * builds a payment plan including:
			 *    - payment for pricing strategy FLAT
			 */
			ret = new PaymentPlanPrepaid(company, pricingContext, null, PricingStrategyFactory.build(company, null, null, pricingContext));
			break;

		// Every other plan type, including the flex ones, is priced as NONE here.
		default:
			ret = new PaymentPlanNone(company, pricingContext, null);
			break;
		}

		return ret;
	}

}
