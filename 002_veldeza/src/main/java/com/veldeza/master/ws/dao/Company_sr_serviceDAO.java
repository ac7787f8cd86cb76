/*
 * Reads and writes company_sr_service rows in the sr_master schema through the injected master
 * base DAO, and wraps each failure in a BaseException with an error code of its own. Write methods
 * marked MANDATORY need a transaction that the caller already opened. Those that check the
 * transaction fail fast when it is read-only. Reads either build SQL text by hand, limited to the
 * session's company and to the valid or archived state chosen by the history flag, or hand a
 * column-keyed parameter map to the base DAO. List methods set pagination on the shared base DAO
 * first, because the later order and limit calls read it from there.
 */
package com.veldeza.master.ws.dao;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.dao.TransactionsUtils;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Company_sr_service;
import com.veldeza.common.model.db.master.Payment;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.view.Company_sr_serviceView;
import com.veldeza.webcommon.WebCommonUtils;
import com.veldeza.ws.annotations.EntityLogging;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Methods without an annotation of their own join an existing transaction, or start a read-only
 * one, on the sr_master manager.
 */
@Repository
@Transactional(readOnly=true, transactionManager="sr_master_txManager", propagation=Propagation.REQUIRED)
public class Company_sr_serviceDAO  {

	private static final Logger logger = LoggerFactory.getLogger(Company_sr_serviceDAO.class.getName());
	@Autowired
	private SessionManager session;
	@Autowired
	private WebCommonUtils commonUtils;
	@Autowired
	@Qualifier("sr_master_baseDao")
	private MasterRWBaseDao masterBaseDAO;

	/**
	 * Builds an UPDATE from the object's bean properties by reflection, then returns the object
	 * when a row with its id was updated, or null when none was. Any failure, including a
	 * reflection error, becomes COMPANY_SERVICE_UPDATE_ERROR. Example: fields [status] gives
	 * UPDATE sr_master.company_sr_service SET status = :status WHERE id = :id.
	 */
	@EntityLogging
	@Transactional(readOnly=false, transactionManager="sr_master_txManager", propagation=Propagation.MANDATORY)
	public Company_sr_service updateTrxRequired(Company_sr_service object, List<String> fields) throws BaseException {
		// Sits outside the try, so a read-only transaction raises a plain IllegalStateException
		// before any SQL runs.
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
		Company_sr_service ret = null;
		try {
			MapSqlParameterSource params = new MapSqlParameterSource();
			String sql = "UPDATE sr_master.company_sr_service";
			BeanInfo beaninfo = Introspector.getBeanInfo(Company_sr_service.class);
			List<String> setup = new ArrayList<String>();
			for (PropertyDescriptor pd : beaninfo.getPropertyDescriptors()) {
				String propertyName = pd.getName();
				// Every bean exposes getClass as the property class, and it has no column.
				if (!propertyName.equals("class")) {
					Object propertyValue = pd.getReadMethod().invoke(object);
					// Matches every Jackson node type by package name, so JSON-valued properties
					// are bound as their serialized text.
					if ((propertyValue != null) && propertyValue.getClass().getName().startsWith("com.fasterxml.jackson.databind.node.")) {
						propertyValue = ((JsonNode)propertyValue).toString(); // Convert to SQL String
					}					
					// The id is left out of SET and bound on its own for the WHERE clause.
					if (!propertyName.equals("id")) {
						// A null or empty field list updates every property, so null values in the
						// object write NULL into their columns.
						if ((fields == null) || fields.isEmpty() || fields.contains(propertyName)) {
							setup.add(propertyName + " = :" + propertyName);
							params.addValue(propertyName, propertyValue);
							 logger.trace(propertyName + ": " + propertyValue);
						}
					}
				}				
			}
			sql += " SET " + String.join(",", setup) + " WHERE id = :id";
			params.addValue("id", object.getId());
			// update returns the matched row count, and 0 leaves ret null.
			int updated = masterBaseDAO.getNamedJdbcTemplate().update(sql, params);
			if (updated > 0) {
				ret = object;
			}
		} catch (Exception e) {
			throw new BaseException("COMPANY_SERVICE_UPDATE_ERROR", 
					"sr_company_ws.error.service", 
					e.getLocalizedMessage(), e);
		}		
		return ret;
	}

	/**
	 * A null object throws NullPointerException here, before the id-based delete runs.
	 */
	public boolean delete(Company_sr_service object) throws BaseException {
		return delete(object.getId());
	}

	/**
	 * Deletes by id through the base DAO. It returns true or throws, never false. A BaseException
	 * from the DAO is rethrown with its original message and cause under
	 * COMPANY_SERVICE_DELETE_ERROR.
	 */
	@Transactional(readOnly=false, transactionManager="sr_master_txManager", propagation=Propagation.MANDATORY)
	public boolean delete(final Long id) throws BaseException {
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
		boolean ret;
		try {
			masterBaseDAO.deleteItem(id, Company_sr_service.class);
			ret = true;
		} catch (BaseException e) {
			throw new BaseException("COMPANY_SERVICE_DELETE_ERROR", 
					"sr_company_ws.error.service", 
					e.getOriginalMessage(), 
					e.getException());
		} catch (Exception e) {
			throw new BaseException("COMPANY_SERVICE_DELETE_ERROR", 
					"sr_company_ws.error.service", 
					e.getLocalizedMessage(), e);
		}
		return ret;
	}

	/**
	 * Returns the value insertItem gives back, cast to Company_sr_service. Errors become
	 * COMPANY_SERVICE_INSERT_ERROR.
	 */
	@Transactional(readOnly=false, transactionManager="sr_master_txManager", propagation=Propagation.MANDATORY)
	public Company_sr_service insert(Company_sr_service object) throws BaseException {
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
		Company_sr_service ret;
		try {
			ret = (Company_sr_service) masterBaseDAO.insertItem(object, Company_sr_service.class);
		} catch (BaseException e) {
			throw new BaseException("COMPANY_SERVICE_INSERT_ERROR", 
					"sr_company_ws.error.service", 
					e.getOriginalMessage(), 
					e.getException());
		} catch (Exception e) {
			throw new BaseException("COMPANY_SERVICE_INSERT_ERROR", 
					"sr_company_ws.error.service", 
					e.getLocalizedMessage(), e);
		}
		return ret;
	}

	/**
	 * Loads one service of the session's company together with its service name and, when they
	 * exist, its payment and payment transaction. An id that belongs to another company, or to the
	 * other archive state, matches no row.
	 */
	public Company_sr_serviceView getCompany_sr_service(
			final Long id,
			final List<String> projections,
			final Boolean history) throws BaseException {
		Company_sr_serviceView ret = null;
		try {
			Company company = session.getCompany();
			String table = "company_sr_service";
			MapSqlParameterSource params;
			String sql = "SELECT ";
			// Without projections it selects the whole row plus the service name, the payment
			// amount and currency, and the transaction method and status.
			if ((projections == null) || projections.isEmpty()) {				
				sql = sql + " " + table + ".*";
				sql = sql + ", " + "sr_service.name";
				sql = sql + ", " + "pd.amount, pd.currency";
				sql = sql + ", " + "pc.payment_method, pc.status";
			} else {
				String separator = "";
				for (String projection : projections) {
					// Client names are aliases for joined columns: payment_type and payment_method
					// read pc.payment_method, and debit and amount read pd.amount. Any other name
					// without a dot is qualified with the table, so created becomes
					// company_sr_service.created. A dotted name is used as given.
					switch(projection) {
						case "payment_type":
						case "payment_method":
							sql = sql + separator + "pc.payment_method";
							break;
						case "currency":
							sql = sql + separator + "pd.currency";
							break;
						case "status":
							sql = sql + separator + "pc.status";
							break;
						case "debit":
						case "amount":
							sql = sql + separator + "pd.amount";
							break;
						default:
							if (projection.indexOf(".") == -1) {
								sql = sql + separator + table + "." + projection;
							} else {
								sql = sql + separator + projection;
							}
					}
					// The separator is empty only before the first column, so [status, currency]
					// gives SELECT pc.status, pd.currency.
					separator = ", ";
				}
			}						
			sql = sql + " FROM sr_master." + table;
			sql = sql + " INNER JOIN sr_master.sr_service ON sr_service.id = " + table + ".sr_service";
			// Left joins keep a service that has no payment or transaction, with those columns
			// null. A service with several payment rows yields several result rows.
			sql = sql + " LEFT OUTER JOIN sr_master.payment as pd ON pd.company_sr_service = " 
					+ table + ".id";
			sql = sql + " LEFT OUTER JOIN sr_master.payment_transaction as pc ON pc.id = pd.payment_transaction";
			params = new MapSqlParameterSource();
			params.addValue("id", id);
			params.addValue("company", company.getId());
			// A history of true selects archived rows. False or null selects valid ones.
			params.addValue("archived",
					Boolean.TRUE.equals(history) ? 
					Company_sr_service.ArchivedTypeEnum.archived.getValue() : 
					Company_sr_service.ArchivedTypeEnum.valid.getValue());
			sql = sql + " WHERE " + table + ".company = :company"
					+ " AND " + table + ".archived = :archived"
					+ " AND " + table + ".id = :id";
			ret = (Company_sr_serviceView) masterBaseDAO.getQueryItem(sql, Company_sr_serviceView.class, params);
		} catch (BaseException e) {
			throw new BaseException("SERVICE_GET_ERROR", 
					"sr_company_ws.error.service", 
					e.getOriginalMessage(), 
					e.getException());
		} catch (Exception e) {
			throw new BaseException("SERVICE_GET_ERROR", 
					"sr_company_ws.error.service", 
					e.getLocalizedMessage(), e);
		}
		return ret;
	}

	/**
	 * Lists the session company's services in one archive state, applying pagination filters, an
	 * optional text search, and the base DAO's order and limit. It runs read-write and fails with
	 * IllegalStateException inside a read-only transaction.
	 */
	@Transactional(readOnly=false, transactionManager="sr_master_txManager", propagation=Propagation.REQUIRED)
	public List<Company_sr_service> getCompany_sr_services(
			final Pagination pagination, 
			final List<String> projections,
			final Boolean history) throws BaseException {
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
		List<Company_sr_service> ret;
		try {
			// Must come before getQueryOrder and getQueryLimit, which build their SQL from the
			// pagination stored on the base DAO.
			masterBaseDAO.setPagination(pagination);
			Company company = session.getCompany();
			String table = "company_sr_service";
			MapSqlParameterSource params = new MapSqlParameterSource();
			// The parameter names here also serve as the column names in the WHERE loop below.
			params.addValue(table + ".company", company.getId());
			params.addValue("archived", 
					Boolean.TRUE.equals(history) ?
					Company_sr_service.ArchivedTypeEnum.archived.getValue() :
					Company_sr_service.ArchivedTypeEnum.valid.getValue());
			String sql = "SELECT ";
			// Without projections it selects whole rows. Otherwise each name without a dot is
			// prefixed with the table, and the names are joined with ", ".
			if ((projections == null) || projections.isEmpty()) {				
				sql = sql + " " + table + ".*";
			} else {
				List<String> projects = new ArrayList<String>();
				String separator = ", ";
				for (String projection : projections) {
					switch(projection) {
						default:
							if (projection.indexOf(".") == -1) {
								projects.add(table + "." + projection);
							} else {
								projects.add(projection);
							}
					}
				}
				sql = sql + String.join(separator, projects);
			}			
			sql = sql + " FROM sr_master." + table;
			List<String> clauses = new ArrayList<String>();
			// Each parameter added so far becomes name = :name, or name IS NULL when its value is
			// null. The loop runs before the filter and search steps add theirs, so only company
			// and archived become clauses here.
			for (String key : params.getValues().keySet()) {
				logger.debug("KEY: {}" + key);
				if (params.getValues().get(key) == null) {
					clauses.add(key + " IS NULL");					
				} else {
					clauses.add(key + " = :" + key);
				}
			}
			List<String> tables = new ArrayList<String>();
			// Takes params so that the values bound for its filters travel with the same query. It
			// returns "" when there is no filter.
			String condition = commonUtils.addQueryFilters(pagination, params, tables);
			if (!condition.equals("")) {
				clauses.add(condition);
			}
			// Runs only for a non-empty query. The term is wrapped for a substring match, so "box"
			// binds %box% against the service name, description and code joined by spaces.
			if ((pagination != null) && (pagination.getQuery() != null) && !pagination.getQuery().equals("")) {
				// the search condition reads sr_service columns
				sql = sql + " INNER JOIN sr_master.sr_service ON sr_service.id = " + table + ".sr_service";
				params.addValue("search", "%" + pagination.getQuery() + "%");
				clauses.add("CONCAT_WS(' ', sr_service.name, sr_service.description, sr_service.code) LIKE :search");
			}
			if (clauses.size() > 0) {
				sql = sql + " WHERE " + String.join(" AND ", clauses); 
			}
			// Passes newest id first as the default ordering text.
			sql += masterBaseDAO.getQueryOrder(" ORDER BY " + table + ".id DESC ");
			sql = sql + masterBaseDAO.getQueryLimit();
			logger.info("QUERY: {}" + sql);
			ret = masterBaseDAO.getQueryItems(sql, Company_sr_service.class, params);
			logger.info("found {} services", ret.size());
		} catch (BaseException e) {
			throw new BaseException("SERVICE_GET_LIST_ERROR", 
					"sr_company_ws.error.service", 
					e.getOriginalMessage(), 
					e.getException());
		} catch (Exception e) {
			throw new BaseException("SERVICE_GET_LIST_ERROR", 
					"sr_company_ws.error.service", 
					e.getLocalizedMessage(), e);
		}
		return ret;
	}

	/**
	 * Returns every valid service of the given company with no pagination. Exceptions are not
	 * wrapped, and a null company throws NullPointerException.
	 */
	public List<Company_sr_service> loadByCompany(Company company) {
		MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue("company", company.getId());
		params.addValue("archived", Company_sr_service.ArchivedTypeEnum.valid.getValue());
		List<Company_sr_service> items = masterBaseDAO.getQueryItems("select * from sr_master.company_sr_service where company=:company and archived=:archived", Company_sr_service.class, params);
	    return items;
	}

	/**
	 * Uses the same filter as loadByCompany, through getItems with a column-keyed map. Pagination
	 * on the shared DAO is switched off first so that earlier paging does not cut the result. A
	 * null companyId fails at the debug call and becomes GET_COMPANY_SERVICE_ERROR.
	 */
	public List<Company_sr_service> getByParams(Long companyId) {
		List<Company_sr_service> res = null;
		try {
			 logger.debug("Query: Company_sr_service.getByParams companyId={}", companyId.toString());
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("company", companyId);
			args.addValue("archived", Company_sr_service.ArchivedTypeEnum.valid.getValue());
			masterBaseDAO.setPagination(Pagination.buildWithPaginationNotEnabled());
			res =  masterBaseDAO.getItems(Company_sr_service.class, args);
		} catch (BaseException e) {
			throw new BaseException("GET_COMPANY_SERVICE_ERROR", 
					"sr_company_ws.error.payment",
					e.getOriginalMessage(), 
					e.getException());
		} catch (Exception e) {
			throw new BaseException("GET_COMPANY_SERVICE_ERROR", 
					"sr_company_ws.error.payment",
					e.getLocalizedMessage(), e);
		}
    	return res;
	}

	/**
	 * First clears deactivation_date on the company's valid services. Then it detaches their
	 * payments of billing types variable, none and prepaid through commonUtils, passing delete on.
	 * Both steps run in the caller's transaction.
	 */
	@Transactional(readOnly=false, transactionManager="sr_master_txManager", propagation=Propagation.MANDATORY)
	public void resetCompanyServicePayments(Long companyId, Boolean delete) {
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
		try {
			logger.debug("Query: Company_sr_service.resetCompanyServicePayments companyId={}", companyId.toString());
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("company", companyId);
			args.addValue("archived", Company_sr_service.ArchivedTypeEnum.valid.getValue());
			final String sql = "update sr_master.company_sr_service set deactivation_date = null where company=:company and archived=:archived";
			masterBaseDAO.retryUpdateQuery(sql, args);
			commonUtils.detachPaymentsFromCompanyServices(companyId, null, Arrays.asList(Payment.BILLING_TYPE.variable, Payment.BILLING_TYPE.none, Payment.BILLING_TYPE.prepaid), delete);
		} catch (BaseException e) {
			throw new BaseException("RESET_PAYMENT_ERROR", 
					"sr_company_ws.error.payment", 
					e.getOriginalMessage(), 
					e.getException());
		} catch (Exception e) {
			throw new BaseException("RESET_PAYMENT_ERROR", 
					"sr_company_ws.error.payment", 
					e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Points every payment of the company's valid services at the credit transaction and sets
	 * modified to the current time. A null id becomes PAYMENT_UPDATE_CREDIT_ERROR.
	 */
	public void updatePaymentCredit(Long companyId, Long creditId) {
		try {
			logger.debug("Query: Company_sr_service.updatePaymentCredit companyId={} creditId={}", companyId.toString(), creditId.toString());
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("company", companyId);
			args.addValue("creditId", creditId);
			args.addValue("archived", Company_sr_service.ArchivedTypeEnum.valid.getValue());
			final String sql = "update sr_master.payment set payment_transaction = :creditId, modified = now(5)"
					+ " where company_sr_service in (select id from company_sr_service where company=:company and archived=:archived)";
			masterBaseDAO.retryUpdateQuery(sql, args);
		} catch (BaseException e) {
			throw new BaseException("PAYMENT_UPDATE_CREDIT_ERROR", 
					"sr_company_ws.error.payment", 
					e.getOriginalMessage(), 
					e.getException());
		} catch (Exception e) {
			throw new BaseException("PAYMENT_UPDATE_CREDIT_ERROR", 
					"sr_company_ws.error.payment", 
					e.getLocalizedMessage(), e);
		}	
	}

	/**
	 * Returns the rows that match the pagination filters only, with no company or archive
	 * condition. When no filter applies, it returns every row.
	 */
	public List<Company_sr_service> getItems(Pagination pagination) throws BaseException {
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();
			String q = "select * from sr_master.company_sr_service ";
			String condition = commonUtils.addQueryFilters(pagination, args, new ArrayList<>());
			if (!condition.equals("")) {
				q += " WHERE " + condition;
			}
			return masterBaseDAO.getQueryItems(q, Company_sr_service.class, args);
		} catch (Exception e) {
			throw new BaseException("COMPANY_SR_SERVICE_RETRIEVING_ITEMS_ERROR", 
					"sr_company_ws.error.payment", 
					e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Ends the company's valid services whose expiration is still in the future by setting the
	 * expiration, billing end, due end and modified times to now(5). Services that have already
	 * expired stay as they are.
	 */
	public void setServicesExpired(Long company_id) throws BaseException {
		try {
			MapSqlParameterSource params = new MapSqlParameterSource();
			params.addValue("company", company_id);
			params.addValue("archived", Company_sr_service.ArchivedTypeEnum.valid.getValue());
			StringBuilder sb = new StringBuilder();
			sb.append("update sr_master.company_sr_service")
			.append(" set expiration_date = now(5), billing_end_date = now(5), end_due_date = now(5), modified = now(5)")
			.append(" where company=:company and archived=:archived and expiration_date > now()");
			masterBaseDAO.retryUpdateQuery(sb.toString(), params);
		} catch (Exception e) {
			throw new BaseException("COMPANY_SR_SERVICE_SET_EXPIRED_ERROR", 
					"sr_company_ws.error.payment", 
					e.getLocalizedMessage(), e);
		}
	}

	public List<Company_sr_service> getServicesToBill(Long company_id) throws BaseException {
		return CommonUtils.getServicesToBill(masterBaseDAO, company_id);
	}

	/**
	 * Returns valid services that have at least one payment of the company linked to a payment
	 * transaction.
	 */
	public List<Company_sr_service> getBilledServices(Long company_id) throws BaseException {
		try {
			MapSqlParameterSource params = new MapSqlParameterSource();
			params.addValue("company", company_id);
			params.addValue("archived", Company_sr_service.ArchivedTypeEnum.valid.getValue());
			StringBuilder sb = new StringBuilder();
			sb.append("select * from sr_master.company_sr_service")
			.append(" where company=:company and archived=:archived ")
			.append(" and id in (select company_sr_service from payment where company=:company and payment_transaction is not null)");			
			return masterBaseDAO.getQueryItems(sb.toString(), Company_sr_service.class, params);
		} catch (Exception e) {
			throw new BaseException("COMPANY_SR_SERVICE_EXPIRED_NO_DEBIT", 
					"sr_company_ws.error.payment", 
					e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Looks up a service by id with optional column projections, with no company or archive
	 * condition.
	 */
	public Company_sr_service getCompanyService(Long id, List<String> projections) throws BaseException {
		try {
			return (Company_sr_service) masterBaseDAO.getItem(id, Company_sr_service.class, projections);
		} catch (BaseException e) {
			throw new BaseException("COMPANY_SR_SERVICE_GET_ERROR", 
					"sr_company_ws.error.service",
					e.getOriginalMessage(), 
					e.getException());
		} catch (Exception e) {
			throw new BaseException("COMPANY_SR_SERVICE_GET_ERROR", 
					"sr_company_ws.error.service",
					e.getLocalizedMessage(), e);
		}
	}
}
