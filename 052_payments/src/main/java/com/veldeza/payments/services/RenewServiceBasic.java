/*
 * Renews an expired service by archiving the current record and inserting a successor for the next
 * period. renew first checks payments, then archives, builds the copy in renewService, sets its
 * due dates and inserts it, returning the record from insertItem. init and update prepare an
 * existing record by copying activation and expiration into the due dates. init also tries to fill
 * partner and profile from the company's registration data.
 */
package com.veldeza.payments.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.dto.AccountRegistrationDto;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Company_sr_service;
import com.veldeza.common.model.db.master.Partner;
import com.veldeza.common.model.db.master.Payment;
import com.veldeza.common.model.db.master.Sr_service_partner;
import com.veldeza.common.model.db.master.Sr_service_profile;
import com.veldeza.common.model.db.master.Subscription_profile;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

class RenewServiceBasic extends RenewService {
	private static final Logger logger = LoggerFactory.getLogger(RenewServiceBasic.class.getName());
	
	protected final Company company;
	
	public RenewServiceBasic(RenewServiceContext context) {
		super(context);
		this.company = context.getCompany();
	}

	@Override
	public Company_sr_service renew() {
		Date now = new Date();

		if (now.compareTo(companyService.getExpiration_date())<0) {
			throw new RuntimeException("company_sr_service %d expiration_date NOT YET expired, please check".formatted(companyService.getId()));	
		}
			
			// Checks come before archiving, so any payment error leaves the current record active
			// and nothing is inserted.
			this.checkPaymentPlanStatus();
			
			this.archiveCompanyService(companyService);
			
			Company_sr_service ret = renewService(companyService);		
			
			this.setRenewalSpecificData(ret);
			
			ret = masterBaseDao.insertItem(ret,Company_sr_service.class);
			
			return ret;
	}
	
	protected Company_sr_service renewService(Company_sr_service companyService){
		Date now = new Date();
		Company_sr_service ret = new Company_sr_service();
		ret.setId(0L);
		ret.setCompany(company.getId());
		ret.setRequest_date(companyService.getRequest_date());
		
		ret.setSr_service(companyService.getSr_service());
		ret.setAutomatic_renew(companyService.getAutomatic_renew());
		ret.setSkip_payment(companyService.getSkip_payment());
		ret.setPrice_overwrite(companyService.getPrice_overwrite());
		ret.setPricing_type(companyService.getPricing_type());
		ret.setDiscount(companyService.getDiscount());
		ret.setDiscount_price_min(companyService.getDiscount_price_min());
		ret.setCreated(new Date());
		ret.setModified(new Date());
		ret.setDeactivation_date(null);
		ret.setRenew_date(new Date());
		ret.setNotes(companyService.getNotes());
		ret.setArchived(Company_sr_service.ArchivedTypeEnum.valid.getValue());
		ret.setPartner(companyService.getPartner());
		ret.setProfile(companyService.getProfile());
		
		//remove installment reference
		JsonNode settingNode = companyService.getSetting();
		ObjectMapper mapper = new ObjectMapper();
		// The successor starts without installment state: first_installment_paid and
		// num_installments are removed from the copied setting, and a missing setting becomes an
		// empty JSON object.
		if (settingNode == null) {
			settingNode = mapper.createObjectNode();
			
		}
		if (settingNode.has("installments_settings")) {
			((ObjectNode)settingNode.get("installments_settings")).remove("first_installment_paid");
		}
		((ObjectNode)settingNode).remove("num_installments");
		ret.setSetting(settingNode.toString());
		
		Calendar cal = Calendar.getInstance();
		long days = service.getPeriod();

		// A company that is not active and whose deactivation date has passed restarts today.
		// Otherwise the new period begins the day after the old expiration.
		if(companyService.getDeactivation_date()!= null && now.getTime() > companyService.getDeactivation_date().getTime() && !"active".equals(company.getStatus())) {
			cal.setTime(now);
			ret.setNotes((StringUtils.isNotBlank(ret.getNotes())?ret.getNotes()+"\n":"")+"Company was not active. Activation date moved to current time");
		}else{
			cal.setTime(companyService.getExpiration_date());
			cal.add(Calendar.DATE, 1);
		}
		
		LocalDate activationDate = cal.getTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		LocalDate tmpExpiration = activationDate.plusDays(days);
		// If even a full period from that start would end before today, the start moves to today.
		// With period 30 and an old expiration 90 days ago, a start 89 days ago plus 30 days is
		// still past, so activation becomes today.
		if (tmpExpiration.isBefore(now.toInstant().atZone(ZoneId.systemDefault()).toLocalDate())) {
			cal.setTime(now);
			activationDate = cal.getTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			ret.setNotes((StringUtils.isNotBlank(ret.getNotes())?ret.getNotes()+"\n":"")+"Service disabled for a long time. Activation date moved to current time");
		}
		
		LocalDateTime billingStartDate = activationDate.atTime(0,0,0);
		// A period of exactly 30 counts as one calendar month, so a start on the 15th ends on the
		// 14th of the next month. Other periods add the days directly, so period 7 starting on a
		// Monday ends the next Monday. Both cases end at 23:59:59.
		LocalDateTime billingEndDate = days == 30 ? billingStartDate.plusMonths(1).minusDays(1) : billingStartDate.plusDays(days);
		billingEndDate = billingEndDate.with(LocalTime.of(23,59,59));
		
		// Expiration and billing end share one end instant, and activation and billing start share
		// midnight of the start day, all in the system default time zone.
		ret.setActivation_date(Date.from(activationDate.atStartOfDay(ZoneId.systemDefault()).toInstant()));
		ret.setExpiration_date(Date.from(billingEndDate.atZone(ZoneId.systemDefault()).toInstant()));

		ret.setBilling_start_date(Date.from(billingStartDate.atZone(ZoneId.systemDefault()).toInstant()));
		ret.setBilling_end_date(Date.from(billingEndDate.atZone(ZoneId.systemDefault()).toInstant()));
		
		return ret;
	}

	@Override
	public Company_sr_service update() {
		// Validation runs against the stored end_due_date before setRenewalSpecificData rewrites
		// it.
		this.checkPaymentPlanStatus();
		this.setRenewalSpecificData(companyService);
		return companyService;
	}
	
	protected void setRenewalSpecificData(Company_sr_service companyService) {
		companyService.setStart_due_date(companyService.getActivation_date());
		companyService.setEnd_due_date(companyService.getExpiration_date());		
	}
	
	@Override
	protected void checkSpecificPaymentPlan(List<Payment> debits) {
		// Requires at least one payment, and at least one of billing type none in status ok.
		super.checkSpecificPaymentPlan(debits);
		
		checkSpecificPaymentPlan(debits, Arrays.asList(Payment.BILLING_TYPE.none), Arrays.asList(Payment.STATUS.ok));
	}

	@Override
	public Company_sr_service init() {
		this.setRenewalSpecificData(companyService);
		
		AccountRegistrationDto registrationDto = null;
		try {
			// A missing or unreadable registration node leaves registrationDto null, which skips
			// the partner and profile step without error.
			registrationDto = new ObjectMapper().treeToValue(company.getSetting().path("sr_company_ws").path("registration"),AccountRegistrationDto.class);
		}catch(Exception e) {
		}
		
		try {
			if(registrationDto!=null) {
				List<String> notes = new ArrayList<>();
				MapSqlParameterSource params = new MapSqlParameterSource();
				
				// Partner and profile are filled only when the record has none, and each is set
				// only if the service is linked to it. One parameter source collects the values
				// for all four lookups.
				if(companyService.getPartner()== null && registrationDto.getPartner()!= null) {
					params.addValue("partner",registrationDto.getPartner());
					Partner partner = masterBaseDao.getQueryItem("select id, name from sr_master.partner where id = :partner", Partner.class, params);
					
					params.addValue("ref",companyService.getSr_service());
					Sr_service_partner sp = masterBaseDao.getQueryItem("select id, partner, reference from sr_master.sr_service_partner where partner = :partner and reference=:ref",Sr_service_partner.class, params);
					if(sp!=null) {
						companyService.setPartner(sp.getPartner());
						notes.add("Partner %s added on insert on %s".formatted(partner.getName(),sdf.format(new Date())));
					}
				}
				
				if(companyService.getProfile()== null && registrationDto.getSubscriptionProfile()!= null) {
					params.addValue("code",registrationDto.getSubscriptionProfile());
					Subscription_profile profile = masterBaseDao.getQueryItem("select id, code from sr_master.subscription_profile where code = :code", Subscription_profile.class, params);
					
					params.addValue("sr_service",companyService.getSr_service());
					params.addValue("profile",profile.getId());
					Sr_service_profile sp = masterBaseDao.getQueryItem("select id, profile, sr_service from sr_master.sr_service_profile where profile = :profile and sr_service=:sr_service", Sr_service_profile.class, params);
					if(sp!=null) {
						companyService.setProfile(sp.getProfile());
						notes.add("Profile %s added on insert on %s".formatted(profile.getCode(),sdf.format(new Date())));
					}
				}
				
				// Collected notes replace the record's existing notes rather than being appended.
				if(notes.size()>0)
				companyService.setNotes(notes.stream().collect(Collectors.joining("\n")));
			}
		}catch(Exception ex) {
			// Failures are logged and swallowed, so init still returns the record with whatever
			// was set before the error.
			logger.error("Failed setting partner and profile on company service id="+companyService.getId(), ex);
		}
		return companyService;
		
	}
}
