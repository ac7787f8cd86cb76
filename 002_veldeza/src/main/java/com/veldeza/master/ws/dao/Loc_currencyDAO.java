/*
 * Reads currency rows from the master database through an injected master base DAO, either one row
 * by id or a filtered, paged list. Both methods log data access and base exceptions at debug level
 * and return null instead of rethrowing.
 */
package com.veldeza.master.ws.dao;

import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.master.Loc_currency;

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
public class Loc_currencyDAO {
	private static final Logger logger = LoggerFactory.getLogger(Loc_currencyDAO.class.getName());
	@Autowired
	@Qualifier("sr_master_baseDao")
	private MasterBaseDao masterBaseDAO;
	
	/**
	 * Null is returned when either exception type is caught; otherwise the result is whatever
	 * getItem returns.
	 */
	public Loc_currency getLoc_currency(Long id) {
		Loc_currency loc_currency = null;
		try {
			loc_currency = masterBaseDAO.getItem(id, Loc_currency.class);
		} catch (DataAccessException e) {
			logger.debug(e.getLocalizedMessage());
		} catch (BaseException e) {
			logger.debug(e.getLocalizedMessage());
		}
		return loc_currency;
	}

	public List<Loc_currency> getLoc_currencies(MapSqlParameterSource args, Pagination pagination){
		List<Loc_currency> loc_currencys = null;
		try {
			// Pagination must be set on the base DAO before getItems for the list call to use it;
			// args holds the filter values.
			masterBaseDAO.setPagination(pagination);
			loc_currencys = masterBaseDAO.getItems(Loc_currency.class, args);
		} catch (DataAccessException e) {
			loc_currencys = null;
			logger.debug(e.getLocalizedMessage());
		} catch (BaseException e) {
			loc_currencys = null;
			logger.debug(e.getLocalizedMessage());
		}
		return loc_currencys;						
	}	
}
