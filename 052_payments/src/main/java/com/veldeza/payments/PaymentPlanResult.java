/*
 * Holds a list of Payment entries together with a five-Boolean tuple kept beside it. It is a plain
 * mutable holder with no checks, so either field is null until it is set.
 */
package com.veldeza.payments;

import com.veldeza.common.model.db.master.Payment;
import com.veldeza.payments.utils.NTuplet5;

import java.util.List;

public class PaymentPlanResult {

	private List<Payment> plan;
	private NTuplet5<Boolean, Boolean, Boolean, Boolean, Boolean> planCombination;

	public List<Payment> getPlan() {
		return plan;
	}

	public void setPlan(List<Payment> plan) {
		this.plan = plan;
	}

	public NTuplet5<Boolean, Boolean, Boolean, Boolean, Boolean> getPlanCombination() {
		return planCombination;
	}

	public void setPlanCombination(NTuplet5<Boolean, Boolean, Boolean, Boolean, Boolean> planCombination) {
		this.planCombination = planCombination;
	}

}
