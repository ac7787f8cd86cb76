/*
 * Splits a computed total into a series of prepaid payments, dated from the installment settings
 * of the company service. elaboratePlan works out each installment's amount and due date and
 * passes them to addInstallment. addInstallment builds one payment per installment, with its
 * number, its trace messages and the prepaid billing type. Amounts already placed are summed in a
 * BigDecimal, so the last installment takes whatever is left and absorbs any rounding. main is a
 * console driver that runs elaboratePlan on sample settings and prints the result.
 */
package com.veldeza.payments.plan;

import com.veldeza.common.CommonCore;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Company_sr_service;
import com.veldeza.common.model.db.master.Payment;
import com.veldeza.common.model.db.master.Sr_service;
import com.veldeza.common.model.json.PaymentExtraInfo;
import com.veldeza.common.model.json.PlanInstallmentsSettings;
import com.veldeza.dao.master.TranslationDao;
import com.veldeza.payments.PaymentUtils;
import com.veldeza.payments.enums.PaymentPlanTypeEnum;
import com.veldeza.payments.exceptions.PaymentException;
import com.veldeza.payments.pricing.IPricingStrategy;
import com.veldeza.payments.pricing.PricingContext;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class PaymentPlanInstallments extends PaymentPlan
{
	public PaymentPlanInstallments(Company company,
							PricingContext pricingContext,
			 				TranslationDao translationDao,
			 				List<IPricingStrategy> pricingStrategies)
	{
		super(company,pricingContext, translationDao,pricingStrategies);
	}
	
	@Override
	protected Double computeAmount() throws PaymentException
	{
		return super.computeAmount();
	}
	
	@Override
	protected void elaboratePlan(Double amount)
	{
		// The number of installments, the days before the first one and the days between
		// installments all come from the context's installment settings.
		Integer numInstallments = pricingContext.getInstallmentsSettings().getInstallmentsNumber();
		Integer delayDays = pricingContext.getInstallmentsSettings().getFirstInstallmentDelay();
		Integer spanDays = pricingContext.getInstallmentsSettings().getInstallmentsFrequency();
		Date nextDueDate=PaymentUtils.calculateFirstInstallmentDueDate(pricingContext.getCompanyService(), delayDays);
		// The service expiration date caps the schedule: the loop does not place installments
		// falling on or after it, and the final installment moves back to it if it would fall
		// later.
		Date lastDate=pricingContext.getCompanyService().getExpiration_date();
		
		Double firstInstallmentAmount = pricingContext.getInstallmentsSettings().getFirstInstallmentAmount();
		// A first installment larger than the total is cut to the total, and the plan collapses to
		// a single installment; for example, 1600 against 1500 gives one payment of 1500.
		if (firstInstallmentAmount!=null && PaymentUtils.compareAmount(firstInstallmentAmount, amount)>0)
		{
			CommonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, 
						"tr_payment first installment amount=_first_installment_amount_ greater then total amount=_total_amount_ : using total amount",
						"_first_installment_amount_",
						fixedFormat.format(firstInstallmentAmount),
						"_total_amount_",
						fixedFormat.format(amount));
			firstInstallmentAmount = amount;
			numInstallments = 1;
		}
		
		// A missing, zero or negative first amount means the total is split evenly across all
		// installments.
		Boolean useFirstInstallmentAmount = firstInstallmentAmount != null && firstInstallmentAmount > 0;
		//calcolo default, l'ultima rata puo' essere diversa
		Double installmentAmount = useFirstInstallmentAmount?firstInstallmentAmount : PaymentUtils.roundAmount(amount / numInstallments);
		
		BigDecimal partial=BigDecimal.valueOf(0d);
		// The loop places only the first numInstallments-1 installments, and the last one is
		// always added afterwards as the balance, so with a single installment the loop does
		// nothing.
		for(Integer i=0; i< numInstallments-1 ; i++)
		{
			// When a due date is not before the expiration date, the installment is skipped and
			// the date does not advance, so its share ends up in the final balance.
			if (nextDueDate.before(lastDate))
			{	//se non supera la data termine servizio inserisco la rata nella scadenza calcolata
				addInstallment(installmentAmount, nextDueDate, i+1);
				partial = partial.add(BigDecimal.valueOf(installmentAmount));
				nextDueDate = CommonUtils.dateAddDay(nextDueDate,spanDays);
				// Once a fixed first installment is placed, the rest of the total is spread over
				// the remaining installments, the final one included: 1500 with a first amount of
				// 1000 and three installments gives 1000, then 250, then a balance of 250.
				if (i==0 && useFirstInstallmentAmount)
				{
					Integer remainingInstallments = numInstallments-1;
					if (remainingInstallments>0)
						installmentAmount = PaymentUtils.roundAmount((amount-firstInstallmentAmount)/remainingInstallments);
				}
			}
		}
		//calcolo saldo pagamento totale
		installmentAmount = BigDecimal.valueOf(amount).subtract(partial).setScale(2, RoundingMode.HALF_UP).doubleValue();
		//piazzo la rata
		addInstallment(installmentAmount, nextDueDate.after(lastDate)?lastDate:nextDueDate, numInstallments);
	}

	/**
	 * Builds one installment payment; traceMessages is copied, so the per-installment price lines
	 * do not pile up in the shared list from one installment to the next.
	 */
	private void addInstallment(Double amount, Date nextDueDate,Integer number)
	{
		List<String> installmentRelatedTraceMessages = new ArrayList<>();
		installmentRelatedTraceMessages.addAll(traceMessages);
		installmentRelatedTraceMessages.add(CommonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, "tr_payment price_overwrite=_price_overwrite_",
				"_price_overwrite_",
				fixedFormat.format(amount))
				);
		installmentRelatedTraceMessages.add(CommonUtils.jsonLocalizedMessage(CommonCore.REPORT_CONTEXT, "tr_payment total_fixed_amount=_total_fixed_",
				"_total_fixed_",
				fixedFormat.format(amount))
				);
		
		Payment payment = buildPayment();
		payment.setDue_date(nextDueDate);
		// Appends the installment number to whatever note buildPayment produced.
		payment.setNote(payment.getNote() + " - Rata nr "+number);
		payment.setBilling_type(Payment.BILLING_TYPE.prepaid);
		// The trace info is written after this call, so it holds the message list as it stands
		// afterwards, formatted as a bracketed, comma-joined array.
		applyPricingContext(payment, amount, installmentRelatedTraceMessages);
		PaymentExtraInfo extraInfo = new PaymentExtraInfo(payment);
		// numInstallment is set on extra info read from the payment and then written back with
		// update.
		extraInfo.setProperty(PaymentExtraInfo.Property.numInstallment, number);
		extraInfo.update(payment);
		payment.setTrace_info("["+ String.join(",", installmentRelatedTraceMessages)+"]");
	}
	
	/**
	 * Console driver: builds an in-memory company service active for 365 days, with no DAO and no
	 * strategies, then runs elaboratePlan on 1500 under several installment settings and prints
	 * each payment's number, amount and due date.
	 */
	static public void main(String[] args)
	{
		try
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Company c = new Company();
			PricingContext pc = new PricingContext();
			Company_sr_service cs = new Company_sr_service();
			Sr_service s = new Sr_service();
			pc.setCompanyService(cs);
			pc.setService(s);
			pc.setPaymentPlanType(PaymentPlanTypeEnum.FLEX_FIXED_PREPAID);
			
			Date date = new Date();
			cs.setActivation_date(date);
			cs.setBilling_start_date(date);
			cs.setStart_due_date(date);
			cs.setEnd_due_date(CommonUtils.dateAddDay(date, 30));
			date = CommonUtils.dateAddDay(date, 365);
			cs.setExpiration_date(date);
			cs.setBilling_end_date(date);
			
			Double amount=1500D;
			System.out.println("--------------------- Total "+amount);
			System.out.println("--------------------- 3 rate ogni 15gg, prima a 1000");
			PlanInstallmentsSettings pi =new PlanInstallmentsSettings();
			pc.setInstallmentsSettings(pi);
			pi.setFirstInstallmentAmount(1000D);
			pi.setInstallmentsFrequency(15);
			pi.setInstallmentsNumber(3);
			PaymentPlanInstallments pp = new PaymentPlanInstallments(c, pc, null, null);
			pp.elaboratePlan(amount);
			for (Payment p : pp.paymentPlan)
			{
				PaymentExtraInfo extraInfo = new PaymentExtraInfo(p);
				System.out.println("rata "+extraInfo.getProperty(PaymentExtraInfo.Property.numInstallment, 0)+" di " + p.getAmount() + " euro, scadenza "+dateFormat.format(p.getDue_date()));
			}
			
			System.out.println("---------------------  1 rata dopo 14gg, prima a 1000");
			pi =new PlanInstallmentsSettings();
			pc.setInstallmentsSettings(pi);
			pi.setFirstInstallmentAmount(1000D);
			pi.setInstallmentsFrequency(14);
			pi.setInstallmentsNumber(1);
			// The same plan instance is reused, so its payment list is cleared before each
			// scenario, and each printout shows only that scenario's installments.
			pp.paymentPlan.clear();
			pp.elaboratePlan(amount);
			for (Payment p : pp.paymentPlan)
			{
				PaymentExtraInfo extraInfo = new PaymentExtraInfo(p);
				System.out.println("rata "+extraInfo.getProperty(PaymentExtraInfo.Property.numInstallment, 0)+" di " + p.getAmount() + " euro, scadenza "+dateFormat.format(p.getDue_date()));
			}
			
			System.out.println("--------------------- 1 rata dopo 14gg, prima a 1600");
			pi =new PlanInstallmentsSettings();
			pc.setInstallmentsSettings(pi);
			pi.setFirstInstallmentAmount(1600D);
			pi.setInstallmentsFrequency(14);
			pi.setInstallmentsNumber(1);
			pp.paymentPlan.clear();
			pp.elaboratePlan(amount);
			for (Payment p : pp.paymentPlan)
			{
				PaymentExtraInfo extraInfo = new PaymentExtraInfo(p);
				System.out.println("rata "+extraInfo.getProperty(PaymentExtraInfo.Property.numInstallment, 0)+" di " + p.getAmount() + " euro, scadenza "+dateFormat.format(p.getDue_date()));
			}
			
			System.out.println("--------------------- 2 rate ogni 14gg, prima a 1600");
			pi =new PlanInstallmentsSettings();
			pc.setInstallmentsSettings(pi);
			pi.setFirstInstallmentAmount(1600D);
			pi.setInstallmentsFrequency(14);
			pi.setInstallmentsNumber(2);
			pp.paymentPlan.clear();
			pp.elaboratePlan(amount);
			for (Payment p : pp.paymentPlan)
			{
				PaymentExtraInfo extraInfo = new PaymentExtraInfo(p);
				System.out.println("rata "+extraInfo.getProperty(PaymentExtraInfo.Property.numInstallment, 0)+" di " + p.getAmount() + " euro, scadenza "+dateFormat.format(p.getDue_date()));
			}
			
			
			System.out.println("--------------------- 1 rata dopo 14gg");
			pi =new PlanInstallmentsSettings();
			pc.setInstallmentsSettings(pi);
			pi.setInstallmentsFrequency(14);
			pi.setInstallmentsNumber(1);
			pp.paymentPlan.clear();
			pp.elaboratePlan(amount);
			for (Payment p : pp.paymentPlan)
			{
				PaymentExtraInfo extraInfo = new PaymentExtraInfo(p);
				System.out.println("rata "+extraInfo.getProperty(PaymentExtraInfo.Property.numInstallment, 0)+" di " + p.getAmount() + " euro, scadenza "+dateFormat.format(p.getDue_date()));
			}
			
			System.out.println("--------------------- 3 rate ogni 14gg,");
			pi =new PlanInstallmentsSettings();
			pc.setInstallmentsSettings(pi);
			pi.setInstallmentsFrequency(14);
			pi.setInstallmentsNumber(3);
			pp.paymentPlan.clear();
			pp.elaboratePlan(amount);
			for (Payment p : pp.paymentPlan)
			{
				PaymentExtraInfo extraInfo = new PaymentExtraInfo(p);
				System.out.println("rata "+extraInfo.getProperty(PaymentExtraInfo.Property.numInstallment, 0)+" di " + p.getAmount() + " euro, scadenza "+dateFormat.format(p.getDue_date()));
			}
			System.out.println("--------------------- default");
			pi =new PlanInstallmentsSettings();
			pc.setInstallmentsSettings(pi);
			pp.paymentPlan.clear();
			pp.elaboratePlan(amount);
			for (Payment p : pp.paymentPlan)
			{
				PaymentExtraInfo extraInfo = new PaymentExtraInfo(p);
				System.out.println("rata "+extraInfo.getProperty(PaymentExtraInfo.Property.numInstallment, 0)+" di " + p.getAmount() + " euro, scadenza "+dateFormat.format(p.getDue_date()));
			}

		}
		catch (Exception e)
		{
			// Any exception ends the remaining scenarios with no output.
			;
		}
	}
}
