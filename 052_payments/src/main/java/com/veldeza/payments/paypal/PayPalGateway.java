/*
 * Adapts PayPal REST SDK calls to the payments gateway interface, covering recurring billing
 * agreements and one-off sale payments. For subscriptions, subscribe finds or creates a billing
 * plan by its fixed name, makes sure it is active, creates an agreement for the company and
 * returns its approval link; activateSubscription later executes that agreement by its token.
 * One-off payments go through createManualPayment, which returns an approval link, and then
 * manualBill, which executes the approved payment. Every SDK call shares the one APIContext built
 * in the constructor. The validation and confirmation methods read agreement details and compare
 * their dates against the configured day window.
 */
package com.veldeza.payments.paypal;

import com.google.common.base.MoreObjects;
import com.paypal.api.payments.Address;
import com.paypal.api.payments.Agreement;
import com.paypal.api.payments.AgreementDetails;
import com.paypal.api.payments.AgreementStateDescriptor;
import com.paypal.api.payments.AgreementTransaction;
import com.paypal.api.payments.AgreementTransactions;
import com.paypal.api.payments.Amount;
import com.paypal.api.payments.Currency;
import com.paypal.api.payments.Details;
import com.paypal.api.payments.Item;
import com.paypal.api.payments.ItemList;
import com.paypal.api.payments.Links;
import com.paypal.api.payments.MerchantPreferences;
import com.paypal.api.payments.Patch;
import com.paypal.api.payments.Payer;
import com.paypal.api.payments.PayerInfo;
import com.paypal.api.payments.Payment;
import com.paypal.api.payments.PaymentDefinition;
import com.paypal.api.payments.PaymentExecution;
import com.paypal.api.payments.Plan;
import com.paypal.api.payments.PlanList;
import com.paypal.api.payments.RedirectUrls;
import com.paypal.api.payments.Transaction;
import com.paypal.base.rest.APIContext;
import com.paypal.base.rest.PayPalRESTException;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Payment_transaction;
import com.veldeza.common.model.json.SettingSubscription;
import com.veldeza.payments.IPaymentGateway;
import com.veldeza.payments.ISrCustomer;
import com.veldeza.payments.ISrPaymentContext;
import com.veldeza.payments.ISrPaymentMethod;
import com.veldeza.payments.ISrPaymentReport;
import com.veldeza.payments.PaymentsConfig;
import com.veldeza.payments.SrPaymentContext;
import com.veldeza.payments.SrPaymentItem;
import com.veldeza.payments.SrPaymentSubscription;
import com.veldeza.payments.SrPaymentWrp;
import com.veldeza.payments.enums.SrPaymentMethodEnum;
import com.veldeza.payments.exceptions.PaymentException;
import com.veldeza.payments.paypal.enums.PayPalSubscriptionStatusEnum;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Several interface methods here return null or FALSE, or throw, without calling PayPal; callers
 * must handle those results for this gateway.
 */
public class PayPalGateway implements IPaymentGateway {
	private final String urlRedirectClient;
	private final String systemBaseUrl;
	/**
	 * Day window used by isWithinDate: a last-payment date counts only if it is later than now
	 * minus this many days.
	 */
	private final Integer nDaysSinceLastPayment;
	/**
	 * Set once in the constructor and passed to every SDK call; it holds the client credentials,
	 * the mode and any endpoint overrides.
	 */
	APIContext context = null;

    /**
     * Part of both planName and each agreement name, so changing it makes getPlanByName miss the
     * existing plans and createPlan build a new one.
     */
    String setupVersion = "20210408-V1";
    private final String planName = "VeldeZa services activation " + setupVersion;
	private final String planDescription = "Account demo activation fee";

    public PayPalGateway(PaymentsConfig paymentsConfig) {
        this.urlRedirectClient = paymentsConfig.getPaypalClientRedirect();
        this.systemBaseUrl = paymentsConfig.getPaypalWebRedirect();
        this.nDaysSinceLastPayment = paymentsConfig.getPaypalNDaysSinceLastPayment();
        this.context = new APIContext(paymentsConfig.getPaypalClientId(), paymentsConfig.getPaypalClientSecret(),
                paymentsConfig.getPaypalMode());
        // the setting paypal.api.url points its token and calls at another server (the stand-in);
        // empty keeps the mode's own
        String apiUrl = System.getProperty("paypal.api.url", "");
        if (!apiUrl.isEmpty())
            this.context.addConfigurations(Map.of("oauth.EndPoint", apiUrl, "service.EndPoint", apiUrl));
    }

    @Override
    public String toString() {
        // Only the client id and mode are read from the context; the client secret is not added to
        // the string.
        return MoreObjects.toStringHelper(PayPalGateway.class)
                .add("urlRedirectClient", this.urlRedirectClient)
                .add("systemBaseUrl", this.systemBaseUrl)
                .add("nDaysSinceLastPayment", this.nDaysSinceLastPayment)
                .add("clientId", this.context.getClientID())
                .add("mode", this.context.getConfiguration("mode"))
                .toString();
    }

    @Override
	public String getInfo() {
		// No gateway info is provided; callers always get null.
		return null;
	}

    @Override
	public SrPaymentSubscription subscribe(Company company, SrPaymentSubscription paymentSubscription,
			SettingSubscription subscription) {
		// Stays null when the created agreement has no approval_url link, so callers get null
		// rather than an exception.
		SrPaymentSubscription res = null;
		try {
			String amount = paymentSubscription.getAmount().toString();
			Integer demoPeriod = paymentSubscription.getDemoPeriod();
			Plan plan = createPlan(paymentSubscription.getActivationKey(), amount, demoPeriod);
			// createPlan may return a reused plan in any state, so the activation check runs on
			// every subscribe.
			plan = activatePlan(plan);
			Agreement agreement = createAgrement(company, paymentSubscription.getActivationKey(), plan.getId(), demoPeriod);
			// The approval_url link is where the buyer confirms; the agreement id and token are
			// kept so activateSubscription can execute the agreement afterwards.
			for (Links links : agreement.getLinks()) {
				if ("approval_url".equals(links.getRel())) {
					res = new SrPaymentSubscription();
					res.setConfirmationUrl(links.getHref());
					res.setSessionId(agreement.getId());
					res.setToken(agreement.getToken());
					break;
				}
			}
		} catch (PayPalRESTException ppe) {
			// PayPal errors are reported through toString, which carries the REST error details,
			// while other exceptions use their localized message; both become a PaymentException
			// with the code paypal_error and the method name.
			throw new PaymentException("paypal_error", "subscribe", ppe.toString());
		} catch (Exception ex) {
			throw new PaymentException("paypal_error", "subscribe", ex.getLocalizedMessage());
		}
		return res;
	}

    @Override
	public SrPaymentSubscription activateSubscription(SrPaymentSubscription subscription) {
        try {
			// Execution needs only the token saved by subscribe; the Agreement object here just
			// carries it into the execute call.
			Agreement agreement = new Agreement();
			agreement.setToken(subscription.getToken());
			Agreement activeAgreement = Agreement.execute(this.context, agreement.getToken());
        	// Replaces the session id and token from subscribe with those of the executed
        	// agreement.
        	subscription.setSessionId(activeAgreement.getId());
        	subscription.setToken(activeAgreement.getToken());
			return subscription;
        } catch (PayPalRESTException ppe) {
			throw new PaymentException("paypal_error", "activateSubscription", ppe.toString());
		} catch (Exception ex) {
			throw new PaymentException("paypal_error", "activateSubscription", ex.getLocalizedMessage());
		}
	}

    @Override
	public String getPublicKey() {
		return null;
	}

    @Override
	public String getIdempotencyKey() {
		// A random UUID with its four hyphens removed, so always 32 hex characters;
		// createManualPayment uses it both in the redirect path and as the returned token.
		return UUID.randomUUID().toString().replace("-", "");
	}

    @Override
	public Boolean unsubscribe(SettingSubscription subscription) {
        try {
			// Holds the agreement id, since it is passed straight to Agreement.get.
			String payment_method = subscription.getPaymentMethod();
			// A blank value skips PayPal entirely and falls through to FALSE.
			if (!StringUtils.isBlank(payment_method)) {
				Agreement agreement = Agreement.get(this.context, payment_method);
				// Only ACTIVE or SUSPENDED agreements are cancelled; any other state is checked
				// below as fetched.
				if (PayPalSubscriptionStatusEnum.ACTIVE.toString().equalsIgnoreCase(agreement.getState())
						|| PayPalSubscriptionStatusEnum.SUSPENDED.toString().equalsIgnoreCase(agreement.getState())) {
					AgreementStateDescriptor agreementStateDescriptor = new AgreementStateDescriptor();
					agreementStateDescriptor.setNote("unsubscribed by customer");
					// The cancel descriptor carries a zero EUR amount along with the note.
					Currency currency = new Currency();
					currency.setCurrency("EUR");
					currency.setValue("0");
					agreementStateDescriptor.setAmount(currency);
					agreement.cancel(this.context, agreementStateDescriptor);
					// Re-fetched so that the state test below sees the state after cancelling, not
					// the stale one.
					agreement = Agreement.get(this.context, payment_method);
				}
				// TRUE when the agreement ends up CANCELLED or EXPIRED, so an agreement that had
				// already expired also counts as unsubscribed.
				if (agreement != null)
					return PayPalSubscriptionStatusEnum.CANCELLED.toString().equalsIgnoreCase(agreement.getState()) ||
							PayPalSubscriptionStatusEnum.EXPIRED.toString().equalsIgnoreCase(agreement.getState());
			}
        } catch (PayPalRESTException ppe) {
			throw new PaymentException("paypal_error", "unsubscribe", ppe.toString());
		} catch (Exception ex) {
			throw new PaymentException("paypal_error", "unsubscribe", ex.getLocalizedMessage());
		}
		return Boolean.FALSE;
    }
	
	protected Plan retrievePlan(String id) throws PayPalRESTException {
		return Plan.get(this.context, id);
	}

	/**
	 * Pages through all plans, 20 per page, keeps case-insensitive name matches and returns the
	 * newest, or null when none match. Pages start at 0 and the page count comes from each
	 * response; with 3 total pages, pages 0, 1 and 2 are fetched and the loop stops when ++page
	 * reaches 3.
	 */
	protected Plan getPlanByName(String planName) throws PayPalRESTException {
		Map<String, String> containerMap = new HashMap<String, String>();
		containerMap.put("page_size", "20");
		containerMap.put("status", "ALL");
	    containerMap.put("total_required", "yes");
		Integer page = 0;
		Integer total_page = 1;
		List<Plan> planList = new ArrayList<Plan>();
		do {
			containerMap.put("page", page.toString());
			PlanList list = Plan.list(this.context, containerMap);
			// A null page ends the paging early and keeps the matches collected so far.
			if (list == null) break;
			total_page = Integer.valueOf(list.getTotalPages());
			list.getPlans().forEach(p -> {
				if (!StringUtils.isBlank(p.getName()) && p.getName().equalsIgnoreCase(planName))
					planList.add(p);
			});
		} while (++page < total_page);
		// most recently created plan first
		Plan ret = planList.stream()
		.sorted((p1, p2) -> {
			// The pattern requires milliseconds and a literal Z; a create time in any other shape
			// makes parse throw, which aborts the whole lookup.
			LocalDateTime ld1 = LocalDateTime.parse(p1.getCreateTime(), DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
			LocalDateTime ld2 = LocalDateTime.parse(p2.getCreateTime(), DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
			return ld2.compareTo(ld1);
		})
		.findFirst()
		.orElse(null);
		return ret;
	}

	/**
	 * An existing plan with the same name is returned as fetched by id, so amount and demoPeriod
	 * only shape a newly created plan. A new plan has a free trial of demoPeriod days run once,
	 * then one monthly charge; with demoPeriod 14 and amount "29.00" that is 14 free days followed
	 * by a single 29.00 EUR cycle. A null demoPeriod throws at toString.
	 */
	protected Plan createPlan(String activationKey, String amount, Integer demoPeriod) throws PayPalRESTException {
		Plan plan = getPlanByName(planName);
		if (plan != null)
			return retrievePlan(plan.getId());
		plan = new Plan();
		plan.setName(planName);

		plan.setDescription(planDescription);
		// FIXED with one cycle per definition, so the plan ends after the single regular cycle.
		plan.setType("FIXED");

		// Even with this state set, activatePlan still checks the state of the plan returned by
		// create.
		plan.setState("ACTIVE");

		List<PaymentDefinition> paymentDefinitionList = new ArrayList<PaymentDefinition>();

		Currency trialCurrency = new Currency();
		trialCurrency.setCurrency("EUR");
		trialCurrency.setValue("0");

		PaymentDefinition paymentDefinition = new PaymentDefinition();
		paymentDefinition.setName("Trial");
		paymentDefinition.setType("TRIAL");
		paymentDefinition.setFrequency("DAY");
		paymentDefinition.setFrequencyInterval(demoPeriod.toString());
		paymentDefinition.setCycles("1");
		paymentDefinition.setAmount(trialCurrency);

		paymentDefinitionList.add(paymentDefinition);

		Currency currency2 = new Currency();
		currency2.setCurrency("EUR");
		currency2.setValue(amount);

		paymentDefinition = new PaymentDefinition();
		paymentDefinition.setName("Subscription");
		paymentDefinition.setType("REGULAR");
		paymentDefinition.setFrequency("MONTH");
		paymentDefinition.setFrequencyInterval("1");
		paymentDefinition.setCycles("1");
		paymentDefinition.setAmount(currency2);

		paymentDefinitionList.add(paymentDefinition);

		plan.setPaymentDefinitions(paymentDefinitionList);

		MerchantPreferences merchantPreferences = new MerchantPreferences();
		// Both URLs lead back to the client page with the confirmsubscription fragment; only the
		// return URL adds success=true, which lets the client tell approval from cancellation.
		merchantPreferences.setCancelUrl(this.urlRedirectClient + "#confirmsubscription");
		merchantPreferences.setReturnUrl(this.urlRedirectClient + "?success=true#confirmsubscription");
		// At most one failed payment attempt, no automatic billing of outstanding amounts, and the
		// agreement continues if the initial payment fails.
		merchantPreferences.setMaxFailAttempts("1");
		merchantPreferences.setAutoBillAmount("NO");
		merchantPreferences.setInitialFailAmountAction("CONTINUE");

		plan.setMerchantPreferences(merchantPreferences);

		return plan.create(this.context); // Plan gets here stored in Paypal.
	}

	protected Plan activatePlan(Plan plan) throws PayPalRESTException {
		// Plans that are not ACTIVE get a replace patch at the root path setting state ACTIVE,
		// then are re-read so the returned plan shows the new state.
		if (!plan.getState().equalsIgnoreCase("ACTIVE")) {
			List<Patch> patchRequestList = new ArrayList<Patch>();
			Map<String, String> value = new HashMap<String, String>();
			value.put("state", "ACTIVE");

			Patch patch = new Patch();
			patch.setPath("/");
			patch.setValue(value);
			patch.setOp("replace");

			patchRequestList.add(patch);

			plan.update(this.context, patchRequestList);
			plan = retrievePlan(plan.getId());
		}
		return plan;
	}

	/**
	 * The agreement is tied to the plan by id only and names the company email as payer; the
	 * created agreement returned by PayPal carries the approval link and token read by subscribe.
	 */
	protected Agreement createAgrement(Company company, String activationKey, String planId, Integer demoPeriod) throws MalformedURLException, UnsupportedEncodingException, PayPalRESTException {
		Agreement agreement = new Agreement();

		agreement.setName("Basic Agreement for " + company.getEmail() + " (" + setupVersion + ")");
		agreement.setDescription(planName);

		// Agreement starts now
		Calendar calendar = new GregorianCalendar();
		Date date = calendar.getTime();

		// The start date is the current moment as CET clock time at whole-second precision, with a
		// literal Z suffix.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("CET"));
		String text = sdf.format(date);
		agreement.setStartDate(text);

		Plan plan = new Plan();
		plan.setId(planId);

		agreement.setPlan(plan);

		Payer payer = new Payer();
		payer.setPaymentMethod("paypal");

		PayerInfo payerInfo = new PayerInfo();
		payerInfo.setEmail(company.getEmail());
		payer.setPayerInfo(payerInfo);

		agreement.setPayer(payer);

		return agreement.create(this.context);
	}

	@Override
	public SrPaymentSubscription createManualPayment(Company company, Payment_transaction credit, List<SrPaymentItem> paymentItems) {
		SrPaymentSubscription res = null;
		try {

			Address billingAddress = new Address();
			billingAddress.setLine1(company.getAddress());
			billingAddress.setCity(company.getCity());
			billingAddress.setCountryCode(company.getCountry());
			billingAddress.setPostalCode(company.getZip());
			billingAddress.setState(company.getProvince());

			// details of the payment
			DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
			Double toPay = credit.getAmount();
			Details details = new Details();
			details.setSubtotal(df.format(toPay));

			// payment amount
			Amount amount = new Amount();
			amount.setTotal(df.format(toPay));
			amount.setCurrency(credit.getCurrency());
			amount.setDetails(details);

			// Transaction information
			ItemList itemList = new ItemList();
			List<Item> items = new ArrayList<>(); 
			// Each item is priced with the same formatting and gets a sku of SERVICE_ plus the
			// item id; item totals are not compared with the credit amount here.
			for (Iterator<SrPaymentItem> iterator = paymentItems.iterator(); iterator.hasNext();) {
				SrPaymentItem pi = (SrPaymentItem) iterator.next();
				Item item = new Item();
				item.setName(pi.getName());
				item.setQuantity(pi.getQuantity().toString());
				item.setCurrency(credit.getCurrency());
				item.setPrice(df.format(pi.getAmount()));
				item.setSku("SERVICE_" + pi.getId());
				item.setCategory("DIGITAL");
				items.add(item);
			}

			itemList.setItems(items);

			Transaction transaction = new Transaction();
			transaction.setAmount(amount);
			transaction.setItemList(itemList);

			List<Transaction> transactions = new ArrayList<>();
			transactions.add(transaction);

			Payer payer = new Payer();
			// The payer method string comes from the credit's payment method value as text.
			payer.setPaymentMethod(credit.getPayment_method().toString());

			Payment payment = new Payment();
			payment.setIntent("sale");
			payment.setPayer(payer);
			payment.setTransactions(transactions);
			RedirectUrls redirectUrls = new RedirectUrls();
			String uuid = this.getIdempotencyKey();
			// Cancel and return share one URL, for example base/payment/42/<key> for credit 42;
			// the key in the path is the same one returned as token.
			final String redirect = this.systemBaseUrl + "/payment/" + credit.getId() + "/" + uuid;
			redirectUrls.setCancelUrl(redirect);
			redirectUrls.setReturnUrl(redirect);

			payment.setRedirectUrls(redirectUrls);

			Payment createdPayment = payment.create(this.context);
			Iterator<Links> links = createdPayment.getLinks().iterator();

			while (links.hasNext()) {
				Links link = links.next();

				// The first approval_url link, matched case-insensitively, fills the result; any
				// later links are ignored.
				if (link.getRel().equalsIgnoreCase("approval_url")) {
					res = new SrPaymentSubscription();
					res.setConfirmationUrl(link.getHref());
					res.setSessionId(createdPayment.getId());
					res.setToken(uuid);
					res.setStrData(createdPayment.toJSON());
					break;
				}
			}

		} catch (PayPalRESTException ppe) {
			throw new PaymentException("paypal_error", "createManualPayment", ppe.toString());
		} catch (Exception ex) {
			throw new PaymentException("paypal_error", "createManualPayment", ex.getLocalizedMessage());
		}
		return res;
	}

    @Override
    public <U> SrPaymentContext<U> manualBill(SrPaymentSubscription paymentSubscription) {
        try {

            Payment payment = new Payment();
            payment.setId(paymentSubscription.getSubscriptionId());
            
            PaymentExecution paymentExecution = new PaymentExecution();
            paymentExecution.setPayerId(paymentSubscription.getSessionId());
            
            Payment createdPayment = payment.execute(this.context, paymentExecution);
            return new SrPaymentContext<>(createdPayment);


        } catch (PayPalRESTException ppe) {
            throw new PaymentException("paypal_error", "paypal_manual_bill", ppe.toString());
        } catch (Exception ex) {
            throw new PaymentException("paypal_error", "paypal_manual_bill", ex.getLocalizedMessage());
        }
    }

	@Override
	public ISrPaymentReport pay(Company company, Payment_transaction credit, ISrPaymentContext paymentContext)
			throws PaymentException {
        // Automatic billing is never done through this gateway; every call throws.
        throw new PaymentException("SUBSCRIPTION_NOT_BILLED", "paypal_automatic_bill", "paypal subscription not valid");        
    }

	/**
	 * Fetches the agreement's transactions from one month ago until now and returns the one whose
	 * amount, timestamp and payer email all match the agreement's last-payment details. Returns
	 * null when none match, when no transaction list comes back, or when PayPal throws. The
	 * context's gateway object must be an Agreement for the casts below.
	 */
	protected <U, T> SrPaymentContext<T>  getTransaction(SrPaymentContext<U> srPaymentContext) {
		try {
			Date endDate = new Date();
			Calendar calendar = new GregorianCalendar();
			// Calendar clamps the day when stepping back a month, so the 31st of a month goes back
			// to the last day of a shorter month.
			calendar.add(Calendar.MONTH, -1);
			Date startDate = calendar.getTime();
			AgreementTransactions transactions = Agreement.transactions(this.context, srPaymentContext.getId(), startDate, endDate);
			if (transactions != null && transactions.getAgreementTransactionList() != null) {
				Currency lastPaymentAmount = ((Agreement)srPaymentContext.getGatewayObject()).getAgreementDetails().getLastPaymentAmount();
				String lastPaymentDate =    ((Agreement)srPaymentContext.getGatewayObject()). getAgreementDetails().getLastPaymentDate();
				String lastPaymentEmail =    ((Agreement)srPaymentContext.getGatewayObject()). getPayer().getPayerInfo().getEmail();

				for (int i = 0; i < transactions.getAgreementTransactionList().size(); i++) {
					AgreementTransaction t = transactions.getAgreementTransactionList().get(i);
					if (lastPaymentAmount.equals(t.getAmount()) && 
						lastPaymentDate.equalsIgnoreCase(t.getTimeStamp())  &&
						lastPaymentEmail.equalsIgnoreCase(t.getPayerEmail())) 
						return new SrPaymentContext<T>(t);
				}
				return null;
			}
		} catch (PayPalRESTException e) {
		}
		return null;
	}

	@Override
	public Boolean validatePaymentMethod(ISrPaymentMethod srPaymentMethod) throws PaymentException {
		Boolean ret = Boolean.FALSE;
		if (srPaymentMethod != null) {
			PayPalSubscriptionStatusEnum status = PayPalSubscriptionStatusEnum.fromString(srPaymentMethod.getStatus());
			switch (status) {
				case ACTIVE:
					ret = Boolean.TRUE;
					break;
				case APPROVAL_PENDING:
				case APPROVED:
				case SUSPENDED:
					ret = Boolean.TRUE;
					break;
				case EXPIRED:
					ret = Boolean.TRUE;
					break;
				case CANCELLED:
					ret = Boolean.TRUE;
					break;
				default:
					break;
			}
			if (ret && (srPaymentMethod instanceof PayPalPaymentMethod ppMethod) && (ppMethod.getObject() instanceof Agreement)) {
				AgreementDetails ad = ppMethod.getObject().getAgreementDetails();
				if (ad != null) {
					// Cycles remaining arrive as text; a null or non-numeric value makes
					// Integer.valueOf throw. An ACTIVE agreement with "1" cycle remaining passes
					// here.
					if (Integer.valueOf(ad.getCyclesRemaining()) > 0 && !PayPalSubscriptionStatusEnum.CANCELLED.equals(status))
						return Boolean.TRUE;
					if (isWithinDate(ad.getFinalPaymentDate(), 2))
						return Boolean.TRUE;
					if (isWithinDate(ad.getLastPaymentDate(), this.nDaysSinceLastPayment))
						return Boolean.TRUE;
				}
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * Compares the credit amount, as printed by Double.toString, with PayPal's value string: 29.0
	 * matches "29.0" but not "29.00" or "29".
	 */
	private boolean sameAmount(Currency amount, Payment_transaction credit) {
		if (amount != null) {
			return Double.toString(credit.getAmount()).equalsIgnoreCase(amount.getValue());
		}
		return false;
	}

	@Override
	public <U> boolean isPaymentConfirmed(SrPaymentContext<U> srPaymentContext, Payment_transaction credit) {
        if (srPaymentContext != null && srPaymentContext.getGatewayObject() != null) {
			String context = "";
			Currency lastPaymentAmount = null;
			if (srPaymentContext.getGatewayObject() instanceof Agreement) {
				Agreement a = (Agreement)srPaymentContext.getGatewayObject();
				if (a.getAgreementDetails() != null && 
						sameAmount(a.getAgreementDetails().getLastPaymentAmount(), credit) &&
						isWithinDate(a.getAgreementDetails().getLastPaymentDate(), this.nDaysSinceLastPayment))
					return true;
				context = "isPaymentConfirmed_details";
				if (a.getAgreementDetails() != null)
					lastPaymentAmount = a.getAgreementDetails().getLastPaymentAmount();
			} else if (srPaymentContext.getGatewayObject() instanceof AgreementTransaction) {
				AgreementTransaction a = (AgreementTransaction)srPaymentContext.getGatewayObject();
				if (sameAmount(a.getAmount(), credit) && isWithinDate(a.getTimeStamp(), this.nDaysSinceLastPayment))
					return true;
				context = "isPaymentConfirmed_transaction";
				lastPaymentAmount = a.getAmount();
			}
			String msg = "";
			if (lastPaymentAmount != null) {
				msg = "Something wrong with payment: amount received differs from amount billed or payment to old " +
						"(max " + this.nDaysSinceLastPayment + " days)";
			} else {
				msg = "Payment not yet received";
			}
			msg += (" for credit.id=" + credit.getId());
			throw new PaymentException("paypal_error_" + context, msg, srPaymentContext.getJson());
		} 
		return false;
	}
	
	/**
	 * True when the date lies after now minus withinPeriod days, future dates included: with a
	 * 5-day window a payment three days ago passes and one six days ago does not. A blank date
	 * gives false; the pattern has no milliseconds, so a value that has them makes parse throw. A
	 * null withinPeriod throws on unboxing.
	 */
	private boolean isWithinDate(String strDate, Integer withinPeriod) {
		if (!StringUtils.isBlank(strDate)) {
			LocalDateTime now = LocalDateTime.now().minusDays(withinPeriod);
			LocalDateTime ld = LocalDateTime.parse(strDate, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"));
			return now.isBefore(ld);
		}
		return false;
	}

	@Override
	public SrPaymentWrp<?> modifyPaymentMethod(Company company, SettingSubscription subscription,
			SrPaymentMethodEnum paymentType) {
		// Changing the payment method is not handled by this gateway; always null.
		return null;
	}

	@Override
	public Boolean savePaymentMethod(Company company, SettingSubscription subscription, String id) {
		return null;
	}

	@Override
	public ISrCustomer getCustomer(SettingSubscription subscription) throws PaymentException {
		return null;
	}

	@Override
	public ISrPaymentMethod getPaymentMethod(SettingSubscription subscription) throws PaymentException {
		try {
			// The subscription's payment method is used as the agreement id; any failure,
			// including a missing agreement, is wrapped with the original exception as cause.
			Agreement agreement = Agreement.get(this.context, subscription.getPaymentMethod());
			return new PayPalPaymentMethod(agreement);
		} catch(Exception ex) {
			throw new PaymentException(PaymentException.CODE.getPaymentMethod, PaymentException.CONTEXT.paypal, "error retrieving payment method", ex);
		}
	}

	/**
	 * Returns the raw Agreement wrapped in a context; PayPal errors propagate to the caller.
	 */
	public <V> SrPaymentContext<V> checkPaymentMethod(String id) throws PayPalRESTException {
		Agreement agreement = Agreement.get(this.context, id);
		 return new SrPaymentContext<>(agreement);
	}

	@Override
	public Boolean removePaymentMethod(String paymentMethod) {
		// Never removes anything and always reports FALSE.
		return Boolean.FALSE;
	}

	/**
	 * Does nothing for this gateway.
	 */
	@Override
	public void savePaymentDetails(SettingSubscription subscription) throws PaymentException {
	}

	@Override
	public Boolean validatePaymentMethod(SettingSubscription subscription) throws PaymentException {
		try {
			Boolean res = Boolean.FALSE;
			String payment_method = subscription.getPaymentMethod();
            SrPaymentContext<?> context = this.checkPaymentMethod(payment_method);
            if (context != null && PayPalSubscriptionStatusEnum.ACTIVE.toString().equalsIgnoreCase(context.getStatus()))
                res = Boolean.TRUE;
			return res;
		} catch(Exception ex) {
			throw new PaymentException(PaymentException.CODE.validatePaymentMethod, PaymentException.CONTEXT.paypal, "error validating payment method", ex);
		}
	}

	@Override
	public ISrPaymentMethod findValidPaymentMethod(SettingSubscription subscription) throws PaymentException {
		try {
			ISrPaymentMethod paymentMethod = this.getPaymentMethod(subscription);
			if (!this.validatePaymentMethod(paymentMethod))
				return null;
			return paymentMethod;
		} catch(Exception ex) {
			throw new PaymentException(PaymentException.CODE.findPaymentMethod, PaymentException.CONTEXT.paypal, "error finding valid payment method", ex);
		}
	}

	@Override
	public ISrCustomer updateCustomerData(Company company) throws PaymentException {
		return null;
	}

	@Override
	public ISrPaymentContext buildPaymentContext(Company company) throws PaymentException {
		return null;
	}

	@Override
	public ISrCustomer findValidCustomer(Company company) throws PaymentException {
		// Always throws, naming the company email in the message.
		throw new PaymentException(PaymentException.CODE.findCustomer, PaymentException.CONTEXT.paypal, "Unable to find customer by email=" + company.getEmail());
	}

	@Override
	public Boolean applyMinimumAmount(Payment_transaction credit) throws PaymentException {
		// Throws UnsupportedOperationException, which is not a PaymentException, so callers
		// catching only PaymentException will not catch it.
		throw new UnsupportedOperationException("Unimplemented method 'applyMinimumAmount'");
	}

	@Override
	public ISrPaymentReport checkPaymentStatus(Payment_transaction credit) throws PaymentException {
		// No status lookup is made; always null.
		return null;
	}
}
