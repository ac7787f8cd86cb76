/*
 * Shared base for the renewal strategies. It takes the DAO, the company's service record, the
 * service definition and optional SMTP settings from a RenewServiceContext, and offers the payment
 * checks and archiving that subclasses combine in renew. checkPaymentPlanStatus loads all payments
 * of the record, rejects any that break the general rules, then calls the overridable
 * checkSpecificPaymentPlan hook, whose base version only demands at least one payment.
 * needPaymentPlan, isRenewed, update and init are defaults that return fixed answers or the record
 * unchanged.
 */
package com.veldeza.payments.services;

import com.veldeza.common.CommonCore;
import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.model.SmtpConfig;
import com.veldeza.common.model.db.master.Company_sr_service;
import com.veldeza.common.model.db.master.Payment;
import com.veldeza.common.model.db.master.Sr_service;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.util.CollectionUtils;

abstract class RenewService implements IRenewService {
	
	protected final MasterRWBaseDao masterBaseDao;
	protected final Company_sr_service companyService;
	protected final Sr_service service;
	protected final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	protected final SmtpConfig smtpConfig;
	
	public RenewService(RenewServiceContext context) {
		this.masterBaseDao = context.getMasterBaseDao();
		this.companyService = context.getCompanyService();
		this.service = context.getService();
		this.smtpConfig = context.getSmtpConfig();
	}
		
	
	protected void archiveCompanyService(Company_sr_service companyService){
		MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue("company_sr_service_id", companyService.getId());
		// Marks the row archived with an update instead of deleting it, so the row and its id stay
		// in place.
		String query = "update "+CommonCore.DB_MASTER+".company_sr_service set archived="+Company_sr_service.ArchivedTypeEnum.archived.getValue()+" where id=:company_sr_service_id";
		masterBaseDao.getNamedJdbcTemplate().update(query, params);
	}
	
	@Override
	public Boolean checkPaymentPlanStatus() {
		MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue("company", companyService.getCompany());
		params.addValue("company_sr_service_id", companyService.getId());

		String query = "select * from "+CommonCore.DB_MASTER+".payment where company=:company and company_sr_service=:company_sr_service_id";

		// Any failing check below throws, so one bad payment stops the whole renewal. With no
		// payments the loop is skipped and the hook decides.
		List<Payment> payments = masterBaseDao.getQueryItems(query, Payment.class, params);
		Date now = new Date();
		for (Payment p : payments) {
			if (p.getDue_date()==null) {
				throw new RuntimeException("payment due_date cannot be null, please check payment.id="+p.getId());
			}
			
			// Once the service has expired, every payment must be ok or cancelled.
			if (now.compareTo(companyService.getExpiration_date())>=0 && !Arrays.asList(Payment.STATUS.ok, Payment.STATUS.cancelled).contains(p.getStatus())) {
				throw new RuntimeException("company_sr_service expired still has pending debits, unable to renew it, please check payment.id="+p.getId());
			}
			
			// Variable or none payments due on or before end_due_date must be settled even before
			// expiry. end_due_date must be set for this comparison to run.
			if (Arrays.asList(Payment.BILLING_TYPE.variable, Payment.BILLING_TYPE.none).contains(p.getBilling_type())
					&& companyService.getEnd_due_date().compareTo(p.getDue_date())>=0
					&& !Arrays.asList(Payment.STATUS.ok, Payment.STATUS.cancelled).contains(p.getStatus())) {
				throw new RuntimeException("company_sr_service has not been paid yet, unable to renew it, please check payment.id="+p.getId());				
			}
			
			// After expiry, no payment may fall due later than the expiration date.
			if (now.compareTo(companyService.getExpiration_date())>=0 && companyService.getExpiration_date().before(p.getDue_date())) {
				throw new RuntimeException("unable to renew it due to payment.due_date after service expiration, please check payment.id="+p.getId());				
			}
		}
				
		this.checkSpecificPaymentPlan(payments);
		
		return true;
	}
	
	protected void checkSpecificPaymentPlan(List<Payment> debits) {
		if (CollectionUtils.isEmpty(debits)) {
			throw new RuntimeException("company_sr_service.id="+companyService.getId()+" has no related payments");
		}
	}	
	
	/**
	 * A null or empty types or statuses list means no filter on that field. The check passes if at
	 * least one payment survives both filters, and the error message names whichever filters were
	 * used.
	 */
	protected void checkSpecificPaymentPlan(List<Payment> debits, List<Payment.BILLING_TYPE> types, List<Payment.STATUS> statuses) {
		Stream<Payment> stream = debits.stream();
		
		if (CollectionUtils.isEmpty(statuses)==false) {
			stream = stream.filter(p -> statuses.contains(p.getStatus()));
		}
		if (CollectionUtils.isEmpty(types)==false) {
			stream= stream.filter(p -> types.contains(p.getBilling_type()));
		}
		
		List<Payment> existingPayments = stream.collect(Collectors.toList());
		
		if (CollectionUtils.isEmpty(existingPayments)) {
			String msg = "something wrong with company_sr_service.id="+companyService.getId()+": found 0 payments";
			if (CollectionUtils.isEmpty(types)==false) {
				msg += " of type = " + StringUtils.join(types,",");
			}
			if (CollectionUtils.isEmpty(statuses)==false) {
				msg += " in status = " + StringUtils.join(statuses,",");
			}
			throw new RuntimeException(msg);
		}
	}
		
	
	@Override
	public Boolean needPaymentPlan() {
		return Boolean.FALSE;
	}
	
	@Override
	public Boolean isRenewed() {
		return Boolean.TRUE;
	}


	@Override
	public Company_sr_service update() {
		return companyService;
	}
	
	@Override
	public Company_sr_service init() {
		return companyService;
	}	
	
}
