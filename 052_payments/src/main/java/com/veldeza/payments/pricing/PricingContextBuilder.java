/*
 * Assembles a PricingContext for one company service. init loads the service and any partner and
 * profile rows, then separate steps add discount, merged JSON settings, payment plan type, pricing
 * bracket, VAT, revenue split, price and the last variable-payment total to it. Sources apply in a
 * fixed order of service, partner, profile, then company service, and a later non-zero or present
 * value replaces an earlier one. Each step reads what earlier steps stored in the shared context,
 * so the order of calls in build matters. buildForPrice fills only the price-related fields and
 * picks the plan type itself.
 */
package com.veldeza.payments.pricing;

import static com.veldeza.common.CommonUtils.jsonLocalizedMessage;
import static com.veldeza.common.CommonUtils.searchSettingForEntity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.CommonCore;
import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Company_sr_service;
import com.veldeza.common.model.db.master.Company_sr_service.PricingTypeEnum;
import com.veldeza.common.model.db.master.Payment;
import com.veldeza.common.model.db.master.Payment.BILLING_TYPE;
import com.veldeza.common.model.db.master.Setting;
import com.veldeza.common.model.db.master.Sr_service;
import com.veldeza.common.model.db.master.Sr_service_partner;
import com.veldeza.common.model.db.master.Sr_service_profile;
import com.veldeza.common.model.json.PaymentExtraInfo;
import com.veldeza.common.model.json.PaymentExtraInfo.Property;
import com.veldeza.common.model.json.PlanInstallmentsSettings;
import com.veldeza.payments.enums.PaymentPlanTypeEnum;
import com.veldeza.payments.enums.PricingBracketTypeEnum;
import com.veldeza.payments.exceptions.PaymentException;
import com.veldeza.payments.exceptions.PaymentException.CODE;
import com.veldeza.payments.exceptions.PaymentException.CONTEXT;
import com.veldeza.payments.utils.NTuplet5;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public class PricingContextBuilder {
	/**
	 * Schema prefix put in front of table names in the raw queries in setVat and
	 * resumePaymentPlan.
	 */
	private static String DB_MASTER = "sr_master";
	
	/**
	 * Tells setPaymentPlanType how to override the computed expired and pending-regular flags
	 * before the plan type is resolved. charging also rejects prepaid plans.
	 */
	public static enum Task {
		renew,
		simulation,
		insertion,
		installments,
		charging
	}
	
	
	/**
	 * Defaults to Task.renew, which keeps the flags exactly as computed from dates and service
	 * fields.
	 */
	public static PricingContext build(MasterBaseDao masterBaseDao, Company company, Company_sr_service companyService) throws PaymentException{
		return build(masterBaseDao, company, companyService, Task.renew);
	}
	
	/**
	 * The step order is required. setSetting must run before setPaymentPlanType and
	 * setPricingBracketType, which read the merged setting. setPaymentPlanType must run before
	 * setPricingBracketType and resumePaymentPlan, which switch on the plan type and variable rule
	 * it stores. A PaymentException passes through unchanged, and any other failure is wrapped
	 * with CODE.build and CONTEXT.pricing.
	 */
	public static PricingContext build(MasterBaseDao masterBaseDao, Company company, Company_sr_service companyService, Task task) throws PaymentException{
		try {
			PricingContext context = init(masterBaseDao, companyService);
			
			setDiscount(context);
			setSetting(context);
			
			setPaymentPlanType(context, company, task);
			
			setPricingBracketType(context);
			
			setVat(masterBaseDao, context);
			
			// Revenue split. Without sr_perc in the merged setting the whole share is 100 and the
			// partner gets 0. With sr_perc 70 the partner share becomes 30.
			Double srPerc = 100.0;
			Double partnerPerc = 0.0;
			if (context.getSetting().has("sr_perc")) {
				srPerc = Double.parseDouble(context.getSetting().get("sr_perc").toString());
				context.addTraceMessage(jsonLocalizedMessage(CommonCore.REPORT_CONTEXT,"tr_payment sr_perc=_sr_perc_%","_sr_perc_", srPerc.toString()));			
				partnerPerc = 100.0 - srPerc;
				context.addTraceMessage(jsonLocalizedMessage(CommonCore.LOG_CONTEXT,"tr_payment partner_perc=_sr_perc_%","_sr_perc_", partnerPerc.toString()));			
			}
			
			context.setSrPerc(srPerc);
			context.setPartnerPerc(partnerPerc);
			
			setPrice(context);
			
			resumePaymentPlan(masterBaseDao, context);
			
			return context;
		} catch (PaymentException pe) {
			throw pe;
		} catch (RuntimeException re) {
			throw new PaymentException(CODE.build, CONTEXT.pricing,"error building payment plan for company service id = " + companyService.getId(),re);
		} catch (Exception ex) {
			throw new PaymentException(CODE.build, CONTEXT.pricing,"error building payment plan for company service id = " + companyService.getId(),ex);
		}
	}

	/**
	 * Fills only price, VAT, discount, plan type and the fixed-price flag. It skips settings,
	 * bracket, split and the last-payment lookup, so the context lacks those fields.
	 * isPricingTypeFlat can throw here just as in build.
	 */
	public static PricingContext buildForPrice(MasterBaseDao masterBaseDao, Company company, Company_sr_service companyService) throws PaymentException{
		try {
			PricingContext context = init(masterBaseDao, companyService);
			
			setPrice(context);
			setVat(masterBaseDao, context);
			setDiscount(context);
			
			Sr_service service = context.getService();
			Boolean variableRuleNone = "none".equals(service.getPrice_variable_rule());
			Boolean hasPriceOverwrite = isPricingTypeFlat(context.getCompanyService());
			Boolean prepaid = Sr_service.PAYMENT_SYSTEM.prepaid.equals(service.getPrepaid());
			
			// Precedence for the plan type is flat overwrite, then prepaid, then a variable rule
			// of "none", otherwise FLEX_FIXED. Expiry and due dates are not consulted here, unlike
			// fromOptions in setPaymentPlanType.
			if (hasPriceOverwrite)
				context.setPaymentPlanType(PaymentPlanTypeEnum.FLAT);
			else if (prepaid)
				context.setPaymentPlanType(PaymentPlanTypeEnum.FLEX_FIXED_PREPAID);
			else if (variableRuleNone)
				context.setPaymentPlanType(PaymentPlanTypeEnum.NONE);
			else
				context.setPaymentPlanType(PaymentPlanTypeEnum.FLEX_FIXED);
			
			
			// A demo company (demo == 1) reads the demo_ variant of the fixed-due flag, and any
			// other company reads the regular one.
			Boolean addFixedPrice = true;
			if (company.getDemo().intValue() == 1)
				addFixedPrice = (service.getDemo_price_fixed_due().intValue() == 1);
			else
				addFixedPrice = (service.getPrice_fixed_due().intValue() == 1);
			
			context.setAddFixedPrice(addFixedPrice);
			
			return context;
		} catch (PaymentException pe) {
			throw pe;
		} catch (RuntimeException re) {
			throw new PaymentException(CODE.build, CONTEXT.pricing,"error building payment plan for company service id = " + companyService.getId(),re);
		} catch (Exception ex) {
			throw new PaymentException(CODE.build, CONTEXT.pricing,"error building payment plan for company service id = " + companyService.getId(),ex);
		}
	}
	
	
	/**
	 * Returns a context holding the company service, the service, and any partner and profile
	 * rows. Missing rows throw RuntimeException, which the public builders wrap as
	 * PaymentException.
	 */
	private static PricingContext init(MasterBaseDao masterBaseDao, Company_sr_service companyService) {
		PricingContext context = new PricingContext();
	
		context.setCompanyService(companyService);
		
		Sr_service service = masterBaseDao.getItem(companyService.getSr_service(),Sr_service.class);
		// A non-null item with id 0 is also treated as not found.
		if (service == null || service.getId()==0)
			throw new RuntimeException("unable to find sr_service with id=" + companyService.getSr_service());
		context.setService(service);
					
		// Profile lookup matches on both service and profile id. It runs only when the company
		// service names a profile.
		if (companyService.getProfile() != null) {
			Sr_service_profile sp = masterBaseDao.getQueryItem("select * from sr_service_profile where sr_service = " + companyService.getSr_service() + " and profile = " + companyService.getProfile(),
					Sr_service_profile.class);
			if (sp == null || sp.getId()==0) 
				throw new RuntimeException("unable to find sr_service_profile with service=" + companyService.getSr_service() + 
											", profile=" + companyService.getProfile());
			context.addTraceMessage(jsonLocalizedMessage(CommonCore.LOG_CONTEXT,"tr_payment using sr_service_profile _code_","_code_",sp.getId().toString()));
			context.setServiceProfile(sp);
		}
		
		// Partner rows are keyed by the reference column, which holds the service id, together
		// with the partner id.
		if (companyService.getPartner() != null) {
			Sr_service_partner sp = masterBaseDao.getQueryItem("select * from sr_service_partner where reference = " + companyService.getSr_service() + " and partner = " + companyService.getPartner(),
					Sr_service_partner.class);
			if (sp == null || sp.getId()==0) 
				throw new RuntimeException("unable to find sr_service_partner with service=" + companyService.getSr_service() + 
											", partner=" + companyService.getPartner());
			context.addTraceMessage(jsonLocalizedMessage(CommonCore.LOG_CONTEXT,"tr_payment using sr_service_partner _code_","_code_",sp.getCode()));
			context.setServicePartner(sp);
		}
		
		return context;
	}
	
	
	/**
	 * Flat means a non-zero price_overwrite with pricing_type unset or equal to flat. For example,
	 * overwrite 50 with pricing_type null gives true, and overwrite 50 with another pricing type
	 * gives false. A flat pricing_type with overwrite 0 is rejected with PaymentException instead
	 * of returning false.
	 */
	private static Boolean isPricingTypeFlat(Company_sr_service cs) {
		if (cs.getPrice_overwrite()==0 && 
				cs.getPricing_type()!=null &&
				PricingTypeEnum.flat.getValue()==cs.getPricing_type())
			throw new PaymentException(PaymentException.CODE.build, PaymentException.CONTEXT.pricing, "the pricing_type is set as FLAT but price_overwrite = 0 for company service id = " + cs.getId());
		
		return cs.getPrice_overwrite()!=0 && (cs.getPricing_type()==null || PricingTypeEnum.flat.getValue()==cs.getPricing_type());
	}
	
	/**
	 * Derives five flags from the service and company service, lets the task override two of them,
	 * and maps them to a plan type via fromOptions. It then stores the flags as the plan
	 * combination along with installments settings, fixed and variable price flags, and the
	 * billing window.
	 */
	private static void setPaymentPlanType(PricingContext context, Company company, Task task) {
		Company_sr_service companyService = context.getCompanyService();
		Sr_service service = context.getService();
		
		Boolean variableRuleNone = "none".equals(service.getPrice_variable_rule());
		// Pay-per-use means a billing period is set and is not none.
		Boolean payPerUse = service.getBilling_period() != null && !Sr_service.BILLING_PERIOD.none.equals(service.getBilling_period());
		Boolean prepaid = Sr_service.PAYMENT_SYSTEM.prepaid.equals(service.getPrepaid());
		// expiration_date must be non-null, since Date.after throws NullPointerException on null.
		Boolean isServiceExpired = (new Date().after(companyService.getExpiration_date()));
		Boolean hasPriceOverwrite = isPricingTypeFlat(context.getCompanyService());
		// A regular charge is pending only for pay-per-use services whose end_due_date has already
		// passed.
		Boolean hasPendingRegular = (payPerUse && companyService.getEnd_due_date()!=null) ? new Date().after(companyService.getEnd_due_date()) : false;
		
		
		switch (task) {
			case simulation:
				// A simulation assumes a charge is due: a pending regular charge for pay-per-use,
				// otherwise an expired service.
				if (payPerUse)
					hasPendingRegular = true;
				else
					isServiceExpired = true;	
				break;
			case insertion:
				hasPendingRegular = false;
				break;
			case installments:
				// Installment plans exist only for prepaid services. Both flags are cleared so
				// fromOptions resolves a non-expired, non-pending plan.
				if (!prepaid) 
					throw new PaymentException(PaymentException.CODE.build, PaymentException.CONTEXT.pricing,"error building payment plan for company service id = " + companyService.getId() + ". Requested installments plan for no prepaid service");
				isServiceExpired = false;
				hasPendingRegular = false;
				break;
			case charging:
			case renew:
			default:
				break;
		}		
		
		PaymentPlanTypeEnum paymentPlanType = PaymentPlanTypeEnum.fromOptions(isServiceExpired,prepaid,hasPendingRegular,hasPriceOverwrite, variableRuleNone);
		
		// Charging must produce a non-prepaid plan, so either prepaid plan type is refused.
		if (Task.charging.equals(task) && Arrays.asList(PaymentPlanTypeEnum.FLAT_PREPAID,PaymentPlanTypeEnum.FLEX_FIXED_PREPAID).contains(paymentPlanType))
			throw new PaymentException(PaymentException.CODE.build, PaymentException.CONTEXT.pricing,"service id = " + companyService.getId() + " not eligible to create a prepaid plan");
		
		context.setPaymentPlanType(paymentPlanType);
		context.setPlanCombination(new NTuplet5<Boolean, Boolean, Boolean, Boolean, Boolean>(isServiceExpired,prepaid,hasPendingRegular,hasPriceOverwrite, variableRuleNone));
		
		context.addTraceMessage(jsonLocalizedMessage(CommonCore.LOG_CONTEXT,"tr_payment payment_plan=_payment_plan_","_payment_plan_", paymentPlanType.toString()));	
		
		// An installments_settings object in the merged setting is mapped onto
		// PlanInstallmentsSettings as a whole. Otherwise num_installments, or the default count
		// for prepaid services, is set on the context's existing settings object, which must be
		// non-null here.
		if (context.getSetting().has("installments_settings"))
			context.setInstallmentsSettings(new ObjectMapper().convertValue(context.getSetting().get("installments_settings"),PlanInstallmentsSettings.class));
		else {
			if (context.getSetting().has("num_installments"))
				context.getInstallmentsSettings().setInstallmentsNumber(Integer.parseInt(context.getSetting().get("num_installments").asText()));
			else if (prepaid)
				context.getInstallmentsSettings().setInstallmentsNumber(PlanInstallmentsSettings.DEFAULT_INSTALLMENTS_NUMBER);
			context.getInstallmentsSettings().setFirstInstallmentDelay(PlanInstallmentsSettings.DEFAULT_FIRST_INSTALLMENT_DELAY);
			context.getInstallmentsSettings().setInstallmentsFrequency(PlanInstallmentsSettings.DEFAULT_INSTALLMENTS_FREQUENCY);
		}
		// Applied after both branches, so the first-installment delay is always the default, even
		// when installments_settings supplied one.
		context.getInstallmentsSettings().setFirstInstallmentDelay(PlanInstallmentsSettings.DEFAULT_FIRST_INSTALLMENT_DELAY);
		
		Boolean addVariablePrice = true;
		Boolean addFixedPrice = true;
		
		// Demo companies use the demo_ due flags. Each flag is true only when its column equals 1.
		if (company.getDemo().intValue() == 1) {
			addVariablePrice = (service.getDemo_price_variable_due().intValue() == 1);
			addFixedPrice = (service.getDemo_price_fixed_due().intValue() == 1);
		} else {
			addVariablePrice = service.getPrice_variable_due().intValue() == 1;
			addFixedPrice = service.getPrice_fixed_due().intValue() == 1;
		}
		
		// A prepaid fixed plan never adds the variable part.
		if (Arrays.asList(PaymentPlanTypeEnum.FLEX_FIXED_PREPAID).contains(paymentPlanType)) 
			addVariablePrice = false;
		
		// Regular variable billing adds the fixed part only for an expired, non-prepaid service.
		// It bills over the due-date window, which therefore must be fully set. Other plan types
		// use the billing window, which may be null here.
		if (PaymentPlanTypeEnum.FLEX_VARIABLE_REGULAR.equals(paymentPlanType)) {
			if (!isServiceExpired || prepaid)
				addFixedPrice = false;
			if (companyService.getStart_due_date() == null || companyService.getEnd_due_date() == null)
				throw new PaymentException(PaymentException.CODE.build, PaymentException.CONTEXT.pricing,"start_due_date and end_due_date cannot be null company_sr_service.id = " + companyService.getId());
			context.setStartDate(companyService.getStart_due_date());
			context.setEndDate(companyService.getEnd_due_date());
		} else {
			context.setStartDate(companyService.getBilling_start_date());
			context.setEndDate(companyService.getBilling_end_date());
		}
		
		
		context.setAddFixedPrice(addFixedPrice);
		context.setAddVariablePrice(addVariablePrice);
		context.setPriceVariableRule(service.getPrice_variable_rule());
	}
	
	/**
	 * Picks the base price and records which source won in one trace message. Flat pricing uses
	 * price_overwrite directly and leaves billing days and period unset. Otherwise the billing
	 * window is required.
	 */
	private static void setPrice(PricingContext context) {
		String traceMsg = jsonLocalizedMessage(CommonCore.LOG_CONTEXT,"tr_payment using sr_service.price");
		Company_sr_service companyService = context.getCompanyService();
		Sr_service service = context.getService();
		
		if (isPricingTypeFlat(companyService)==true) {
			traceMsg = jsonLocalizedMessage(CommonCore.REPORT_CONTEXT,"tr_payment mode=dedicated_price");
			context.setPrice(companyService.getPrice_overwrite());
		} else {
			if (companyService.getBilling_start_date() == null || companyService.getBilling_end_date() == null)
				throw new RuntimeException("company_sr_service.billing_start_date and company_sr_service.billing_end_date cannot be null");
			else {		
				// Whole days in the billing window: milliseconds to hours, divided by 24,
				// truncated toward zero. A span of 732 hours gives 30.5, which becomes 30. A span
				// of minus 30 hours gives -1.25, which becomes -1 and is then clamped to 0.
				Double billingDays = BigDecimal.valueOf(TimeUnit.MILLISECONDS.toHours(companyService.getBilling_end_date().getTime() - companyService.getBilling_start_date().getTime()) / 24.0)
						  .setScale(0, RoundingMode.DOWN).doubleValue();
				if (billingDays < 0) 
					billingDays = 0.0;
				
				context.setBillingDays(billingDays);
				context.setPeriod(service.getPeriod());
								
				Double price = service.getPrice();
				
				//check partner
				Sr_service_partner sp = context.getServicePartner();
				// Partner and then profile prices replace the service price only when non-null and
				// non-zero. A price of 0 therefore cannot override.
				if (sp != null && sp.getPrice() !=null && !sp.getPrice().equals(0.0)) {
					price = sp.getPrice();
					traceMsg = jsonLocalizedMessage(CommonCore.LOG_CONTEXT,"tr_payment using sr_service_partner.price");
				}
				
				//check profile
				Sr_service_profile profile = context.getServiceProfile();
				if (profile != null && profile._settingAsPOJO() != null && profile._settingAsPOJO().getPrice() !=null && !profile._settingAsPOJO().getPrice().equals(0.0)) {
					price = profile._settingAsPOJO().getPrice();
					traceMsg = jsonLocalizedMessage(CommonCore.LOG_CONTEXT,"tr_payment using sr_service_profile.price");
				}
				
				// Reached when price_overwrite is non-zero but pricing_type names a non-flat type.
				// The overwrite still wins over every other source, and billing days are still
				// computed.
				if (!companyService.getPrice_overwrite().equals(0.0)) {
					price = companyService.getPrice_overwrite();
					traceMsg = jsonLocalizedMessage(CommonCore.LOG_CONTEXT,"tr_payment using company_sr_service.price_overwrite because pricing_type=_pricing_type_","_pricing_type_",companyService.getPricing_type()!=null?companyService.getPricing_type().toString():"null");
				}
				
				context.setPrice(price);
			}
		}
		
		context.addTraceMessage(traceMsg);
	}
	
	/**
	 * An explicit pricing_tier setting must match a PricingBracketTypeEnum constant name exactly,
	 * or it fails with PaymentException. Without it, the bracket follows the plan type and the
	 * variable rule stored by setPaymentPlanType.
	 */
	private static void setPricingBracketType(PricingContext context) {
		if (context.getSetting().has("pricing_tier")) {
			try {
				String value = context.getSetting().get("pricing_tier").asText();
				PricingBracketTypeEnum type = PricingBracketTypeEnum.valueOf(value);
				context.addTraceMessage(jsonLocalizedMessage(CommonCore.LOG_CONTEXT,"tr_payment pricing tier=_msg_","_msg_", type.toString()));	
				context.setPricingBracketType(type);
			} catch (Exception ex) {
				throw new PaymentException(PaymentException.CODE.build, PaymentException.CONTEXT.pricing,"pricing_tier unknown for company service id = " + context.getCompanyService().getId(),ex);
			}
		} else {
			switch (context.getPaymentPlanType()) {
				case FLEX_VARIABLE:
					// Switching on a null variable rule throws NullPointerException, which build
					// wraps as PaymentException.
					switch (context.getPriceVariableRule()) {
						case "total_order_price": context.setPricingBracketType(PricingBracketTypeEnum.fee_fixed);break;
						case "total_order_price_catalog": context.setPricingBracketType(PricingBracketTypeEnum.percent_fixed);break;
						default: context.setPricingBracketType(PricingBracketTypeEnum.none);break;
					}
					break;
				case FLEX_VARIABLE_REGULAR:
					context.setPricingBracketType(PricingBracketTypeEnum.percent_progressive);
					break;
				default:
					context.setPricingBracketType(PricingBracketTypeEnum.none);
					break;
			}
		}
	}
	
	
	/**
	 * VAT defaults to 22.0 and is replaced by the value entry found under the defaults key of the
	 * global setting row. When that entry is absent, only a trace message records the fallback.
	 * The global row must exist, since its setting is read without a null check.
	 */
	private static void setVat(MasterBaseDao masterBaseDao, PricingContext context) {
		MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue("object_key", "global_setting");
		params.addValue("object_type","veldeza");
		
		Double vatPerc = 22.0;
		
		Setting globals = masterBaseDao.getQueryItem("select * from " + DB_MASTER + ".setting where object_key = :object_key and object_type = :object_type",	Setting.class, params);
		
		JsonNode property = searchSettingForEntity(globals.getSetting().get("veldeza-defaults"),"veldeza-defaults-payments-vatperc");
		if (property!=null && property.get("value")!=null)
			vatPerc = property.get("value").asDouble();
		else
			context.addTraceMessage(jsonLocalizedMessage(CommonCore.LOG_CONTEXT,"tr_payment unable to find value for vat perc (key=veldeza-defaults-payments-vatperc)"));
		
		context.setVatPerc(vatPerc);
	}
	
	/**
	 * Discount precedence is service, partner, profile, then company service. Each later source
	 * wins only when non-null and non-zero. For example, service 5, partner 0, profile 10 and
	 * company null give 10.
	 */
	private static void setDiscount(PricingContext context) {
		String traceDiscount = jsonLocalizedMessage(CommonCore.LOG_CONTEXT,"tr_payment using sr_service.discount");
		
		Double discount = context.getService().getDiscount();
		if (discount == null) {
			discount = 0.0;
		}
		
		//check partner
		Sr_service_partner sp = context.getServicePartner();
		if (sp != null && sp.getDiscount() !=null && !sp.getDiscount().equals(0.0)) {
			discount = sp.getDiscount();
			traceDiscount = jsonLocalizedMessage(CommonCore.LOG_CONTEXT,"tr_payment using sr_service_partner.discount");
		}
		
		//check profile
		Sr_service_profile profile = context.getServiceProfile();
		if (profile != null && profile._settingAsPOJO() !=null && profile._settingAsPOJO().getDiscount() !=null &&  !profile._settingAsPOJO().getDiscount().equals(0.0)) {
			discount = profile._settingAsPOJO().getDiscount();
			traceDiscount = jsonLocalizedMessage(CommonCore.LOG_CONTEXT,"tr_payment using sr_service_profile.discount");
		}
		
		if (context.getCompanyService().getDiscount()!= null &&  !context.getCompanyService().getDiscount().equals(0.0)) {
			discount = context.getCompanyService().getDiscount();
			traceDiscount = jsonLocalizedMessage(CommonCore.LOG_CONTEXT,"tr_payment using company_sr_service.discount");
		}
		
		context.setDiscount(discount);
		context.addTraceMessage(traceDiscount);
	}
	
	/**
	 * Builds the merged setting JSON. It deep-copies the service setting by printing and
	 * re-parsing it, so the overlays never write into the service's own node, then layers partner,
	 * profile and company service fields over it. traceSettingFields keeps, for each field, the
	 * last layer that replaced an existing value.
	 */
	private static void setSetting(PricingContext context) {
		context.addTraceMessage(jsonLocalizedMessage(CommonCore.LOG_CONTEXT,"tr_payment using sr_service.setting"));
		Map<String,String> traceSettingFields = new HashMap<String, String>();
		//check reference
		JsonNode srSetting = context.getService().getSetting();
		if (srSetting== null)
			srSetting = JsonNodeFactory.instance.objectNode();
		
		String copyjson = srSetting.toString();
		ObjectMapper objectMapper = new ObjectMapper();
		JsonNode setting;
		try {
			// An unparsable copy falls back to an empty object. The overlays cast the result to
			// ObjectNode, so it must be a JSON object.
			setting = objectMapper.readTree(copyjson);
			// add all sr service setting fields
			Iterator<String> itr = setting.fieldNames();
			while (itr.hasNext()) {
				String fieldName = itr.next();
				if (setting.has(fieldName))
					traceSettingFields.put(fieldName, "sr_service.setting");
			}
		} catch (Exception e) {
			setting = JsonNodeFactory.instance.objectNode();
		}
		
		
		//check partner
		Sr_service_partner sp = context.getServicePartner();
		if (sp != null && sp.getSetting()!=null && sp.getSetting().size()>0) {
			context.addTraceMessage(jsonLocalizedMessage(CommonCore.LOG_CONTEXT,"tr_payment using sr_service_partner.setting"));
			Iterator<String> itr = sp.getSetting().fieldNames();
			while (itr.hasNext()) {
				String fieldName = itr.next();
				// Only fields that already exist are recorded in the trace. A field first
				// introduced by a layer is merged but not traced.
				if (setting.has(fieldName))
					traceSettingFields.put(fieldName, "sr_service_partner.setting");
				updateField((ObjectNode)setting, fieldName, sp.getSetting().get(fieldName));
			}
		}
		
		//check profile
		Sr_service_profile profile = context.getServiceProfile();
		if (profile != null && profile.getSetting()!=null && profile.getSetting().size()>0) {
			context.addTraceMessage(jsonLocalizedMessage(CommonCore.LOG_CONTEXT,"tr_payment using sr_service_profile.setting"));
			Iterator<String> itr = profile.getSetting().fieldNames();
			// The profile's price and discount are applied by setPrice and setDiscount from the
			// profile's own POJO, so they are not copied into the merged setting.
			List<String> fieldsToSkip = Arrays.asList("price", "discount");
			
			while (itr.hasNext()) {
				String fieldName = itr.next();
				if (!fieldsToSkip.contains(fieldName)) {
					if (setting.has(fieldName))
						traceSettingFields.put(fieldName, "sr_service_profile.setting");
					updateField((ObjectNode)setting, fieldName, profile.getSetting().get(fieldName));
				}
			}
		}
		
		if (context.getCompanyService().getSetting()!=null && context.getCompanyService().getSetting().size()>0) {
			context.addTraceMessage(jsonLocalizedMessage(CommonCore.LOG_CONTEXT,"tr_payment using company_sr_service.setting"));
			Iterator<String> itr = context.getCompanyService().getSetting().fieldNames();
			while (itr.hasNext()) {
				String fieldName = itr.next();
				if (setting.has(fieldName))
					traceSettingFields.put(fieldName, "company_sr_service.setting");
				updateField((ObjectNode)setting, fieldName, context.getCompanyService().getSetting().get(fieldName));
			}
		}
		
		context.setSetting(setting);
		
		// traceSettingFields is a HashMap, so these messages come out in no fixed order.
		if (!traceSettingFields.isEmpty()) {
			traceSettingFields.keySet().forEach(k -> context.addTraceMessage(jsonLocalizedMessage(CommonCore.LOG_CONTEXT,"tr_payment using _field_ value of _context_","_field_",k, "_context_",traceSettingFields.get(k))));
		}
	}
	
	
	/**
	 * Every branch replaces the whole field, so nested objects are never merged key by key.
	 * Non-array, non-text values are stored wrapped as a POJO node.
	 */
	private static void updateField(ObjectNode setting, String fieldName,JsonNode newValue) {
		if (newValue.isArray()) {
			//arrays like mappers will be always totally replaced
			setting.replace(fieldName, newValue);
		}
		else if (newValue.isTextual()) {
			setting.set(fieldName, newValue);
		}
		else {
			setting.putPOJO(fieldName, newValue);
		}
	}
	
	
	
	/**
	 * Only regular variable plans carry a running total. It is read from totalOrdersOverall on the
	 * most recent variable payment by due_date, and stays 0.0 when there is no payment or the
	 * property is absent.
	 */
	private static void resumePaymentPlan(MasterBaseDao masterBaseDao, PricingContext context) {
		if (PaymentPlanTypeEnum.FLEX_VARIABLE_REGULAR.equals(context.getPaymentPlanType())) {
			Payment lastPayment = masterBaseDao.getQueryItem("select * from " + DB_MASTER + ".payment where  company_sr_service=" + context.getCompanyService().getId() + " and billing_type='" + BILLING_TYPE.variable.toString() + "' order by due_date DESC limit 1",	Payment.class);
			
			Double lastPartialTotal = 0.0;
			if (lastPayment!=null) {
				PaymentExtraInfo extraInfo = new PaymentExtraInfo(lastPayment);
				lastPartialTotal = extraInfo.getProperty(Property.totalOrdersOverall,lastPartialTotal);
			
				context.addTraceMessage(jsonLocalizedMessage(CommonCore.LOG_CONTEXT,"tr_payment last payment.id = _last_payment_id_,  total_orders_overall = _total_order_overall_",
						"_last_payment_id_",lastPayment!=null?lastPayment.getId().toString():"none",
						"_total_order_overall_",lastPartialTotal.toString()));
			}			
			
			context.setLastPaymentAmount(lastPartialTotal);
		}
	}
}
