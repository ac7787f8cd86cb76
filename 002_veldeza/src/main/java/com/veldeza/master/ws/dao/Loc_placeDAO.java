/*
 * Reads place rows from the master database through an injected master base DAO, as one row by id
 * or as a filtered, paged list. Failures of either kind are logged at debug level and turned into
 * a null result.
 */
package com.veldeza.master.ws.dao;

import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.master.Loc_place;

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
public class Loc_placeDAO {
	private static final Logger logger = LoggerFactory.getLogger(Loc_placeDAO.class.getName());
	@Autowired
	@Qualifier("sr_master_baseDao")
	private MasterBaseDao masterBaseDAO;
	
	/**
	 * Gives back what getItem returns, or null if a data access or base exception is caught.
	 */
	public Loc_place getLoc_place(Long id) {
		Loc_place loc_place = null;
		try {
			loc_place = masterBaseDAO.getItem(id, Loc_place.class);
		} catch (DataAccessException e) {
			logger.debug(e.getLocalizedMessage());
		} catch (BaseException e) {
			logger.debug(e.getLocalizedMessage());
		}
		return loc_place;
	}

	public List<Loc_place> getLoc_places(MapSqlParameterSource args, Pagination pagination){
		List<Loc_place> loc_places = null;
		try {
			// Set before getItems so the list query runs with this pagination; a null list
			// afterwards means one of the caught failures.
			masterBaseDAO.setPagination(pagination);
			loc_places = masterBaseDAO.getItems(Loc_place.class, args);
		} catch (DataAccessException e) {
			loc_places = null;
			logger.debug(e.getLocalizedMessage());
		} catch (BaseException e) {
			loc_places = null;
			logger.debug(e.getLocalizedMessage());
		}
		return loc_places;						
	}	
}
