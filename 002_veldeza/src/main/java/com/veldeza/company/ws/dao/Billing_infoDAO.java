/*
 * Reads and writes billing_info rows in the database of the company held by the current session.
 * Each method first gets that company from SessionManager. Most methods then set its db_sr_company
 * name on the injected CompanyBaseDao before making the data call. The two raw queries instead put
 * the name straight into the SQL. Writes pass exceptions up, while the id and filter lookups log
 * failures and return null or an empty list.
 */
package com.veldeza.company.ws.dao;

import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.company.Billing_info;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.master.ws.account.SessionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class Billing_infoDAO  {

    private static final Logger logger = LoggerFactory.getLogger(Billing_infoDAO.class.getName());

    /**
     * The company returned here is dereferenced at once in every method, so each call needs a
     * company in the session.
     */
    @Autowired
    private SessionManager session;
    /**
     * Database name and pagination are set on this DAO before each call, so each setter must run
     * before the data call that depends on it.
     */
    @Autowired
    @Qualifier("sr_company_baseDao")
    private CompanyBaseDao companyBaseDAO;

    public Billing_info update(Long id, Billing_info billing) throws Exception {
        Company company = session.getCompany();
        String dbName = company.getDb_sr_company();
        companyBaseDAO.setDbName(dbName);
        return companyBaseDAO.updateItem(id, billing, Billing_info.class);
    }

    public long update(List<Billing_info> billings, List<String> filters) throws Exception {
        Company company = session.getCompany();
        String dbName = company.getDb_sr_company();
        companyBaseDAO.setDbName(dbName);
        return companyBaseDAO.retryUpdateItems(billings, Billing_info.class, filters);
    }

    public boolean delete(Long id) throws Exception {
        Company company = session.getCompany();
        String dbName = company.getDb_sr_company();
        companyBaseDAO.setDbName(dbName);
        return companyBaseDAO.deleteItem(id, Billing_info.class);
    }
    /**
     * The bulk variants return the base DAO's long result unchanged; insertItems gets no class
     * argument, unlike the single-row insert.
     */
    public long  delete(List<Long> ids) throws BaseException {
        Company company =  session.getCompany();
        String dbName = company.getDb_sr_company();
        companyBaseDAO.setDbName(dbName);
        return companyBaseDAO.deleteItems(ids, Billing_info.class);
    }
    public Billing_info insert(Billing_info billing) throws BaseException {
        Company company = session.getCompany();
        String dbName = company.getDb_sr_company();
        companyBaseDAO.setDbName(dbName);
        return companyBaseDAO.insertItem(billing, Billing_info.class);
    }
    public long insert(List<Billing_info>  billings) throws BaseException {
        Company company =  session.getCompany();
        String dbName = company.getDb_sr_company();
        companyBaseDAO.setDbName(dbName);
        return companyBaseDAO.insertItems(billings);
    }

    /**
     * Both Spring data errors and BaseException are logged and turned into null, so a null result
     * also covers a failed query.
     */
    public Billing_info getBilling(Long id) {
        try {
            Company company = session.getCompany();
            String dbName = company.getDb_sr_company();
            companyBaseDAO.setDbName(dbName);
            return companyBaseDAO.getItem(id, Billing_info.class);
        } catch (DataAccessException e) {
            logger.error("unable to get billing_info for id [" + id + "]", e.getLocalizedMessage());
            return null;
        } catch (BaseException e) {
            logger.error("unable to get billing_info for id [" + id + "]", e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Pagination is set on the base DAO before getItems runs. On failure the full exception is
     * logged and an empty, mutable ArrayList is returned instead.
     */
    public List<Billing_info> getBillings(MapSqlParameterSource args, Pagination pagination) {
        try {
            Company company = session.getCompany();
            String dbName = company.getDb_sr_company();
            companyBaseDAO.setDbName(dbName);
            companyBaseDAO.setPagination(pagination);
            return companyBaseDAO.getItems(Billing_info.class, args);
        } catch (DataAccessException e) {
            logger.error("unable to get billing_info list for [" + args + "]", e);
            return new ArrayList<Billing_info>();
        } catch (BaseException e) {
            logger.error("unable to get billing_info list for [" + args + "]", e);
            return new ArrayList<Billing_info>();
        }
    }
    /**
     * The schema name is concatenated into the SQL, so setDbName is not called. The order-head ids
     * and the document type are bound as named parameters.
     */
    public List<Billing_info> getByParams(Collection<Long> oh_ids, String document_type, Long companyBillingId) throws BaseException {
        try {
            MapSqlParameterSource args = new MapSqlParameterSource();
            args.addValue("order_heads", oh_ids);
            args.addValue("document_type", document_type);
            Company company = session.getCompany();
            String dbName = company.getDb_sr_company();
            String query = "select * from " + dbName + ".billing_info WHERE order_head in (:order_heads) and document_type = :document_type";
            // A null companyBillingId leaves the billing filter off; with 12 the query gains "and
            // billing = :billing" bound to 12.
            if (companyBillingId != null) {
                args.addValue("billing", companyBillingId);
                query += " and billing = :billing";
            }
            return companyBaseDAO.getQueryItems(query, Billing_info.class, args);
        } catch (BaseException e) {
            throw e;
        } catch (Exception e) {
            throw new BaseException("Billing_Info.getByParams", "sr_company_ws.error.account", e);
        }
    }
    /**
     * The same IN clause is used with one id bound, returning all rows for one order head; with no
     * try block, exceptions reach the caller.
     */
    public List<Billing_info> getBillingByOrderHead(Long orderId) {
        Company company = session.getCompany();
        String dbName = company.getDb_sr_company();
        companyBaseDAO.setDbName(dbName);
        MapSqlParameterSource args = new MapSqlParameterSource();
        args.addValue("order_heads", orderId);
        String query = "select * from " + dbName + ".billing_info WHERE order_head in (:order_heads) ";
        return  companyBaseDAO.getQueryItems(query, Billing_info.class, args);
    }

}
