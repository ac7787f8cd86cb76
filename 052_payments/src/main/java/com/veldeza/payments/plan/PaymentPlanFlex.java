package com.veldeza.payments.plan;

import com.veldeza.common.CommonCore;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.dao.BaseDAO;
import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.json.PaymentExtraInfo;
import com.veldeza.dao.master.TranslationDao;
import com.veldeza.payments.exceptions.PaymentException;
import com.veldeza.payments.pricing.IPricingStrategy;
import com.veldeza.payments.pricing.PricingContext;
import com.veldeza.payments.pricing.PricingStrategyFactory;
import com.veldeza.payments.pricing.PricingStrategyOrders;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;

/**
 * A payment plan that allow payment based on used orders for a given period
 * The flex plan could be combined with a flat plan
 */
class PaymentPlanFlex extends PaymentPlan {

	/**
	 * db master name
	 */
	protected static String DB_MASTER = "sr_master";
	/**
	 * orders billed with this strategy
	 */
	protected List<Long> ordersBilled = new ArrayList<>();

	protected BaseDAO dbDao;
	protected MasterBaseDao masterBaseDao;

	/**
	 * Constructor for the flex payment plan
	 * @param company
	 * @param pricingContext
	 */
	public PaymentPlanFlex(Company company,
			PricingContext pricingContext,
			BaseDAO dbDao,
			MasterBaseDao masterBaseDao,
			TranslationDao translationDao) {

		// Passes no strategies, since computeAmount is overridden to build them per part.
		super(company, pricingContext, translationDao, null);
		this.dbDao = dbDao;
		this.masterBaseDao = masterBaseDao;
	}


	/**
	 * Appends the variable price rule to the plan type name used in traces.
	 */
	public String getName() {
		return pricingContext.getPaymentPlanType().toString() + " - " + pricingContext.getPriceVariableRule();
	}

	/**
	 * compute the final amount
	 * @return
	 * @throws PaymentException
	 */
	@Override
	protected Double computeAmount() throws PaymentException {

		Double total = 0.0;

		/*
		 * apply fixed price
		 */
		if (Boolean.TRUE.equals(pricingContext.getAddFixedPrice())) {
			total += computeFixedPart();
		}
		else {
			//skip
			addTraceMessage(CommonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT, "tr_payment skip fixed price", new String[0]));
		}

		/*
		 * apply variable price
		 */
		if (Boolean.TRUE.equals(pricingContext.getAddVariablePrice())) {
			total += computeVariablePart();
		}
		else {
			//skip
			addTraceMessage(CommonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT, "tr_payment skip variable price", new String[0]));
		}

		// If both parts are skipped the total is 0.0.
		return total;
	}

	/**
	 * compute the fixed part of flex plan
	 * @return
	 */
	protected Double computeFixedPart() {

		/**
		 * using FLAT strategy
		 */
		return applyPricingStrategy(PricingStrategyFactory.buildFlexFixed(pricingContext));
	}

	/**
	 * compute the variable part of flex plan
	 * @return
	 */
	protected Double computeVariablePart() {

		/**
		 * using FLEX_VARIABLE strategy
		 */
		IPricingStrategy pricingStrategy = PricingStrategyFactory.buildFlexVariable(company, dbDao, masterBaseDao, pricingContext);

		Double amount = applyPricingStrategy(pricingStrategy);

		/*
		 * take the orders billed with this strategy
		 */
		if (pricingStrategy instanceof PricingStrategyOrders) {
			// Only order-based strategies report billed orders; others leave the list empty.
			ordersBilled = ((PricingStrategyOrders)pricingStrategy).getOrdersBilled();
		}

		return amount;

	}

	/**
	 * apply a pricing strategy to compute amount
	 * @param strategy
	 * @return
	 */
	protected Double applyPricingStrategy(IPricingStrategy strategy) {
		// Traces are appended after computeAmount, so they follow the strategy's own calculation
		// order.
		Double totalVariable = strategy.computeAmount();
		addTraceMessages(strategy.getTraceMessages());
		return totalVariable;
	}

	@Override
	protected void completeExtraInfo(PaymentExtraInfo extraInfo) {

		/**
		 * store ids of orders counting in this payment
		*/
		if (!CollectionUtils.isEmpty(ordersBilled)) {
			// Order ids are stored comma-joined, e.g. 12,15,20; nothing is stored when none were
			// billed.
			extraInfo.setProperty(PaymentExtraInfo.Property.ordersBilled, ordersBilled.stream().map(Object::toString).collect(Collectors.joining(",")));
		}
	}

}
