/*
 * Reads billing rows from the sr_master schema through the injected master base DAO, inside
 * read-only transactions. The lookups by id and by code log any DataAccessException or
 * BaseException and return null instead of throwing. The list lookup does the same on failure.
 * Before the list query it hands the pagination to the shared base DAO, and it hides rows matching
 * a test-name pattern unless WebCommonUtils reports an admin user.
 */
package com.veldeza.master.ws.dao;

import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.master.Billing;
import com.veldeza.webcommon.WebCommonUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
public class BillingDAO {
	private static final Logger logger = LoggerFactory.getLogger(BillingDAO.class.getName());
	
	@Autowired
	@Qualifier("sr_master_baseDao")
	private MasterRWBaseDao masterBaseDAO;
	
	@Autowired
	private WebCommonUtils commonUtils;
	
	public Billing getBilling(Long id) {
		Billing billing = null;
		try {
			// Either exception type is only logged, so callers get null for a failed read as well
			// as for whatever getItem returns when nothing matches.
			billing = masterBaseDAO.getItem(id, Billing.class);
		} catch (DataAccessException e) {
			logger.error("error get billing "+id,e);
		} catch (BaseException e) {
			logger.error("error get billing "+id,e);
		}
		return billing;
	}
	
	public List<Billing> getBillings(MapSqlParameterSource args, Pagination pagination) {
		List<Billing> billings = null;
		try {
			masterBaseDAO.setPagination(pagination);
			String query = "select * from sr_master.billing";
			// Non-admin callers get a filter that drops rows whose name contains "Test " with a
			// trailing space, so "My Test Plan" is dropped while "Tester" is kept.
			if(!commonUtils.isAdmin()) {
				query+=" WHERE NOT name like '%Test %'";
			}

			billings = masterBaseDAO.getQueryItems(query, Billing.class, args);
		} catch (DataAccessException e) {
			// On failure the result is null rather than an empty list, so callers must check for
			// null.
			billings = null;
			logger.error("error get billings by args=" + args.getValues() + " pagination=" + pagination,e);
		} catch (BaseException e) {
			logger.error("error get billings by args=" + args.getValues() + " pagination=" + pagination,e);
			billings = null;
		}
		return billings;

	}
	
	public Billing getBillingByCode(String code) {
		Billing billing = null;
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("code", code);
			logger.debug("Query: select * from sr_master.billing where code = '"+code+"'");
			// The code is bound as a named parameter; the debug line above only writes it into a
			// log message.
			billing = masterBaseDAO.getQueryItem("select * from sr_master.billing where code = :code", Billing.class, args);
			logger.debug("billing: "+billing);
			
		} catch (DataAccessException | BaseException e) {
			logger.error("error get billings by code=" + code,e);
		}
		return billing;
	}

}
