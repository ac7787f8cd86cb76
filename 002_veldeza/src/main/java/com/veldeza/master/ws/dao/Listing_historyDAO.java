/*
 * Reads and writes listing history rows in the database of the company held by the current
 * session, through an injected company base DAO. Each method except deleteByShop first gets the
 * session's company and sets that company's database name on the base DAO, then runs one item
 * call, so the name must be set before that call. Data access and base exceptions are logged at
 * debug level and become a null or false result instead of being rethrown. Reads use the
 * class-wide read-only transaction, and the four write methods switch to a writable one on the
 * same manager.
 */
package com.veldeza.master.ws.dao;

import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.company.Listing_history;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.master.ws.account.SessionManager;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true, transactionManager = "companyTransactionManager")
public class Listing_historyDAO {
	private static final Logger logger = LoggerFactory.getLogger(Listing_historyDAO.class.getName());

	@Autowired
	@Qualifier("sr_company_baseDao")
	private CompanyBaseDao companyBaseDAO;
	@Autowired
	private SessionManager session;
	
	/**
	 * Returns the row as the base DAO's update gives it back, or null if either caught exception
	 * occurs, so callers must test for null rather than wait for an exception.
	 */
	@Transactional(readOnly = false, transactionManager = "companyTransactionManager")
	public Listing_history update(Long id, Listing_history listing_history){		
		try {			
			// get current company data and set into base class
			Company company = session.getCompany();
			companyBaseDAO.setDbName(company.getDb_sr_company());
			listing_history = companyBaseDAO.updateItem(id, listing_history, Listing_history.class);
		} catch (DataAccessException e) {
			listing_history = null;
			logger.debug(e.getLocalizedMessage());
		} catch (BaseException e) {
			listing_history = null;
			logger.debug(e.getLocalizedMessage());
		}
		return listing_history;
	}

	/**
	 * Deletes by id alone; the result is true only when deleteItem returns without one of the two
	 * caught exceptions, and false otherwise.
	 */
	@Transactional(readOnly = false, transactionManager = "companyTransactionManager")
	public boolean delete(Long id, Listing_history listing_history) {
		boolean res = false;
		try {
			Company company = session.getCompany();
			companyBaseDAO.setDbName(company.getDb_sr_company());
			companyBaseDAO.deleteItem(id, Listing_history.class);
			res= true;
		} catch (DataAccessException e) {
			logger.debug(e.getLocalizedMessage());
		} catch (BaseException e) {
			logger.debug(e.getLocalizedMessage());
		}
		return res;
	}

	/**
	 * Removes every listing history row whose shop column equals shopId in one statement. The
	 * table is qualified with the company's database name inside the SQL text, so setDbName is not
	 * called here.
	 */
	@Transactional(readOnly = false, transactionManager = "companyTransactionManager")
	public boolean deleteByShop(Long shopId) throws WebBaseException {
		boolean res = false;
		try {
			Company company = session.getCompany();
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("shop", shopId);

			companyBaseDAO.getNamedJdbcTemplate().update("delete from " + company.getDb_sr_company() + ".listing_history where shop = :shop",	args);
			res = true;
		} catch (DataAccessException e) {
			// Only DataAccessException is caught here, so any other runtime failure in this method
			// reaches the caller.
			logger.debug(e.getLocalizedMessage());
		}
		return res;
	}

	/**
	 * Inserts through the base DAO and returns the object it gives back, or null when a caught
	 * exception occurs.
	 */
	@Transactional(readOnly = false, transactionManager = "companyTransactionManager")
	public Listing_history insert(Listing_history listing_history) {
		try {

			// get current company data and set into base class
			Company company = session.getCompany();
			companyBaseDAO.setDbName(company.getDb_sr_company());

			listing_history = companyBaseDAO.insertItem(listing_history, Listing_history.class);
		} catch (DataAccessException e) {
			listing_history = null;
			logger.debug(e.getLocalizedMessage());
		} catch (BaseException e) {
			listing_history = null;
			logger.debug(e.getLocalizedMessage());
		}
		return listing_history;
	}


	public Listing_history getListing_history(Long id) {
		Listing_history listing_history = null;
		try {
			Company company = session.getCompany();
			companyBaseDAO.setDbName(company.getDb_sr_company());	

			listing_history =  companyBaseDAO.getItem(id, Listing_history.class);		
		} catch (DataAccessException e) {
			logger.debug(e.getLocalizedMessage());
		} catch (BaseException e) {
			logger.debug(e.getLocalizedMessage());
		}
		return listing_history;
	}

	/**
	 * Pagination is set on the base DAO before getItems, which takes its filter values from args.
	 * The list is null after a caught failure, which is not the same as an empty result.
	 */
	public List<Listing_history> getListing_histories(MapSqlParameterSource args, Pagination pagination){
		List<Listing_history> listing_histories = null;
		try {
			Company company = session.getCompany();
			companyBaseDAO.setDbName(company.getDb_sr_company());
			
			companyBaseDAO.setPagination(pagination);
			listing_histories = companyBaseDAO.getItems(Listing_history.class, args);
		} catch (DataAccessException e) {
			listing_histories = null;
			logger.debug(e.getLocalizedMessage());
		} catch (BaseException e) {
			listing_histories = null;
			logger.debug(e.getLocalizedMessage());
		}
		return listing_histories;
	}
}
