/*
 * Works out the variable charge of a flex plan through a pricing strategy chosen by
 * PricingStrategyFactory. When that strategy is order-based, it keeps the billed orders and the
 * order totals in fields, and completeExtraInfo later copies them into the payment's extra info.
 * Payments built here are marked as variable billing and are due at the service's end due date.
 * computeVariablePart has to run before completeExtraInfo, or both totals are still 0.
 */
package com.veldeza.payments.plan;

import com.veldeza.common.dao.BaseDAO;
import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Payment;
import com.veldeza.common.model.json.PaymentExtraInfo;
import com.veldeza.dao.master.TranslationDao;
import com.veldeza.payments.pricing.IPricingStrategy;
import com.veldeza.payments.pricing.PricingContext;
import com.veldeza.payments.pricing.PricingStrategyFactory;
import com.veldeza.payments.pricing.PricingStrategyOrders;

import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;

class PaymentPlanFlex_Regular extends PaymentPlanFlex
{
	/**
	 * Both totals start at 0 and change only when the strategy is a PricingStrategyOrders, so any
	 * other strategy writes 0 into the extra info.
	 */
	protected Double totalOrders=0D;
	protected Double totalOrdersOverall=0D;
	
	public PaymentPlanFlex_Regular(Company company,
							PricingContext pricingStrategy,
							BaseDAO dbDao,
							MasterBaseDao masterBaseDao,
							TranslationDao	translationDao)
	{
		super(company,pricingStrategy, dbDao, masterBaseDao, translationDao);
	}

	@Override
	protected Double computeVariablePart()
	{	
		IPricingStrategy pricingStrategy = PricingStrategyFactory.buildFlexVariable(company, dbDao, masterBaseDao, pricingContext);
		Double amount = applyPricingStrategy(pricingStrategy);
		
		if (pricingStrategy instanceof PricingStrategyOrders)
		{
			ordersBilled = ((PricingStrategyOrders)pricingStrategy).getOrdersBilled();
			totalOrders = ((PricingStrategyOrders)pricingStrategy).getTotalOrders();
			// The overall figure adds this period's order total to the last payment amount held in
			// the context.
			totalOrdersOverall = pricingContext.getLastPaymentAmount()+totalOrders;
		}
		return amount;
	}

	@Override
	protected Payment buildPayment()
	{
		Payment payment = super.buildPayment();
		payment.setBilling_type(Payment.BILLING_TYPE.variable);
	    payment.setDue_date(pricingContext.getCompanyService().getEnd_due_date());
	    return payment;
	}
	@Override
	protected void completeExtraInfo(PaymentExtraInfo extraInfo)
	{
		// Spring's isEmpty is true for null as well as for an empty collection, so the billed
		// orders are written only when at least one exists, as their toString values joined by
		// commas.
		if (!CollectionUtils.isEmpty(ordersBilled))
			extraInfo.setProperty(PaymentExtraInfo.Property.ordersBilled, ordersBilled.stream().map(Object::toString).collect(Collectors.joining(",")));
		extraInfo.setProperty(PaymentExtraInfo.Property.totalOrders, totalOrders);
		extraInfo.setProperty(PaymentExtraInfo.Property.totalOrdersOverall, totalOrdersOverall);
	}
}
