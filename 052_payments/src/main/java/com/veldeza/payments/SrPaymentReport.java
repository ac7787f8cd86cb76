/*
 * Abstract base for gateway reports. The wrapper keeps the provider object and its JSON, while
 * subclasses fill in the report fields through setters and supply validatePayment. reportStatus
 * and srStatus are set independently, and nothing keeps them consistent.
 */
package com.veldeza.payments;

import com.veldeza.payments.enums.SrPaymentStatusEnum;

public abstract class SrPaymentReport<T> extends SrPaymentWrp<T> implements ISrPaymentReport {

	private String identifier;
	private String reportStatus;
	private Long amountPaid;
	private Long amountReceived;
	
	private SrPaymentStatusEnum srStatus;

	@Override
	public SrPaymentStatusEnum getSrStatus() {
		return srStatus;
	}

	public void setSrStatus(SrPaymentStatusEnum srStatus) {
		this.srStatus = srStatus;
	}

	public SrPaymentReport(T object) {
		super( object);
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public void setReportStatus(String status) {
		this.reportStatus = status;
	}

	public void setAmountPaid(Long amountPaid) {
		this.amountPaid = amountPaid;
	}

	public void setAmountReceived(Long amountReceived) {
		this.amountReceived = amountReceived;
	}

	@Override
	public String getIdentifier() {
		return this.identifier;
	}

	/**
	 * Returns the wrapper's JSON, which comes from the subclass's objToString override run during
	 * construction.
	 */
	@Override
	public String getReport() {
		return this.getJson();
	}

	@Override
	public String getReportStatus() {
		return this.reportStatus;
	}

	@Override
	public Long getAmountPaid() {
		return this.amountPaid;
	}

	@Override
	public Long getAmountReceived() {
		return this.amountReceived;
	}

}
