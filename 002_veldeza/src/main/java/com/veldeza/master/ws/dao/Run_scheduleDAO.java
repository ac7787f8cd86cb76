/*
 * Deletes rows matching the given argument map in the company database of the current session, and
 * reports whether any were removed.
 */
package com.veldeza.master.ws.dao;

import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.model.db.company.Run_request;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.master.ws.account.SessionManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true, transactionManager = "companyTransactionManager")
public class Run_scheduleDAO {

    @Autowired()
    @Qualifier("sr_company_baseDao")
    private CompanyBaseDao companyBaseDAO;

    @Autowired
    private SessionManager session;

    @Transactional(readOnly = false, transactionManager = "companyTransactionManager")
    public boolean delete(MapSqlParameterSource args) throws Exception {
        final Company company = session.getCompany();
        // The base DAO is pointed at the session company's database before the delete, so the rows
        // removed belong to that company.
        companyBaseDAO.setDbName(company.getDb_sr_company());
        return companyBaseDAO.deleteItems(args, Run_request.class) > 0;
    }

}
