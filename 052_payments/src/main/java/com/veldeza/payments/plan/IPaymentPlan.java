package com.veldeza.payments.plan;

import com.veldeza.common.model.db.master.Payment;

import java.util.List;

/**
 * Implemented by a strategy for PaymentPlan builder
 */
public interface IPaymentPlan {

	/**
	 * the plan name
	 * @return
	 */
	public String getName();

	/**
	 * Build the list of associated payments, using the pricing context to execute the pricing strategy
	 * and build the associated payments
	 * @return a List of Payment's objects implementing the pricing context
	 */
	public List<Payment> createPlan();

	/**
	 * A final pricing operation without creation of the plan details
	 * @return
	 */
	public Double getFinalAmount();

	/**
	 * return all message traces
	 * @return
	 */
	public List<String> getTraceMessages();
}
