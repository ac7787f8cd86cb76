/*
 * Read-only outcome of a payment attempt: identifier, report text, status as both a string and an
 * SrPaymentStatusEnum, and the amounts paid and received, plus a check against the stored
 * transaction.
 */
package com.veldeza.payments;

import com.veldeza.common.model.db.master.Payment_transaction;
import com.veldeza.payments.enums.SrPaymentStatusEnum;
import com.veldeza.payments.exceptions.PaymentException;

public interface ISrPaymentReport {

		public String getIdentifier();

		public String getReport();

		public String getReportStatus();
		
		public SrPaymentStatusEnum getSrStatus();

		public Long getAmountPaid();

		public Long getAmountReceived();

		public Boolean validatePayment(Payment_transaction pt) throws PaymentException;

}
