/*
 * Looks up and maintains rows of sr_master.setting_key through the shared MasterRWBaseDao. Reads
 * run in the class-level read-only transaction on "sr_master_txManager". One lookup builds its
 * WHERE clause from the names of the supplied parameters, others delegate to the base DAO's
 * generic item queries, and the full name list comes from a plain query. Writes check for a
 * read-write transaction before running, and data-access failures are rethrown wrapped in
 * RuntimeException.
 */
package com.veldeza.master.ws.dao;

import com.google.common.base.Preconditions;
import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.dao.TransactionsUtils;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.master.Setting_key;

import java.util.ArrayList;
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
@Transactional( readOnly=true, transactionManager = "sr_master_txManager",  propagation=Propagation.REQUIRED)
public class Setting_keyDAO
{
	
	private static final Logger logger = LoggerFactory.getLogger( Setting_keyDAO.class.getName() );
	
	@Autowired
	protected Sr_moduleDAO sr_moduleDAO;
	
	@Autowired
	@Qualifier("sr_master_baseDao")
	private MasterRWBaseDao masterBaseDAO;


	public Setting_key getSetting_key( final Long id )
	{
		try {
			return masterBaseDAO.getItem( id, Setting_key.class );
		} catch (DataAccessException e) {
			throw new RuntimeException("unable to get setting_key " + id , e);
		} catch (BaseException e) {
			throw new RuntimeException("unable to get setting_key " + id , e);
		}
	}

	public Setting_key getSetting_key( MapSqlParameterSource args )
	{
		try {
			// Each parameter name becomes a column condition, and the conditions are joined with
			// AND. A null value is written as IS NULL, since "= NULL" matches no row in SQL. For
			// {name: "x", module: null} the query ends "WHERE name = :name AND module IS NULL".
			// The names go straight into the SQL text, so they must be real column names.
			final List<String> params = new ArrayList<>();
			for(String key : args.getValues().keySet())
				if( args.getValues().get(key) == null)
				{
					params.add(key+" IS NULL");
				} else 
				{
					params.add(key+" = :"+key);
				}
			
			return masterBaseDAO.getQueryItem("SELECT * FROM sr_master.setting_key WHERE "+String.join(" AND ", params), Setting_key.class, args);
		} catch (DataAccessException e) {
			throw new RuntimeException("unable to get setting_key for " + args.getValues() , e);
		} catch (BaseException e) {
			throw new RuntimeException("unable to get setting_key for " + args.getValues() , e);
		}
	}
	

	public List<Setting_key> getSetting_keys( MapSqlParameterSource args, Pagination pagination )
	{
		return getSetting_keys(args, pagination, null);		
	}
	
	public List<Setting_key> getSetting_keys( MapSqlParameterSource args, Pagination pagination, List<String> filters )
	{
		try {
			// As in the other paged reads, the pagination is set on the shared base DAO and must
			// be set before getItems runs.
			masterBaseDAO.setPagination( pagination );
			return masterBaseDAO.getItems( Setting_key.class, args, filters );
		} catch (DataAccessException e) {
			throw new RuntimeException("unable to get setting_key for " + args.getValues()+ " pagination:"+pagination+ " filters:"+filters, e);
		} catch (BaseException e) {
			throw new RuntimeException("unable to get setting_key for " + args.getValues()+ " pagination:"+pagination+ " filters:"+filters, e);
		}
	}

  /**
   * Return the full list of setting keys
   * @return - List<String>
   */
  public List<String> getAllSetting_keys() {
    try {

      MapSqlParameterSource args = new MapSqlParameterSource();
      // The empty parameter source is needed only by the template signature; only the name column
      // is returned.
      return masterBaseDAO.getNamedJdbcTemplate().queryForStringList("SELECT name FROM sr_master.setting_key", args);

    } catch (DataAccessException e) {
      throw new RuntimeException("unable to get all setting_key", e );
    }
  }
	
	@Transactional( readOnly=false, transactionManager = "sr_master_txManager", propagation=Propagation.REQUIRED)
	public void insertKeyIfNotExists(String key)
	{
		Preconditions.checkState( !TransactionsUtils.isCurrentTransactionReadOnly() );
		
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("name", key );
			// Both parameters hold the same key: :name is the value inserted, and :key is the
			// value checked by the NOT EXISTS subquery. Calling this twice with "x" inserts one
			// row, because on the second call the SELECT yields no row.
			args.addValue("key", key );
			
			masterBaseDAO.getNamedJdbcTemplate().update("INSERT INTO sr_master.setting_key (name) "
					+ "SELECT * FROM (SELECT :name) AS tmp "
					+ "WHERE NOT EXISTS (SELECT name FROM sr_master.setting_key WHERE name = :key)", args);
			
		}catch(DataAccessException e)
		{
			throw new RuntimeException("unable to insert setting key " + key, e);
		}
	}
	
	/**
	 * Deletes every row with this name; if no row matches, the update affects zero rows and no
	 * error is raised.
	 */
	@Deprecated
	@Transactional( readOnly=false, transactionManager = "sr_master_txManager", propagation=Propagation.REQUIRED)
	public void deleteKey(String key)
	{
		Preconditions.checkState( !TransactionsUtils.isCurrentTransactionReadOnly() );
		
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("key", key );			
			
			masterBaseDAO.getNamedJdbcTemplate().update("DELETE FROM sr_master.setting_key WHERE name = :key", args);
		}catch(DataAccessException e)
		{
			throw new RuntimeException("unable to delete setting key " + key, e);
		}
	}

}
