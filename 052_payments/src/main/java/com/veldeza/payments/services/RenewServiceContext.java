/*
 * Carries the dependencies a renewal strategy reads in its constructor. Lombok generates the
 * getters, setters and five-argument constructor.
 */
package com.veldeza.payments.services;

import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.model.SmtpConfig;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Company_sr_service;
import com.veldeza.common.model.db.master.Sr_service;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter @Setter @AllArgsConstructor
public class RenewServiceContext {
	
	private MasterRWBaseDao masterBaseDao;
	private Company company;
	private Company_sr_service companyService;
	private Sr_service service;
	private SmtpConfig smtpConfig;
	
	/**
	 * Leaves smtpConfig null, so the archive strategy sends no failure mail.
	 */
	public RenewServiceContext(MasterRWBaseDao masterBaseDao, Company company, Company_sr_service companyService, Sr_service service) {
		this(masterBaseDao,company,companyService,service,null);
	}
	
	
}
