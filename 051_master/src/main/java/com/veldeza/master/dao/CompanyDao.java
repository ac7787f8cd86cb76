/*
 * Declares company reads, a query-object search, a service days count, and updates of status,
 * scheduling, maintenance SQL, setting and archive flag.
 */
package com.veldeza.master.dao;

import com.veldeza.common.model.db.master.Company;

import java.util.List;
import java.util.Optional;

public interface CompanyDao {

	Company getCompanyById(Long companyId);

	Optional<String> getDefaultLangByCompany(Company company);

	List<Company> findBy(CompanyQuery query);

	Integer getCompanyDaysService(Company company);
	
	/**
	 * Returns a fresh CompanyQuery to pass to findBy; because it is static on the interface, it is
	 * called as CompanyDao.buildQuery().
	 */
	static CompanyQuery buildQuery() {
		return new CompanyQuery();
	}

	void enableCompany(Company company);

	void disableCompany(Company company);

	void putCompanyIntoMaintainance(Company company);

	void updateScheduleRebuildAtZero(Company company);

	void updateMaintainanceSqlById(String all_sql, Long id);

	void updateSettingById(String printableString, Long id);

	void unarchiveCompany(Long id);

	void archiveCompany(Long id);

}
