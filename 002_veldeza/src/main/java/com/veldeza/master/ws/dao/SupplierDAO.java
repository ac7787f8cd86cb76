/*
 * Reads supplier rows through the shared master base DAO, inside read-only transactions on the
 * sr_master transaction manager. Each lookup catches data-access and BaseException failures, logs
 * the message at debug level and returns null. Callers therefore get null both for a missing row
 * and for a failed query.
 */
package com.veldeza.master.ws.dao;

import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.master.Supplier;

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

/**
 * Supplier master rows (sr_master.supplier) for the web service.
 */
@Repository
@Transactional(readOnly=true, transactionManager="sr_master_txManager", propagation=Propagation.REQUIRED)
public class SupplierDAO {

	private static final Logger logger = LoggerFactory.getLogger(SupplierDAO.class.getName());
	@Autowired
	@Qualifier("sr_master_baseDao")
	private MasterBaseDao masterBaseDAO;

	public Supplier getSupplier(Long id) {
		Supplier ret = null;
		try {
			// A lookup by primary key; on failure ret keeps its initial null.
			ret = masterBaseDAO.getItem(id, Supplier.class);
		} catch (DataAccessException | BaseException e) {
			logger.debug(e.getLocalizedMessage());
		}
		return ret;
	}

	public Supplier getSupplierByCode(String code) {
		Supplier ret = null;
		try {
			MapSqlParameterSource args = new MapSqlParameterSource("code", code);
			// The code is bound as a named parameter, and getQueryItem maps the single row to a
			// Supplier.
			ret = masterBaseDAO.getQueryItem("select * from sr_master.supplier where code = :code", Supplier.class, args);
		} catch (DataAccessException | BaseException e) {
			logger.debug(e.getLocalizedMessage());
		}
		return ret;
	}

	/**
	 * args are equality filters handed straight to getItems; on failure the result is null, not an
	 * empty list.
	 */
	public List<Supplier> getSuppliers(MapSqlParameterSource args, Pagination pagination) {
		List<Supplier> ret = null;
		try {
			// Pagination is stored on the base DAO and is used by the getItems call that follows,
			// so it has to be set first.
			masterBaseDAO.setPagination(pagination);
			ret = masterBaseDAO.getItems(Supplier.class, args);
		} catch (DataAccessException | BaseException e) {
			logger.debug(e.getLocalizedMessage());
		}
		return ret;
	}
}
