/*
 * Checks how RenewServiceFactory picks a renewal kind for a company service link, and what each
 * kind's renew() does, against a FakeMasterDao that records payments, statements, inserts and
 * updates. JUnit 5 creates a new instance for every test, so the constructor's fixture starts
 * fresh each time: company 5, service 1 on a 30-day period with automatic renew, and link 10 that
 * expired yesterday. Each test adjusts that fixture, registers debits, calls renew() and inspects
 * the DAO's records.
 */
package com.veldeza.payments.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldeza.common.CommonUtils;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Company_sr_service;
import com.veldeza.common.model.db.master.Payment;
import com.veldeza.common.model.db.master.Sr_service;
import com.veldeza.payments.FakeMasterDao;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * The renewal of company services that the subscription job runs (PaymentUtils.new_endCompanyService).
 */
class RenewServiceRulesTest {

	/**
	 * Milliseconds in a day (86,400,000). The long literal keeps products such as 200 * DAY
	 * (17,280,000,000) from overflowing int.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	private final FakeMasterDao dao = new FakeMasterDao();
	private final Company company = new Company();
	private final Sr_service service = new Sr_service();
	private final Company_sr_service cs = new Company_sr_service();

	/**
	 * The link covers the last 30 days and ended yesterday. Its end due date equals its
	 * expiration, so the renewal code sees a period that is over.
	 */
	RenewServiceRulesTest() {
		company.setId(5L);
		company.setStatus("active");
		service.setId(1L);
		service.setPeriod(30);
		service.setAutomatic_renew(1);
		dao.put(1L, service);
		cs.setId(10L);
		cs.setCompany(5L);
		cs.setSr_service(1L);
		cs.setAutomatic_renew(1);
		cs.setActivation_date(new Date(System.currentTimeMillis() - 30 * DAY));
		cs.setExpiration_date(new Date(System.currentTimeMillis() - DAY));
		cs.setEnd_due_date(cs.getExpiration_date());
	}

	private IRenewService renewal() {
		// Builds a fresh renewal on each call, so it reflects whatever the test has changed in the
		// fixture since the last call.
		return RenewServiceFactory.build(dao, company, cs, null, null);
	}

	/**
	 * Adds the payment to the fake DAO's list, which is where the renewal looks for debits on the
	 * link.
	 */
	private Payment debit(Payment.BILLING_TYPE type, Payment.STATUS status, Date due) {
		Payment p = new Payment();
		p.setBilling_type(type);
		p.setStatus(status);
		p.setDue_date(due);
		dao.payments.add(p);
		return p;
	}

	/**
	 * The settings accumulate, so each assertion also carries every change made before it.
	 */
	@Test
	void renewalKindFollowsExpiryAutomaticRenewPrepaidAndPayPerUse() {
		assertInstanceOf(RenewServiceBasic.class, renewal());
		service.setPrepaid(Sr_service.PAYMENT_SYSTEM.prepaid);
		assertInstanceOf(RenewServicePrepaid.class, renewal());
		cs.setAutomatic_renew(0);
		// Prepaid is still set here; turning off automatic renew on the link alone switches to
		// archiving.
		assertInstanceOf(RenewServiceArchive.class, renewal());
		service.setBilling_period(Sr_service.BILLING_PERIOD.monthly);
		cs.setExpiration_date(new Date(System.currentTimeMillis() + 100 * DAY));
		// A monthly billing period with expiration 100 days away gives the pay-per-use kind, even
		// though prepaid is set and automatic renew is off.
		assertInstanceOf(RenewServicePayPerUseRegular.class, renewal());
	}

	@Test
	void unpaidDebitBlocksTheRenewal() {
		// A pending debit due on the expiration day counts as unpaid.
		debit(Payment.BILLING_TYPE.none, Payment.STATUS.pending, cs.getExpiration_date());

		assertThrows(RuntimeException.class, () -> renewal().renew());
		// The failure comes before any write, so no archive statement and no new link reach the
		// DAO.
		assertTrue(dao.statements.isEmpty());
		assertTrue(dao.inserted.isEmpty());
	}

	@Test
	void paidServiceIsArchivedAndRenewedForTheNextCalendarMonth() {
		debit(Payment.BILLING_TYPE.none, Payment.STATUS.ok, cs.getExpiration_date());

		IRenewService renewal = renewal();
		Company_sr_service renewed = renewal.renew();

		assertTrue(renewal.isRenewed());
		assertTrue(dao.statements.get(0).contains("set archived=" + Company_sr_service.ArchivedTypeEnum.archived.getValue()));
		assertEquals(renewed, dao.inserted.get(0));
		// The new period runs by calendar month, not the service's 30 days. An expiration on the
		// 14th starts the next link at 00:00 on the 15th and ends it at 23:59:59 on the 14th of
		// the following month.
		LocalDate start = cs.getExpiration_date().toInstant().atZone(ZoneId.systemDefault()).toLocalDate().plusDays(1);
		LocalDateTime end = start.plusMonths(1).minusDays(1).atTime(23, 59, 59);
		assertEquals(Date.from(start.atStartOfDay(ZoneId.systemDefault()).toInstant()), renewed.getActivation_date());
		assertEquals(Date.from(end.atZone(ZoneId.systemDefault()).toInstant()), renewed.getExpiration_date());
		assertEquals(renewed.getExpiration_date(), renewed.getEnd_due_date());
	}

	@Test
	void payPerUseServiceMovesItsDueWindowOnePeriodOn() {
		// With a monthly billing period and expiration 200 days away, the factory picks the
		// pay-per-use kind rather than a full renewal.
		service.setBilling_period(Sr_service.BILLING_PERIOD.monthly);
		cs.setExpiration_date(new Date(System.currentTimeMillis() + 200 * DAY));
		cs.setBilling_end_date(cs.getExpiration_date());
		Date lastDue = new Date(System.currentTimeMillis() - 2 * DAY);
		cs.setEnd_due_date(lastDue);
		debit(Payment.BILLING_TYPE.variable, Payment.STATUS.ok, lastDue);

		IRenewService renewal = renewal();
		Company_sr_service updated = renewal.renew();

		// Only the due window moves; the link is not replaced. Its old end becomes the new start,
		// and the new end is one month later.
		assertFalse(renewal.isRenewed());
		assertEquals(lastDue, updated.getStart_due_date());
		assertEquals(CommonUtils.dateAddMonth(lastDue, 1), updated.getEnd_due_date());
		// The moved window is saved as an update of the existing row.
		assertEquals(updated, dao.updated.get(0));
	}
}
