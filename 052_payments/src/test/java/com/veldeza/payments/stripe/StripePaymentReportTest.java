/*
 * Checks when StripePaymentReport.validatePayment accepts a PaymentIntent for a transaction,
 * depending on the intent's status, the amount against the amount received, and the transaction's
 * payment method.
 */
package com.veldeza.payments.stripe;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.stripe.model.PaymentIntent;
import com.veldeza.common.model.db.master.Payment_transaction;
import com.veldeza.payments.exceptions.PaymentException;

import org.junit.jupiter.api.Test;

/**
 * The payment job books a transaction as paid only when Stripe's answer validates.
 */
class StripePaymentReportTest {

	/**
	 * Builds a report around an in-memory PaymentIntent; amounts follow Stripe's convention of the
	 * smallest currency unit.
	 */
	private static StripePaymentReport report(String status, long amount, long received) {
		PaymentIntent intent = new PaymentIntent();
		intent.setId("pi_1");
		intent.setStatus(status);
		intent.setAmount(amount);
		intent.setAmountReceived(received);
		return new StripePaymentReport(intent);
	}

	private static Payment_transaction credit(Payment_transaction.PAYMENT_METHOD method) {
		Payment_transaction pt = new Payment_transaction();
		pt.setPayment_method(method);
		return pt;
	}

	@Test
	void onlyASucceededIntentForTheFullAmountCountsAsPaid() {
		Payment_transaction card = credit(Payment_transaction.PAYMENT_METHOD.credit_card);
		Payment_transaction sepa = credit(Payment_transaction.PAYMENT_METHOD.sepa_direct_debit);

		assertTrue(report("succeeded", 1000, 1000).validatePayment(card));
		// A succeeded intent that received 500 of 1000 is still rejected.
		assertThrows(PaymentException.class, () -> report("succeeded", 1000, 500).validatePayment(card));
		assertThrows(PaymentException.class, () -> report("requires_payment_method", 1000, 0).validatePayment(card));
		// A processing intent is rejected for a card payment.
		assertThrows(PaymentException.class, () -> report("processing", 1000, 0).validatePayment(card));
		// The same processing intent is accepted for SEPA direct debit.
		assertTrue(report("processing", 1000, 0).validatePayment(sepa));
	}
}
