package com.veldeza.common.enums;

/**
 * How a manual payments rebuild runs: whether old payments are reset, whether the accounting
 * request is queued, and whether the subscription is charged again.
 */
public enum RebuildPaymentOptionEnum {
	/**
	 * Flags are resetPayments, asyncOperation and renewSubscription, in that order. reset_only is
	 * the only option that queues nothing, and every renewing option also queues.
	 */
	reset_and_renew(true, true, true),
	reset_without_charge(true, true, false),
	renew(false, true, true),
	without_charge(false, true, false),
	reset_only(true, false, false);

	private final boolean resetPayments;
	private final boolean asyncOperation;
	private final boolean renewSubscription;

	RebuildPaymentOptionEnum(boolean resetPayments, boolean asyncOperation, boolean renewSubscription) {
		this.resetPayments = resetPayments;
		this.asyncOperation = asyncOperation;
		this.renewSubscription = renewSubscription;
	}

	public boolean resetPayments() {
		return resetPayments;
	}

	public boolean asyncOperation() {
		return asyncOperation;
	}

	public boolean renewSubscription() {
		return renewSubscription;
	}
}
