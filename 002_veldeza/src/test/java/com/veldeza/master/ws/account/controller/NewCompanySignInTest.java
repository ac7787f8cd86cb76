package com.veldeza.master.ws.account.controller;

import com.veldeza.common.model.db.master.Company;
import com.veldeza.master.WebServiceTestSupport;
import com.veldeza.master.ws.dao.CompanyDAO;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * A company stored as activation stores a new one (CompanyDAO.insert of a new Company).
 */
class NewCompanySignInTest extends WebServiceTestSupport {

	@Autowired
	private CompanyDAO companyDAO;
	@Autowired
	@Qualifier("sr_master_txManager")
	private PlatformTransactionManager txManager;

	@Test
	void theUserOfANewCompanySignsIn() throws Exception {
		String email = "new-" + UUID.randomUUID() + "@example.com";
		Company company = new Company();
		company.setName("New company");
		company.setEmail(email);
		company.setStatus("active");
		company.setServer_sr_company(1L);
		company.setDb_sr_company("sr_company_1");
		long id = new TransactionTemplate(txManager).execute(status -> companyDAO.insert(company)).getId();
		try {
			jdbc.update("INSERT INTO account (company, email, password, name, surname, role, type, status, lang, setting, tokens, created, modified)"
					+ " VALUES (?, ?, MD5('secret'), 'New', 'User', 'admin', 'web', 'active', 'en', '{}', '{}', NOW(3), NOW(3))", id, email);
			jdbc.update("INSERT INTO acl (company, sr_module, permission, created, modified)"
					+ " SELECT ?, id, 'enabled', NOW(3), NOW(3) FROM sr_module WHERE code = 'base_account'", id);

			signIn(email, "secret");
		} finally {
			jdbc.update("DELETE FROM acl WHERE company = ?", id);
			jdbc.update("DELETE FROM account WHERE email = ?", email);
			jdbc.update("DELETE FROM company WHERE id = ?", id);
		}
	}
}
