package com.veldeza.payments.plan;

import com.veldeza.common.CommonCore;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Company_sr_service;
import com.veldeza.common.model.db.master.Payment;
import com.veldeza.common.model.json.PaymentExtraInfo;
import com.veldeza.dao.master.TranslationDao;
import com.veldeza.payments.exceptions.PaymentException;
import com.veldeza.payments.pricing.IPricingStrategy;
import com.veldeza.payments.pricing.PricingContext;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

/**
 * Abstract class for PaymentPlan implementation
 *
 */
abstract class PaymentPlan implements IPaymentPlan {


	/**
	 * the pricing context that drives the pricing logic
	 */
	protected final PricingContext pricingContext;
	/**
	 * the company for this payment plan
	 */
	protected final Company company;

	/**
	 * the plan of payments, with only one payment
	 */
	protected List<Payment> paymentPlan = new ArrayList<>();

	/**
	 * trace details for the payment plan
	 */
	protected List<String> traceMessages = new ArrayList<>();

	/**
	 * decimal format for pricing operation
	 */
	protected DecimalFormat decimalFormat = new DecimalFormat("#.####");
	/**
	 * decimal format for pricing operation
	 */
	protected DecimalFormat fixedFormat = new DecimalFormat("#.00");

	/**
	 * date format
	 */
	protected SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * dao used for translations of payment notes
	 */
	private TranslationDao translationDao;

	/**
	 * a list of strategies for pricing operations to be used to consume the orders
	 */
	private List<IPricingStrategy> pricingStrategies;

	/**
	 * Constructor
	 * @param company
	 * @param pricingContext
	 * @param translationDao
	 * @param pricingStrategies
	 */
	public PaymentPlan(Company company, PricingContext pricingContext, TranslationDao translationDao,
			List<IPricingStrategy> pricingStrategies) {
		// The strategies list may be null, as the flex plans pass null; computeAmount tolerates
		// this.
		this.company = company;
		this.pricingContext = pricingContext;
		this.translationDao  = translationDao;
		this.pricingStrategies = pricingStrategies;
	}

	/**
	 * add a trace in a given position for message details
	 * @param pos
	 * @param msg
	 */
	protected void addTraceMessage(Integer pos, String msg) {
		// Inserting at a position shifts later traces; pos must be between 0 and the current size
		// or add throws.
		traceMessages.add(pos, msg);
	}
	/**
	 * add a messaage trace for pricing details
	 * @param msg
	 */
	protected void addTraceMessage(String msg) {
		traceMessages.add(msg);
	}
	/**
	 * add a list of messaage traces for pricing details
	 * @param msgs
	 */
	protected void addTraceMessages(List<String> msgs) {
		traceMessages.addAll(msgs);
	}
	/**
	 * get all message traces
	 */
	public List<String> getTraceMessages() {
		return traceMessages;
	}
	/**
	 * get the payment plan name
	 */
	public String getName() {
		// Subclasses may append to this name; the flex plans add the variable price rule.
		return pricingContext.getPaymentPlanType().toString();
	}
	/**
	 * Build the list of associated payments, using the pricing context to execute the pricing strategy
	 * and build the associated payments
	 * @return a List of Payment's objects implementing the pricing context
	 */
	public final List<Payment> createPlan() {

		// These header traces are added before computeAmount, so they precede the strategy traces
		// in trace_info.
		addTraceMessage(CommonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT,
			"tr_payment plan _name_", new String[]{"_name_", getName()}));

		addTraceMessage(CommonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT,
				"tr_payment context _context_",
				new String[]{"_context_", "company_sr_service.id="
						+ pricingContext.getCompanyService().getId().toString()
						+ " - " + pricingContext.getPlanCombination().toString()}));

		addTraceMessage(CommonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT,
				"tr_payment details", new String[0]));

		// Only the value 1 marks a demo company; any other value adds no demo trace.
		if (company.getDemo() == 1) {
			addTraceMessage(CommonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT,
					"tr_payment demo on", new String[0]));
		}

		addTraceMessages(pricingContext.getTraceMessages());

		//compute amount
		Double amount = computeAmount();

		//elaborate details
		elaboratePlan(amount);


		// One call to createPlan appends to the same list, so calling it twice on one instance
		// duplicates payments and traces.
		return paymentPlan;
	}
	/**
	 * default method to apply strategies and compute the amount.
	 * PaymentPlanFlex extends the class and re-implements this method
	 * @return
	 * @throws PaymentException
	 */
	protected Double computeAmount() throws PaymentException {

		// With no strategies the amount stays 0.0, giving a zero payment rather than an error.
		Double amount = 0.0;

		if (!CollectionUtils.isEmpty(pricingStrategies)) {
			//apply all strategies
			for (IPricingStrategy ps:pricingStrategies) {
				amount += ps.computeAmount();
				addTraceMessages(ps.getTraceMessages());
			}
		}

		return amount;
	}

	/**
	 * elaborates a plan and create a Payment object
	 * @param amount
	 */
	protected void elaboratePlan(Double amount) {

		Payment payment = buildPayment();

		// The shared trace list is passed so pricing traces land in the same list later serialized
		// into trace_info.
		applyPricingContext(payment, amount, traceMessages);

		// Traces are joined after pricing so the entries inserted at position 0 lead the array;
		// each entry is already JSON, producing a JSON array.
		payment.setTrace_info("[" + String.join(",",traceMessages) + "]");
	}

	/**
	 * Build a Payment object
	 * @return
	 */
	protected Payment buildPayment() {

		Payment payment = new Payment();

		// The note starts with the service code and name; applyPricingContext may later append
		// extra notes after a "|".
		String notes = "Service: " + pricingContext.getService().getCode() + "-" + pricingContext.getService().getName();

		payment.setNote(notes);
		payment.setCompany(company.getId());
		payment.setCreated(new Date());
		payment.setModified(new Date());
		payment.setStatus(Payment.STATUS.pending);
		// The currency is always EUR for these payments.
		payment.setCurrency("EUR");
		payment.setBilling_type(Payment.BILLING_TYPE.none);

		// the payment due date is the expiration date of the company service
		payment.setDue_date(pricingContext.getCompanyService().getExpiration_date());

		// The payment is registered in the plan before pricing, so the returned list holds it even
		// though amount is set later.
		paymentPlan.add(payment);

		return payment;
	}

	/**
	 * apply prices VAT discounts to the payment
	 * @param payment
	 * @param total
	 * @param traces
	 * @throws PaymentException
	 */
	protected void applyPricingContext(Payment payment, Double total, List<String> traces) throws PaymentException {

		Double totalPartner = 0.0;
		Double totalSR = 0.0;
		String extraNotes = "";

		CommonUtils commonUtils = new CommonUtils( translationDao);

		Company_sr_service companyService = pricingContext.getCompanyService();
		Double vatPerc = pricingContext.getVatPerc();
		Double srPerc = pricingContext.getSrPerc();
		Double partnerPerc = pricingContext.getPartnerPerc();
		Double discount = pricingContext.getDiscount();

		// Discount is a percentage; 0.0 means no discount and no discount traces.
		if (!discount.equals(0.0)) {

			traces.add(CommonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT,
					"tr_payment total before discount=_total_, discount=_discount_%",
					new String[]{"_total_", decimalFormat.format(total), "_discount_", decimalFormat.format(discount)}));
		}

		//
		// Apply the discount if defined: skip if total does not reach the minimum default price
		//
		if (!discount.equals(0.0) && total > companyService.getDiscount_price_min()) {
			//apply discount
			total = total - (total*discount/100);

			traces.add(CommonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT,
					"tr_payment total after discount=_total_",
					new String[]{"_total_", decimalFormat.format(total)}));

			//check minimum
			if (total < companyService.getDiscount_price_min()) {
				traces.add(CommonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT,
						"tr_payment total=_total_ after discount exceeds minimum allowed=_discount_price_min_, set total=_discount_price_min_",
						new String[]{"_total_", decimalFormat.format(total),
						"_discount_price_min_", fixedFormat.format(companyService.getDiscount_price_min())}));

				// A discount may not push the total below the minimum price; with minimum 50 and
				// total 60 at 20%, 48 is raised to 50.
				total = companyService.getDiscount_price_min();
			}

			//discount for 100 percent
			if (total.doubleValue() == 0.0) {
				extraNotes += commonUtils.translate("tr_payment_discount_100", CommonCore.REPORT_CONTEXT, LocaleUtils.toLocale("it"));
			}

		} else if (!discount.equals(0.0)
				&& companyService.getDiscount_price_min() > 0
				&& total <= companyService.getDiscount_price_min()) {

			traces.add(CommonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT,
					"tr_payment total _total_ is below minimum allowed for discount=_discount_price_min_",
					new String[]{"_total_", decimalFormat.format(total),
					"_discount_price_min_", fixedFormat.format(companyService.getDiscount_price_min())}));

			// Reset so the extra info records that no discount was actually applied.
			discount = 0.0;
		}

		//
		// Apply SR percentage
		//
		totalSR = total * srPerc/100;

		traces.add(CommonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT,
				"tr_payment total_sr_amount = _total_amount_ * _sr_perc_% = _total_sr_amount_",
				new String[]{"_total_amount_", decimalFormat.format(total),
				"_sr_perc_",decimalFormat.format(srPerc),
				"_total_sr_amount_", decimalFormat.format(totalSR)}));

		//
		// Apply partner percentage
		//
		totalPartner = total * partnerPerc/100;

		//
		// Partner trace
		//
		if (partnerPerc > 0) {

			traces.add(CommonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT_PARTNER,
					"tr_payment total_partner_amount = _total_amount_ * _partner_perc_% = _total_partner_amount_",
					new String[]{"_total_amount_", decimalFormat.format(total),
					"_partner_perc_", decimalFormat.format(partnerPerc),
					"_total_partner_amount_", decimalFormat.format(totalPartner)}));
		}

		// Pre-VAT amounts are kept for the extra info before VAT is added below.
		Double totalSR_noVat = totalSR;
		Double totalPartner_noVat = totalPartner;


		//
		// VAT apply
		//
		if (vatPerc > 0 && CommonUtils.applyVAT(company)) {

			// VAT is computed on the SR share only, e.g. total 100, srPerc 80, VAT 22 gives 80 +
			// 17.6 = 97.6.
			Double vatPrice = totalSR * vatPerc/100;

			totalSR += vatPrice;

			traces.add(CommonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT,
				"tr_payment add vatperc=_vat_perc_%, total_sr=_total_",
				new String[]{"_vat_perc_", decimalFormat.format(vatPerc),
				"_total_", decimalFormat.format(totalSR)}));

			//partner vat
			vatPrice = totalPartner * vatPerc/100;

			totalPartner += vatPrice;

			traces.add(CommonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT_PARTNER,
					"tr_payment add vatperc=_vat_perc_%, total_partner=_total_",
					new String[]{"_vat_perc_", decimalFormat.format(vatPerc),
					"_total_", decimalFormat.format(totalPartner)}));
		}
		else {
			//
			// Vat not applied
			//
			if (vatPerc == 0) {
				//log vat not applied
				traces.add(CommonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT,
					"tr_payment vat_perc not applied because is 0", new String[0]
				));
			}
			else {
				//log skipped vat
				vatPerc = 0.00;

				// vatPerc was reset to 0 above so the extra info records no VAT applied.
				traces.add(CommonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT,
					"tr_payment vat_perc not applied because country is not in(it,ita,italia,italy) and vat code < >''",
					new String[0]));
			}
		}

		//rounding to 2 digits
		totalSR = Math.round(totalSR * 100.0) / 100.0;
		// Math.round to cents: 97.605 becomes 97.61 (subject to binary floating error).
		totalPartner = Math.round(totalPartner * 100.0) / 100.0;

		//
		// Add sr amount trace for sr at position 0
		//
		traces.add(0, CommonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT,
			"tr_payment total service_sr end=_total_",
			new String[]{"_total_", decimalFormat.format(totalSR)}));

		// The partner trace is inserted after the SR one at position 0, so it ends up first, with
		// SR total second.
		if (partnerPerc > 0) {
			//
			// Add partner amount trace for partner at position 0
			//
			traces.add(0, CommonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT_PARTNER,
					"tr_payment total service_partner end=_total_",
					new String[]{"_total_", decimalFormat.format(totalPartner)}));
		}

		/**
		 * save amount and details
		 */
		payment.setAmount(totalSR);
		// The stored amount is only the SR share including VAT; the partner share appears only in
		// traces and extra info.
		payment.setCompany_sr_service(companyService.getId());

		//add extra notes
		String notes = payment.getNote();
		// Extra notes are appended only when non-blank, keeping the base note unchanged otherwise.
		if (!StringUtils.isBlank(extraNotes)) {
			notes += "|" + extraNotes;
		}
		payment.setNote(notes);

		PaymentExtraInfo extraInfo = new PaymentExtraInfo(payment);

		extraInfo.setProperty(PaymentExtraInfo.Property.srPerc, srPerc);
		extraInfo.setProperty(PaymentExtraInfo.Property.partnerPerc, partnerPerc);
		extraInfo.setProperty(PaymentExtraInfo.Property.vatPerc, vatPerc);
		extraInfo.setProperty(PaymentExtraInfo.Property.totalSrNoVat, totalSR_noVat);
		extraInfo.setProperty(PaymentExtraInfo.Property.totalPartnerNoVat, totalPartner_noVat);
		extraInfo.setProperty(PaymentExtraInfo.Property.appliedDiscountPerc, discount);
		extraInfo.setProperty(PaymentExtraInfo.Property.minPriceForDiscount, companyService.getDiscount_price_min());
		extraInfo.setProperty(PaymentExtraInfo.Property.planType, pricingContext.getPaymentPlanType().toString());

		// Dates are converted in the JVM default time zone, so the ISO date depends on the server
		// zone.
		LocalDate localDate = Instant.ofEpochMilli(pricingContext.getStartDate().getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
		extraInfo.setProperty(PaymentExtraInfo.Property.billing_start_date,
				localDate.format(DateTimeFormatter.ISO_DATE));

		localDate = Instant.ofEpochMilli(pricingContext.getEndDate().getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
		extraInfo.setProperty(PaymentExtraInfo.Property.billing_end_date, localDate.format(DateTimeFormatter.ISO_DATE));

		//setup additional extra info
		completeExtraInfo(extraInfo);

		// Properties are written back to the payment only here, after subclasses have added their
		// own.
		extraInfo.update(payment);
	}

	/**
	 * specialization method to setup additional extra info properties
	 * @param extraInfo
	 */
	protected void completeExtraInfo(PaymentExtraInfo extraInfo) {
		//do nothing
	}

	/**
	 * A final pricing operation without creation of the plan details
	 * @return
	 */
	public Double getFinalAmount() {

		// Computes strategies again, so traces from computeAmount are added on each call.
		Double total = computeAmount();

		/**
		 * Apply pricing without change details
		 */
		Double totalSR = 0.0;

		Company_sr_service companyService = pricingContext.getCompanyService();
		Double vatPerc = pricingContext.getVatPerc();
		Double srPerc = pricingContext.getSrPerc();
		Double discount = pricingContext.getDiscount();

		//apply discount
		if (!discount.equals(0.0) && total > companyService.getDiscount_price_min()) {

			// Unlike applyPricingContext, the partner share is ignored here, so this returns only
			// the SR amount with VAT.
			total -= total*discount/100;
			addTraceMessage(CommonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT,
					"tr_payment total after discount=_total_",
					new String[]{"_total_", decimalFormat.format(total)}));

			//check minimum
			if (total < companyService.getDiscount_price_min()) {
				addTraceMessage(CommonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT,
						"tr_payment total=_total_ after discount exceeds minimum allowed=_discount_price_min_, set total=_discount_price_min_",
						new String[]{"_total_", decimalFormat.format(total),
						"_discount_price_min_", fixedFormat.format(companyService.getDiscount_price_min())}));

				total = companyService.getDiscount_price_min();
			}
		}

		/**
		 * Apply SR percentage
		 */
		totalSR = total * srPerc/100;

		addTraceMessage(CommonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT,
				"tr_payment total_sr_amount = _total_amount_ * _sr_perc_% = _total_sr_amount_",
				new String[]{"_total_amount_", decimalFormat.format(total),
				"_sr_perc_",decimalFormat.format(srPerc),
				"_total_sr_amount_", decimalFormat.format(totalSR)}));

		/**
		 * VAT apply
		 */
		if (vatPerc > 0 && CommonUtils.applyVAT(company)) {

			Double vatPrice = totalSR * vatPerc/100;

			totalSR += vatPrice;

			addTraceMessage(CommonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT,
				"tr_payment add vatperc=_vat_perc_%, total_sr=_total_",
				new String[]{"_vat_perc_", decimalFormat.format(vatPerc),
				"_total_", decimalFormat.format(totalSR)}));
		}

		/**
		 * rounding to 2 digits
		 */
		totalSR = Math.round(totalSR * 100.0) / 100.0;

		// Rounded to cents the same way as the stored payment amount.
		return totalSR;
	}
}
