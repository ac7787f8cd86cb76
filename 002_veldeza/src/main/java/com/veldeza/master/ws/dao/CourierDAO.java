/*
 * Reads courier rows from sr_master through the shared base DAO. Each method catches data-access
 * errors and BaseException, logs them at debug level and returns null, so a null result also
 * covers a failed lookup.
 */
package com.veldeza.master.ws.dao;

import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.master.Courier;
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
@Transactional(readOnly=true, transactionManager="sr_master_txManager", propagation=Propagation.REQUIRED)
public class CourierDAO {

	private static final Logger logger = LoggerFactory.getLogger(CourierDAO.class.getName());
	@Autowired
	@Qualifier("sr_master_baseDao")
	private MasterBaseDao masterBaseDAO;
	@Autowired
	private WebCommonUtils commonUtils;

	public Courier getCourier(Long id) {
		Courier ret = null;
		try {
			ret = masterBaseDAO.getItem(id, Courier.class);
		} catch (DataAccessException e) {
			logger.debug(e.getLocalizedMessage());
		} catch (BaseException e) {
			logger.debug(e.getLocalizedMessage());
		}
    	return ret;
	}	

	/**
	 * Sets the pagination on the shared DAO before the query. args are bound as given, with no
	 * clauses built from them. Users who are not admins do not see couriers whose name contains
	 * "Test " with a trailing space.
	 */
	public List<Courier> getCouriers(MapSqlParameterSource args, Pagination pagination) {
		List<Courier> ret = null;
		try {
			masterBaseDAO.setPagination(pagination);
			String sql = "select * from sr_master.courier";
			if (!commonUtils.isAdmin()) {
				sql += " WHERE NOT name like '%Test %'";
			}
			List<Courier> res = masterBaseDAO.getQueryItems(sql, Courier.class, args);
			ret = res;
		} catch (DataAccessException e) {
			ret = null;
			logger.debug(e.getLocalizedMessage());
		} catch (BaseException e) {
			ret = null;
			logger.debug(e.getLocalizedMessage());
		}
    	return ret;
	}		
	
	public Courier getCourierByCode(String code) {
		Courier courier = null;
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("code", code);
			// Only the log text embeds the code. The query binds it as :code.
			logger.debug("Query: select * from sr_master.courier where code = '" + code + "'");
			courier = masterBaseDAO.getQueryItem("select * from sr_master.courier where code = :code",  Courier.class, args);
			logger.debug("courier: " + courier);
		} catch ( DataAccessException | BaseException e) {
			logger.debug(e.getLocalizedMessage());
		}
		return courier;
	}
}
