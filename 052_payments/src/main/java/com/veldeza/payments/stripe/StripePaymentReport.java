/*
 * Turns a Stripe PaymentIntent into a payment report. The constructor copies the id, raw status
 * and amounts and maps the status to SrPaymentStatusEnum. validatePayment then accepts or rejects
 * a payment transaction from that mapped status and the amounts.
 */
package com.veldeza.payments.stripe;

import com.veldeza.common.model.db.master.Payment_transaction;
import com.veldeza.payments.SrPaymentReport;
import com.veldeza.payments.enums.SrPaymentStatusEnum;
import com.veldeza.payments.exceptions.PaymentException;
import com.veldeza.payments.stripe.enums.PaymentIntentStatusEnum;
import com.stripe.model.PaymentIntent;

class StripePaymentReport extends SrPaymentReport<PaymentIntent> {

	public StripePaymentReport(PaymentIntent object) {
		super(object);
		
		setIdentifier(object.getId());
		setReportStatus(object.getStatus());
		setSrStatus(convertToSrPaymentStatus(object.getStatus()));
		// Amount paid is the PaymentIntent amount and amount received is what Stripe reports as
		// received; validatePayment compares the two for card payments.
		setAmountPaid(object.getAmount());
		setAmountReceived(object.getAmountReceived());
	}

	@Override
	protected String objToString(PaymentIntent object) {
		return object.toJson();
	}
	
	private SrPaymentStatusEnum convertToSrPaymentStatus(String paymentIntentStatus) {
		// valueOf needs the status string to match a PaymentIntentStatusEnum constant name
		// exactly, or it throws; any constant past the three named cases maps to failed.
		PaymentIntentStatusEnum currentStatus = PaymentIntentStatusEnum.valueOf(paymentIntentStatus);
		switch (currentStatus) {
		case succeeded:
			return SrPaymentStatusEnum.succeeded;
		case canceled:
			return SrPaymentStatusEnum.canceled;
		case processing:
			return SrPaymentStatusEnum.processing;
		default:
			return SrPaymentStatusEnum.failed;
		}
	}

	@Override
	public Boolean validatePayment(Payment_transaction paymentTransaction) throws PaymentException {
		SrPaymentStatusEnum currentStatus = getSrStatus();
		
		// Accepted states are succeeded, or processing only for SEPA direct debit; a card payment
		// that is still processing is rejected as failed.
		if (SrPaymentStatusEnum.succeeded.equals(currentStatus) 
				|| (SrPaymentStatusEnum.processing.equals(currentStatus) && Payment_transaction.PAYMENT_METHOD.sepa_direct_debit.equals(paymentTransaction.getPayment_method()))) {
			
			//if credit card check if amount received matches amount billed
			if (Payment_transaction.PAYMENT_METHOD.credit_card.equals(paymentTransaction.getPayment_method())) {
				// For example, paid 1000 and received 1000 returns true; received 0, or a null
				// paid amount, throws.
				if (getAmountPaid()!=null && getAmountPaid().equals(getAmountReceived()))
					return true;
				else 
					throw new PaymentException(PaymentException.CODE.paymentValidation.toString(), 
							PaymentException.CONTEXT.stripe.toString(), 
							"Amount received differs from amount billed", 
							"Amount received differs from amount billed", 
							getReport());
			} else // other payment methods don't need amount to be equal (i.e. for SEPA direct debit)
				return true;
		} else
			throw new PaymentException(PaymentException.CODE.paymentValidation.toString(), 
					PaymentException.CONTEXT.stripe.toString(), 
					"Payment attempt failed!", 
					"Payment attempt failed!", 
					getReport());
	}

}
