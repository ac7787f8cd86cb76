/*
 * Checks that PUT /payment settles two pending debits of 100 and 50 with one credit of 150. The
 * bank-transfer case checks that the transaction carries vat_perc 0.22 and marks both debits
 * manual, and that one more notice reaches payments@localhost. The PayPal case checks for an
 * approval URL under STAND_INS.url() and a pending transaction. Before each test a
 * company_sr_service of sr_base_01 and its two debits are created, and after each test the
 * transaction, the debits and the service row are deleted.
 */
package com.veldeza.master.ws.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.master.WebServiceTestSupport;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/**
 * PUT /payment pays the chosen debits with one transaction: by bank transfer it keeps the VAT
 * fraction of the global setting veldeza-defaults-payments-vatperc (22 in the seed) and sends a notice
 * to smtp-payment-address; by PayPal it waits for an approval that the PayPal stand-in never gives.
 */
class PaymentControllerTest extends WebServiceTestSupport {

	/**
	 * service is the id of the inserted company_sr_service row. ids is the JSON array of its two
	 * payment ids, sent as the request body.
	 */
	private long service;
	private String ids;

	@BeforeEach
	void twoDebits() throws Exception {
		// the bank-transfer notice names the service's billing period
		jdbc.update("INSERT INTO company_sr_service (company, sr_service, archived, automatic_renew, skip_payment, notes, setting, pricing_type,"
				+ " billing_start_date, billing_end_date, created, modified) SELECT ?, id, 0, 0, 0, 'bank transfer test', '{}', 1,"
				+ " CURDATE(), CURDATE() + INTERVAL 1 YEAR, NOW(3), NOW(3) FROM sr_service WHERE code = 'sr_base_01'", COMPANY);
		// The notes value marks the inserted row so that MAX(id) finds it.
		service = jdbc.queryForObject("SELECT MAX(id) FROM company_sr_service WHERE notes = 'bank transfer test'", Long.class);
		String debit = "INSERT INTO payment (company, company_sr_service, amount, currency, status, billing_type, due_date, manual_payment, note, extra_info, created, modified)"
				+ " VALUES (?, ?, ?, 'EUR', 'pending', 'prepaid', CURDATE(), 0, '', '{}', NOW(3), NOW(3))";
		// The two amounts, 100 and 50, are why pay expects a credit of 150.0.
		jdbc.update(debit, COMPANY, service, 100);
		jdbc.update(debit, COMPANY, service, 50);
		// The list of ids is written as JSON, e.g. [41,42], and sent as the body of PUT /payment.
		ids = mapper.writeValueAsString(jdbc.queryForList("SELECT id FROM payment WHERE company_sr_service = ?", Long.class, service));
	}

	@AfterEach
	void removeRows() {
		// Transactions are found through the payments, so they must be deleted while those payment
		// rows still exist.
		jdbc.update("DELETE FROM payment_transaction WHERE id IN (SELECT payment_transaction FROM payment WHERE company_sr_service = ?)", service);
		jdbc.update("DELETE FROM payment WHERE company_sr_service = ?", service);
		jdbc.update("DELETE FROM company_sr_service WHERE id = ?", service);
	}

	private JsonNode pay(String type) throws Exception {
		// pay signs in again on every call and asserts success and the 150.0 total before
		// returning root.
		JsonNode res = json(mvc.perform(put("/payment").param("type", type).cookie(signIn(ADMIN_EMAIL, ADMIN_PASSWORD))
				.contentType(MediaType.APPLICATION_JSON).content(ids)));
		assertTrue(res.path("success").asBoolean(), res.toString());
		assertEquals(150.0, res.path("root").path("credit").path("amount").asDouble(), res.toString());
		return res.path("root");
	}

	@Test
	void bankTransferPaysTheDebitsWithTheSeededVatAndNotifiesThePaymentsOffice() throws Exception {
		// Mails build up in STAND_INS across tests, so notices are counted before paying and
		// compared after.
		long notices = paymentNotices();
		long credit = pay("bank_transfer").path("credit").path("id").asLong();

		String extraInfo = jdbc.queryForObject("SELECT extra_info FROM payment_transaction WHERE id = ?", String.class, credit);
		// vat_perc is stored as a fraction, so 22 percent appears as 0.22.
		assertEquals(0.22, mapper.readTree(extraInfo).path("vat_perc").asDouble(), extraInfo);
		// Both debits must point at the new transaction with manual_payment set to 1.
		assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM payment WHERE payment_transaction = ? AND manual_payment = 1", Integer.class, credit));
		assertEquals(notices + 1, paymentNotices());
	}

	@Test
	void payPalPaymentWaitsForAnApprovalAtTheSettingsAddress() throws Exception {
		JsonNode root = pay("paypal");

		assertTrue(root.path("approvalUrl").asText().startsWith(STAND_INS.url() + "/paypal/"), root.toString());
		// The transaction stays pending because no approval follows the approval URL.
		assertEquals("pending", jdbc.queryForObject("SELECT status FROM payment_transaction WHERE id = ?", String.class, root.path("credit").path("id").asLong()));
	}

	/** Notices of the admin's payments received at the seed's smtp-payment-address. */
	private static long paymentNotices() throws Exception {
		long count = 0;
		for (MimeMessage mail : STAND_INS.mails()) {
			// A notice counts when its first To header is payments@localhost and its subject ends
			// with ": <admin e-mail> (<company id>)".
			if (mail.getHeader("To")[0].equals("payments@localhost") && mail.getSubject().endsWith(": " + ADMIN_EMAIL + " (" + COMPANY + ")")) {
				count++;
			}
		}
		return count;
	}
}
