/*
 * Reads country rows from the master database through an injected master base DAO, with no
 * switching per company. Lookups by id, by paged filter, in full and by code all go through the
 * base DAO. The guarded methods log data access and base exceptions at debug level and return
 * null.
 */
package com.veldeza.master.ws.dao;

import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.master.Loc_country;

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
public class Loc_countryDAO {
	private static final Logger logger = LoggerFactory.getLogger(Loc_countryDAO.class.getName());
	@Autowired
	@Qualifier("sr_master_baseDao")
	private MasterBaseDao masterBaseDAO;
	
	/**
	 * Returns null when either exception type is caught; otherwise it returns what getItem gives
	 * back.
	 */
	public Loc_country getLoc_country(Long id) {
		Loc_country loc_country = null;
		try {
			loc_country = masterBaseDAO.getItem(id, Loc_country.class);
		} catch (DataAccessException e) {
			logger.debug(e.getLocalizedMessage());
		} catch (BaseException e) {
			logger.debug(e.getLocalizedMessage());
		}
		return loc_country;
	}

	/**
	 * Pagination is set on the base DAO before getItems so the list call runs with it. A null
	 * result marks a caught failure.
	 */
	public List<Loc_country> getLoc_countries(MapSqlParameterSource args, Pagination pagination){
		List<Loc_country> loc_countrys = null;
		try {
			masterBaseDAO.setPagination(pagination);
			loc_countrys = masterBaseDAO.getItems(Loc_country.class, args);
		} catch (DataAccessException e) {
			loc_countrys = null;
			logger.debug(e.getLocalizedMessage());
		} catch (BaseException e) {
			loc_countrys = null;
			logger.debug(e.getLocalizedMessage());
		}
		return loc_countrys;						
	}

	/**
	 * Has no try block, so any exception from the base DAO reaches the caller.
	 */
	public List<Loc_country> loadAll() {
		return masterBaseDAO.getQueryItems("select * from sr_master.loc_country", Loc_country.class);			
	}
	
	public Loc_country findByCode(String code ){
		Loc_country loc_country = null;
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("code", code);
			
			// One value is tested with like against the two-letter code, the three-letter code and
			// the name. No wildcards are added here, so a value such as 'DE' matches only whole
			// values unless the caller puts % or _ into it.
			loc_country =  masterBaseDAO.getQueryItem("select * from  sr_master.loc_country where iso_alpha_2 like :code or iso_alpha_3 like :code or name like :code",	Loc_country.class,
					args);
		} catch (DataAccessException e) {
			loc_country = null;
			logger.debug(e.getLocalizedMessage());
		} catch (BaseException e) {
			loc_country = null;
			logger.debug(e.getLocalizedMessage());
		}
		return loc_country;
	}
}
