/*
 * Reads and writes rows of sr_master.setting through the shared MasterRWBaseDao, in transactions
 * on "sr_master_txManager". Reads run in the class-level read-only transaction. The write methods
 * are marked read-write, but with REQUIRED propagation they join any outer transaction, so each
 * first asserts that the current transaction is not read-only. That makes a write called from an
 * outer read-only transaction fail at once with IllegalStateException. Settings are addressed by
 * id or by the pair object_key and object_type, and data-access failures come back wrapped in an
 * unchecked RuntimeException that carries the lookup arguments.
 */
package com.veldeza.master.ws.dao;

import com.google.common.base.Preconditions;
import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.dao.TransactionsUtils;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.master.Setting;

import java.util.List;
import java.util.Map;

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
public class SettingDAO
{
	
	private static final Logger logger = LoggerFactory.getLogger( SettingDAO.class.getName() );
	
	@Autowired
	@Qualifier("sr_master_baseDao")
	protected MasterRWBaseDao masterBaseDAO;
	
	@Transactional( readOnly=false, transactionManager = "sr_master_txManager",  propagation=Propagation.REQUIRED)
	public Setting updateTrxRequired( final Long id, final Setting setting )
	{
		Preconditions.checkState( !TransactionsUtils.isCurrentTransactionReadOnly() );
		try {
			return masterBaseDAO.updateItem( id, setting, Setting.class );
		} catch (DataAccessException e) {
			throw new RuntimeException("unable to update setting " + id, e);
		} catch (BaseException e) {
			throw new RuntimeException("unable to update setting " + id, e);
		}
	}
	
	@Transactional( readOnly=false, transactionManager = "sr_master_txManager",  propagation=Propagation.REQUIRED)
	public Setting insertTrxRequired( final Setting setting )
	{
		Preconditions.checkState( !TransactionsUtils.isCurrentTransactionReadOnly() );
		try {
			// Only BaseException is wrapped here; a DataAccessException is already unchecked and
			// propagates as it is.
			return masterBaseDAO.insertItem( setting, Setting.class );
		} catch (BaseException e) {
			throw new RuntimeException("unable to insert setting", e);
		}
	}
	
	public Setting getSetting( final Long id )
	{
		try {
			return masterBaseDAO.getItem(id, Setting.class);
		} catch (DataAccessException e) {
			throw new RuntimeException("unable to get setting " + id , e);
		} catch (BaseException e) {
			throw new RuntimeException("unable to get setting " + id , e);
		}
	}
	
	public Setting getSetting( final String objectKey, final String objectType ) 
	{
		try {			
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("object_key", objectKey );
			args.addValue("object_type", objectType );
		
			// Both values are bound as named parameters, so the key and type pair selects the
			// setting.
			return masterBaseDAO.getQueryItem("select * from sr_master.setting where object_key = :object_key and object_type = :object_type", Setting.class, args);
		} catch (DataAccessException | BaseException e) {
			throw new RuntimeException("error during getSetting ["+objectKey+"]["+objectType+"]", e );
		}
	}

	public List<Setting> getSettingByObjectType( final String objectType )
	{
		List<Setting> setting = null;
		try {
			
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("object_type", objectType );
		
			setting = masterBaseDAO.getQueryItems("select * from sr_master.setting where object_type = :object_type", Setting.class, args );		
			
		} catch ( DataAccessException e ) {
			throw new RuntimeException("error during getSettingByObjectType ["+objectType+"]", e );
		} catch (BaseException e) {
			throw new RuntimeException("error during getSettingByObjectType ["+objectType+"]", e );
		}
		return setting;
	}	
	
	@Transactional( readOnly=false, transactionManager = "sr_master_txManager",  propagation=Propagation.REQUIRED)
	public void deleteNotIn( final String objectType, final List<String> exclusions ) {
		Preconditions.checkState( !TransactionsUtils.isCurrentTransactionReadOnly() );
		try {
			
			MapSqlParameterSource args = new MapSqlParameterSource();
			
			args.addValue("object_type", objectType);
			
			// With a null exclusions list the statement never runs and nothing is deleted.
			if( exclusions != null ) {
				// An empty list would give an empty IN clause, so one empty-string entry is added;
				// this changes the caller's list, which must therefore be modifiable. With type
				// "t" and exclusions ["a","b"], every "t" row except keys "a" and "b" is deleted.
				if(exclusions.size() == 0) exclusions.add("");
				// the list is expanded by the named parameter template into bound values
				args.addValue("exclusions", exclusions);
				
				masterBaseDAO.getNamedJdbcTemplate().update("delete from sr_master.setting where object_type = :object_type and object_key not in(:exclusions)", args );
			}
			
		} catch ( DataAccessException e ) {
			throw new RuntimeException("error during deleteNotIn ["+objectType+"]["+exclusions+"]", e );
		}
	}
	
	public String getSettingValue( final String objectKey, final String objectType )
	{
		String setting = "";
		try {	
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("object_key", objectKey );
			args.addValue("object_type", objectType );
		
			// queryForMap expects exactly one row; zero or several rows raise a
			// DataAccessException, which is wrapped below, so a missing key throws rather than
			// returning the initial empty string.
			Map<String, Object> _setting =  masterBaseDAO.getNamedJdbcTemplate().queryForMap("select setting from sr_master.setting where object_key = :object_key and object_type = :object_type", args);
			
			// The cast assumes the setting column is read back as a String.
			setting = (String) _setting.get("setting");		
			
		} catch ( DataAccessException e ) {
			throw new RuntimeException("error during getSettingValue ["+objectKey+"]["+objectType+"]", e );
		}
		
		return setting;
	}

	public List<Setting> getSettings( MapSqlParameterSource args, Pagination pagination )
	{
		List<Setting> settings = null;
		try {
			
			// Pagination is stored on the shared base DAO rather than passed to getItems, so it
			// must be set before the query runs.
			masterBaseDAO.setPagination( pagination );
			settings = masterBaseDAO.getItems( Setting.class, args );
			
		} catch ( DataAccessException e ) {
			throw new RuntimeException("error during getSettings ["+ args.getValues()+"]["+pagination+"]", e );
		} catch (BaseException e) {
			throw new RuntimeException("error during getSettings ["+ args.getValues()+"]["+pagination+"]", e );
		}
		
		return settings;
		
	}
		
}
