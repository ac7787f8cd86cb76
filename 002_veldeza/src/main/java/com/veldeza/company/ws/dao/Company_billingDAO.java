/*
 * Manages company_billing rows in the session company's database through CompanyBaseDao. Each
 * method gets the company from SessionManager, then either sets its db_sr_company name on the base
 * DAO or embeds it in raw SQL. Besides insert, update and delete by id, there are lookups by id,
 * filter, code and a state stored in extra_info JSON, plus checks on whether a billing id is
 * linked. deleteByCode chains getCompanyBillingByCode and delete.
 */
package com.veldeza.company.ws.dao;

import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.company.Company_billing;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.master.ws.account.SessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class Company_billingDAO  {

    private static final Logger logger = LoggerFactory.getLogger(Company_billingDAO.class.getName());

    @Autowired
    private SessionManager session;
    @Autowired
    @Qualifier("sr_company_baseDao")
    private CompanyBaseDao companyBaseDAO;


    public Company_billing update(Long id, Company_billing billing) throws Exception {
        Company company =  session.getCompany();
        String dbName = company.getDb_sr_company();
        companyBaseDAO.setDbName(dbName);
        return companyBaseDAO.updateItem(id, billing, Company_billing.class);
    }
    /**
     * The billing argument is not used; only the id decides which row deleteItem removes.
     */
    public boolean delete(Long id, Company_billing billing) throws Exception {
        Company company =  session.getCompany();
        String dbName = company.getDb_sr_company();
        companyBaseDAO.setDbName(dbName);
        return companyBaseDAO.deleteItem(id, Company_billing.class);
    }
    public Company_billing insert(Company_billing billing) throws BaseException {
        Company company =  session.getCompany();
        String dbName = company.getDb_sr_company();
        companyBaseDAO.setDbName(dbName);
        return companyBaseDAO.insertItem(billing, Company_billing.class);
    }

    /**
     * Null is returned after logging, so it does not tell a missing row apart from a failed query.
     */
    public Company_billing getBilling(Long id) {
        try {
            Company company =  session.getCompany();
            String dbName = company.getDb_sr_company();
            companyBaseDAO.setDbName(dbName);
            return companyBaseDAO.getItem(id, Company_billing.class);
        } catch (DataAccessException e) {
            logger.error("unable to get billing for id ["+ id +"]", e.getLocalizedMessage() );
            return null;
        } catch (BaseException e){
            logger.error("unable to get billing for id ["+ id +"]", e.getLocalizedMessage() );
            return null;
        }
    }

    /**
     * Every Exception is caught, including one from a missing session company, and the result is
     * then an empty list.
     */
    public List<Company_billing> getBillings(MapSqlParameterSource args, Pagination pagination) {
        try {
            // As in the other methods, the database name is set from the session company before
            // the query runs.
            Company company =  session.getCompany();
            String dbName = company.getDb_sr_company();
            companyBaseDAO.setDbName(dbName);
            companyBaseDAO.setPagination(pagination);
            return companyBaseDAO.getItems(Company_billing.class, args);
        } catch (Exception e) {
            logger.error("unable to get billing list for ["+ args +"]", e );
            return new ArrayList<Company_billing>();
        }
    }
    /**
     * Matches the row for billingId whose extra_info holds the given state under
     * $.access_token.state. The CASE keeps malformed JSON from raising an error: such rows give
     * null, JSON_SEARCH on null is null, and the row drops out. For example,
     * {"access_token":{"state":"s1"}} matches state s1, but with s2 JSON_SEARCH returns null and
     * the row is excluded.
     */
    public Company_billing getByParams(Long billingId,String authorizationState) throws BaseException {
        try {
            MapSqlParameterSource args = new MapSqlParameterSource();
            args.addValue("billingId", billingId);
            args.addValue("state", authorizationState);
            Company company = session.getCompany();
            String dbName = company.getDb_sr_company();
            String query = "select * from " + dbName + ".company_billing WHERE billing = :billingId and JSON_SEARCH(CASE WHEN JSON_VALID(extra_info) THEN JSON_EXTRACT(extra_info, '$.access_token.state') ELSE null END, 'one', :state) is not null";

            return companyBaseDAO.getQueryItem(query, Company_billing.class, args);
        } catch (BaseException e) {
            throw e;
        } catch (Exception e) {
            throw new BaseException("AUTH_ERROR", "sr_company_ws.error.account", e);
        }
    }
    /**
     * queryForMap requires exactly one row; no row or several rows raise a DataAccessException,
     * which gives FALSE. For one row, id 5 makes active 1, the string "1" parses to 1, and the
     * result is TRUE. A null active is read as "0".
     */
    public Boolean isActive(Long billingId)  {
        try {
            MapSqlParameterSource args = new MapSqlParameterSource();
            Company company = session.getCompany();
            String dbName = company.getDb_sr_company();
            args.addValue("billing",billingId);
            Map<String,Object> cmap = companyBaseDAO.getNamedJdbcTemplate().queryForMap("select id > 0 as active from " + dbName + ".company_billing where billing = :billing", args);
            String cs = cmap.get("active") != null ? cmap.get("active").toString() : "0";
            Boolean res = Integer.parseInt(cs) > 0 ? Boolean.TRUE : Boolean.FALSE;
            logger.trace("isActive for billingId[]: {}", billingId, res);
            return res;
        } catch (DataAccessException e) {
            logger.error("unable to get isActive for billingId ["+ billingId +"]", e);
            return Boolean.FALSE;
        }
    }
    /**
     * Counts by loading every matching row and taking the list size. Errors are logged and
     * reported as 0, so 0 may also mean the query failed.
     */
    public Integer  getBillingCountByCode(Long billingId)  {
        try {
            MapSqlParameterSource args = new MapSqlParameterSource();
            Company company = session.getCompany();
            String dbName = company.getDb_sr_company();
            companyBaseDAO.setDbName(dbName);
            args.addValue("billing",billingId);
            List<Company_billing> billings = companyBaseDAO.getItems(Company_billing.class, args);
            Integer res = billings.size();
            logger.trace("isActive for getBillingCountByCode[]: {}", billingId, res);
            return res;
        } catch (DataAccessException | BaseException e) {
            logger.error("unable to get BillingCountByCode for billingId ["+ billingId +"]", e);
            return 0;
        }
    }
    /**
     * Returns the row with this code, or null after logging when the lookup throws.
     */
    public Company_billing getCompanyBillingByCode(String code) {
        try {
            MapSqlParameterSource args = new MapSqlParameterSource();
            Company company = session.getCompany();
            String dbName = company.getDb_sr_company();
            args.addValue("code", code);
            Company_billing billing = companyBaseDAO.getQueryItem("select * from " + dbName + ".company_billing where code = :code", Company_billing.class, args);
            logger.trace("getCompanyBillingByCode[{}]: {}", code,  billing.getId());
            return billing;
        } catch (DataAccessException | BaseException e) {
            logger.error("unable to get getCompanyBillingByCode for code ["+ code +"]", e);
            return null;
        }
    }
    /**
     * true reports only that a row was found and delete was called; exceptions from delete
     * propagate.
     */
    public boolean deleteByCode(String code) throws Exception {
        boolean res = false;
        Company_billing billing = getCompanyBillingByCode(code);
        if(billing != null) {
            delete(billing.getId(),billing );
            res = true;
        }
        return res;
    }
}
