/*
 * Checks the payment plans PaymentUtils.buildPaymentPlanWithResult builds for one company service.
 * The constructor sets up an Italian non-demo company and a 365-day service with fixed price due,
 * linked at a price of 100. The link was active for the past year and expired yesterday, with
 * billing dates equal to those dates. Each test changes a few fields and reads the plan for one
 * task. VAT comes from the fake DAO's 22% default.
 */
package com.veldeza.payments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Company_sr_service;
import com.veldeza.common.model.db.master.Payment;
import com.veldeza.common.model.db.master.Sr_service;
import com.veldeza.common.model.json.PaymentExtraInfo;
import com.veldeza.payments.exceptions.PaymentException;
import com.veldeza.payments.pricing.PricingContextBuilder.Task;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The payment plans the payment and subscription jobs build (PaymentUtils.buildPaymentPlanWithResult).
 */
class PaymentPlanRulesTest {

	/**
	 * One day in milliseconds, used to place dates relative to now.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	private final FakeMasterDao dao = new FakeMasterDao();
	private final Company company = new Company();
	private final Sr_service service = new Sr_service();
	private final Company_sr_service cs = new Company_sr_service();

	PaymentPlanRulesTest() {
		company.setId(5L);
		company.setDemo(0);
		company.setCountry("IT");
		service.setId(1L);
		service.setCode("SR_TEST");
		service.setPeriod(365);
		service.setPrice_fixed_due(1);
		dao.put(1L, service);
		cs.setId(10L);
		cs.setCompany(5L);
		cs.setSr_service(1L);
		cs.setPrice_overwrite(100.0);
		Date now = new Date();
		cs.setActivation_date(new Date(now.getTime() - 365 * DAY));
		cs.setBilling_start_date(cs.getActivation_date());
		cs.setExpiration_date(new Date(now.getTime() - DAY));
		cs.setBilling_end_date(cs.getExpiration_date());
	}

	/**
	 * Passes null for the collaborators these rules do not need.
	 */
	private List<Payment> plan(Task task) {
		return PaymentUtils.buildPaymentPlanWithResult(null, dao, null, company, cs, Boolean.FALSE, null, task).getPlan();
	}

	@Test
	void expiredFlatServiceIsChargedTheSrShareOfItsPricePlusVat() {
		// Expected amount: 100 at an 80% share is 80, plus 22% VAT gives 97.6.
		cs.setSetting("{\"sr_perc\":80}");

		List<Payment> plan = plan(Task.renew);

		assertEquals(1, plan.size());
		Payment p = plan.get(0);
		assertEquals(97.6, p.getAmount(), 0.001);
		assertEquals(Payment.STATUS.pending, p.getStatus());
		assertEquals(Payment.BILLING_TYPE.none, p.getBilling_type());
		assertEquals(cs.getExpiration_date(), p.getDue_date());
		assertEquals(10L, p.getCompany_sr_service());
	}

	@Test
	void discountNeverTakesTheTotalBelowTheMinimumPrice() {
		// 100 less 60% is 40, raised to the 50 minimum, plus 22% VAT gives 61.
		cs.setDiscount(60.0);
		cs.setDiscount_price_min(50.0);

		assertEquals(61.0, plan(Task.renew).get(0).getAmount(), 0.001);
	}

	@Test
	void serviceWithoutDedicatedPriceIsChargedPerBillingDay() {
		// With no dedicated price, the rate is 365 over 365 days, 1 a day; 30 billing days give
		// 30, plus 22% VAT gives 36.6.
		cs.setPrice_overwrite(0.0);
		cs.setPricing_type(Company_sr_service.PricingTypeEnum.flex_fixed.getValue());
		service.setPrice(365.0);
		cs.setBilling_start_date(new Date(cs.getBilling_end_date().getTime() - 30 * DAY));

		assertEquals(36.6, plan(Task.renew).get(0).getAmount(), 0.001);
	}

	@Test
	void prepaidServiceIsSplitIntoInstallmentsThatAddUpToThePrice() {
		service.setPrepaid(Sr_service.PAYMENT_SYSTEM.prepaid);
		cs.setActivation_date(new Date());
		cs.setExpiration_date(new Date(System.currentTimeMillis() + 300 * DAY));
		cs.setSetting("{\"num_installments\":3}");

		// Three installments due 30 days apart, with an hour of tolerance for daylight-saving
		// shifts; their net parts must sum back to the 100 price.
		List<Payment> plan = plan(Task.installments);

		assertEquals(3, plan.size());
		double net = 0;
		for (int i = 0; i < plan.size(); i++) {
			Payment p = plan.get(i);
			assertEquals(Payment.BILLING_TYPE.prepaid, p.getBilling_type());
			assertEquals(i + 1, new PaymentExtraInfo(p).getProperty(PaymentExtraInfo.Property.numInstallment, 0));
			if (i > 0) {
				assertEquals(30 * DAY, p.getDue_date().getTime() - plan.get(i - 1).getDue_date().getTime(), 3600 * 1000);
			}
			net += new PaymentExtraInfo(p).getProperty(PaymentExtraInfo.Property.totalSrNoVat, 0d);
		}
		assertEquals(100.0, net, 0.001);
	}

	@Test
	void chargingNeverBuildsAPrepaidPlan() {
		service.setPrepaid(Sr_service.PAYMENT_SYSTEM.prepaid);
		cs.setExpiration_date(new Date(System.currentTimeMillis() + 300 * DAY));

		// A prepaid service under the charging task is rejected with a PaymentException instead of
		// producing a plan.
		assertThrows(PaymentException.class, () -> plan(Task.charging));
	}
}
