/*
 * Chooses and builds the renewal strategy for one company service subscription. Both builders load
 * the Sr_service row that the subscription points to and derive flags from it and from the
 * subscription. They then wrap the DAO, company, subscription and service in a RenewServiceContext
 * for the chosen strategy. build picks one of six types through RenewServiceTypeEnum; buildForInit
 * only tells pay-per-use from basic.
 */
package com.veldeza.payments.services;

import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.model.SmtpConfig;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Company_sr_service;
import com.veldeza.common.model.db.master.Sr_service;
import com.veldeza.payments.enums.RenewServiceTypeEnum;
import com.veldeza.payments.exceptions.PaymentException;

import java.util.Date;
import java.util.List;

public class RenewServiceFactory {

	/**
	 * Returns a strategy or throws; traceMessages may be null, and then nothing is recorded.
	 */
	public static IRenewService build(MasterRWBaseDao masterBaseDao, Company company, Company_sr_service companyService, List<String> traceMessages, SmtpConfig smtpConfig) {
		IRenewService ret = null;
		Sr_service service = (Sr_service) masterBaseDao.getItem(companyService.getSr_service(), Sr_service.class);
		// A null result and an id of 0 both count as a missing service and reach the
		// RuntimeException in the else branch.
		if (service != null && service.getId() != 0) {
			// identify the correct renew strategy type
			Boolean hasPriceOverwrite = isPricingTypeFlat(companyService);
			Boolean automaticRenew = service.getAutomatic_renew()==1 && companyService.getAutomatic_renew()==1;
			// Pay-per-use needs a billing period other than none and no flat price override, e.g.
			// price_overwrite=1 with pricing_type null makes hasPriceOverwrite true, so payPerUse
			// is false whatever the billing period.
			Boolean payPerUse = !hasPriceOverwrite && (service.getBilling_period()!=null && !Sr_service.BILLING_PERIOD.none.equals(service.getBilling_period()));
			Boolean prepaid = Sr_service.PAYMENT_SYSTEM.prepaid.equals(service.getPrepaid());
			// Expired means strictly after the expiration date; at the same millisecond the
			// service still counts as current.
			Boolean isServiceExpired = new Date().after(companyService.getExpiration_date());
			RenewServiceTypeEnum type =  RenewServiceTypeEnum.fromOptions(isServiceExpired, automaticRenew, prepaid, payPerUse);
			// fromOptions returns null when no type fits the four flags; hasPriceOverwrite is not
			// passed and only acts through payPerUse.
			if (type==null)
				throw new PaymentException(PaymentException.CODE.build, PaymentException.CONTEXT.renewing, "service id = "+companyService.getId()+" not found a valid renew type: "
						+ "serviceExpired="+isServiceExpired+", automaticRenew="+automaticRenew+", prepaid="+prepaid+", payPerUse="+payPerUse+"}");
			if (traceMessages!=null) {
				traceMessages.add("Renew service type: "+type.toString()+" {isServiceExpired="+isServiceExpired+", automaticRenew="+automaticRenew+", prepaid="+prepaid+", payPerUse="+payPerUse+", hasPriceOverwrite="+hasPriceOverwrite+"}");
			}
			
			RenewServiceContext context = new RenewServiceContext(masterBaseDao, company, companyService, service, smtpConfig);
			switch (type) {
			case ARCHIVE:
				ret = new RenewServiceArchive(context);
				break;		
			case BASIC:
				ret = new RenewServiceBasic(context);
				break;		
			case BASIC_PREPAID:
				ret = new RenewServicePrepaid(context);
				break;		
			case PAY_PER_USE:
				ret = new RenewServicePayPerUse(context);
				break;
			case PAY_PER_USE_PREPAID:
				ret = new RenewServicePayPerUsePrepaid(context);
				break;
			case PAY_PER_USE_REGULAR:
				ret = new RenewServicePayPerUseRegular(context);
				break;
			}
			// The switch has no default, so a type outside the six cases leaves ret null and ends
			// here.
			if (ret==null) 
				throw new RuntimeException("unable to find a valid renewal strategy for company_sr_service.id="+companyService.getId());
			
		} else 
			throw new RuntimeException("unable to find sr_service with id="+companyService.getSr_service());
		return ret;
	}
	
	/**
	 * Same lookup and flags as build, but only payPerUse decides between the pay-per-use and basic
	 * strategies, and the context gets no SMTP configuration.
	 */
	public static IRenewService buildForInit(MasterRWBaseDao masterBaseDao, Company company, Company_sr_service companyService) {
		IRenewService ret = null;
		Sr_service service = (Sr_service) masterBaseDao.getItem(companyService.getSr_service(), Sr_service.class);
		if (service != null && service.getId() != 0) {
			// identify the correct renew strategy type
			Boolean hasPriceOverwrite = isPricingTypeFlat(companyService);
			Boolean automaticRenew = service.getAutomatic_renew()==1 && companyService.getAutomatic_renew()==1;
			Boolean payPerUse = !hasPriceOverwrite && (service.getBilling_period()!=null && !Sr_service.BILLING_PERIOD.none.equals(service.getBilling_period()));
			Boolean prepaid = Sr_service.PAYMENT_SYSTEM.prepaid.equals(service.getPrepaid());
			Boolean isServiceExpired = new Date().after(companyService.getExpiration_date());
					
			RenewServiceContext context = new RenewServiceContext(masterBaseDao, company, companyService, service);
			if (payPerUse)
				ret = new RenewServicePayPerUse(context);
			else
				ret = new RenewServiceBasic(context);
			
		} else 
			throw new RuntimeException("unable to find sr_service with id="+companyService.getSr_service());
		return ret;
	}
	
	private static Boolean isPricingTypeFlat(Company_sr_service cs) {
		// Flat when the override is non-zero and the pricing type is unset or equals the flat
		// value; a zero override is never flat.
		return cs.getPrice_overwrite()!=0 && (cs.getPricing_type()==null || Company_sr_service.PricingTypeEnum.flat.getValue()==cs.getPricing_type());
	}
}
