/*
 * Reads currency rates from the master database with SQL built here and run through the master
 * base DAO. One method lists the rates whose validity window contains the current time, optionally
 * limited to chosen columns. The other fetches the rate for a pair of currency codes. Data access
 * and base exceptions are logged and end in a null result.
 */
package com.veldeza.master.ws.dao;

import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.master.Loc_rate;

import java.util.Date;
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
public class Loc_rateDAO {
	
	private static final Logger logger = LoggerFactory.getLogger(Loc_rateDAO.class.getName());	
	
	@Autowired
	@Qualifier("sr_master_baseDao")
	private MasterBaseDao masterBaseDAO;
	
	/**
	 * Each projection must be a plain identifier and gets the loc_rate table prefix, so ['code',
	 * 'rate'] yields SELECT sr_master.loc_rate.code, sr_master.loc_rate.rate. A null or empty list
	 * selects every column. An invalid name throws IllegalArgumentException, which neither catch
	 * block handles, so it reaches the caller.
	 */
	public  List<Loc_rate> getLoc_rates(Pagination pagination, List<String> projections){
		try{
			masterBaseDAO.setPagination(pagination);
			MapSqlParameterSource args = new MapSqlParameterSource();			
			// The current time is bound once and used for both bounds, which keeps only rows with
			// valid_from at or before it and valid_until at or after it.
			args.addValue("now", new Date());

			String query = "SELECT " ;
			if(projections == null || projections.isEmpty()){
				query+= " sr_master.loc_rate.*";
			} else{
				String separator = "";
				for(String projection: projections){
					if(projection == null || !projection.matches("[A-Za-z_][A-Za-z0-9_]*")){
						throw new IllegalArgumentException("Invalid projection");
					}
					query+= separator + "sr_master.loc_rate."+projection;
					separator = ", ";
				}
			}			
			query += " FROM sr_master.loc_rate";
			query += " WHERE sr_master.loc_rate.valid_from <= :now";
			query += " AND sr_master.loc_rate.valid_until >= :now";
			
			logger.debug("Loc_rate get List QUERY: {} [{}]", query, args.getValues());
			return masterBaseDAO.getQueryItems(query, Loc_rate.class, args);
		} catch (DataAccessException e) {			
			logger.error("Unable to get Currency Rates", e);
		} catch (BaseException e) {
			logger.warn("Unable to get Currency Rates", e.getOriginalMessage());
		}
		return null;
	}
	
	/**
	 * Matches currency_in to from and currency_out to to, so get("EUR", "USD") and get("USD",
	 * "EUR") look for different rows; one row is returned through getQueryItem.
	 */
	public  Loc_rate get(String from, String to){		
		try{
			// create arguments array
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("from", from);
			args.addValue("to", to);			

			String query = "SELECT sr_master.loc_rate.*";
			query += " FROM sr_master.loc_rate";
			query += " WHERE sr_master.loc_rate.currency_in = :from";
			query += " AND sr_master.loc_rate.currency_out = :to";
			
			logger.debug("Loc_rate get QUERY: {} [{}]", query, args.getValues());
			return  masterBaseDAO.getQueryItem(query, Loc_rate.class, args);

		} catch (DataAccessException e) {			
			// The exception goes last in the array so the logger treats it as the throwable and
			// not as a value for a third placeholder.
			logger.warn("Unable to get Currency Rate for {} -> {}", new Object[] {from, to, e});
		} catch (BaseException e) {
			logger.warn("Unable to get Currency Rate for {} -> {}", new Object[] {from, to, e});
		}
		return null;
	}
	
}
