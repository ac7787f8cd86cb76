/*
 * Reads and updates rows of the sr_master.server table through the injected base DAO, building a
 * named-parameter map for each query. Lookups run in the class-level read-only transaction on
 * sr_master_txManager, and the two command updates declare writable transactions of their own. The
 * status-and-role lookups return null without querying when the role list is empty. Their failures
 * are rethrown with the status, hostname or roles in the message.
 */
package com.veldeza.master.dao;

import com.google.common.base.Preconditions;
import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.db.master.Server;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly=true, transactionManager="sr_master_txManager")
public class ServerDaoImpl implements ServerDao {
	private static final Logger logger = LoggerFactory.getLogger(ServerDaoImpl.class);

	@Autowired
	@Qualifier("sr_master_baseDao")
	protected MasterRWBaseDao dbDao;
	
	/* (non-Javadoc)
	 * @see com.veldeza.master.dao.ServerDao
	 */
	@Override
	public Server getById(Long id) {
		MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue("id", id);
		Server server = dbDao.getQueryItem("select * from sr_master.server where id=:id", Server.class, params);
		return server;
	}
	
	/* (non-Javadoc)
	 * @see com.veldeza.master.dao.ServerDao
	 */
	@Override
	public String getStatusById(Long id) {
		MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue("id", id);
		String status = dbDao.getQueryStringItem("select status from sr_master.server where id=:id", params);
		return status;
	}

	/* (non-Javadoc)
	 * @see com.veldeza.master.dao.ServerDao
	 */
	@Override
	public Server getByStatusAndHostname(String status, String hostname, List<String> roles) {
		// A null roles list fails here with NullPointerException, while an empty one returns null
		// before any query runs.
		if(roles.isEmpty()) {
			return null;
		}
		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("status", status);
		args.addValue("hostname", hostname);
		// The whole roles list is bound as one parameter and used in the IN clause.
		args.addValue("roles", roles);
		try{
			String query = 	" select * " + 
							" from sr_master.server " + 
							" where status = :status " + 
							"   and hostname = :hostname " +
							"   and role in (:roles)";
			Server server = dbDao.getQueryItem(query,  Server.class, args);
			return server;
		} catch (BaseException e) {
			//search for known reason a failed exception
			if(e.getCause() instanceof IncorrectResultSizeDataAccessException) {
				IncorrectResultSizeDataAccessException ir = (IncorrectResultSizeDataAccessException)e.getCause();
				if(ir.getActualSize()>1) {
					throw new RuntimeException("Found more the one server match for hostname="+hostname);
				}
			}
			throw e;
		} catch (RuntimeException re) {
			// Exceptions thrown from the BaseException handler above do not reach this clause,
			// because sibling catch clauses do not cover each other; only other runtime failures
			// get this wrapper.
			throw new RuntimeException("unable to load server for status "+status+" and hostname "+hostname, re);
		}
	}

	/* (non-Javadoc)
	 * @see com.veldeza.master.dao.ServerDao
	 */
	@Override
	public List<Server> getByStatusAndRoles(String status, List<String> roles){
		// Same rule as the hostname lookup: null for an empty list, NullPointerException for a
		// null one.
		if(roles.isEmpty()) {
			return null;
		}
		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("status", status);
		args.addValue("roles", roles);
		try{
			String query =  "select *\n" + 
							"from sr_master.server\n" + 
							"where status = :status\n" + 
							"  and role in (:roles)\n";
			return dbDao.getQueryItems(query,  Server.class, args);
		} catch (RuntimeException re) {
			// The roles are joined with ", ", so roles [a, b] appear in the message as (a, b).
			throw new RuntimeException(
				String.format(
					"Unable to find servers for status %s and roles (%s)",  
					status, 
					StringUtils.join(roles, ", ")
				), 
				re
			);
		}
	}
	
	/**
	 * @see com.veldeza.master.dao.ServerDao
	 */
	@Override
	public String getQmCommand(Server server) {
		// Guava throws NullPointerException for a null server or id before any query is built.
		Preconditions.checkNotNull(server);
		Preconditions.checkNotNull(server.getId());
		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("id", server.getId());
		// Reads only the qm_command column, going to the named JDBC template rather than the base
		// DAO helpers.
		String command = dbDao.getNamedJdbcTemplate().queryForString("select qm_command from sr_master.server where id = :id", args);
		return command;
	}
	
	/**
	 * @see com.veldeza.master.dao.ServerDao
	 */
	@Override
	public String getRsCommand(Server server) {
		Preconditions.checkNotNull(server);
		Preconditions.checkNotNull(server.getId());
		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("id", server.getId());
		String command = dbDao.getNamedJdbcTemplate().queryForString("select rs_command from sr_master.server where id = :id", args);
		return command;
	}
	
	/**
	 * @see com.veldeza.master.dao.ServerDao
	 */
	@Override
	 @Transactional(readOnly=false, transactionManager="sr_master_txManager")
	 public void updateQmCommand(Server server, String qmCommand) {
		Preconditions.checkNotNull(server);
		Preconditions.checkNotNull(server.getId());
		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("id", server.getId());
		args.addValue("qm_command", qmCommand);
		// A count of zero affected rows is only logged as a warning; the method still returns
		// normally.
		int res = dbDao.retryUpdateQuery("update sr_master.server set qm_command=:qm_command where id=:id", args);
		if(res==0) {
			logger.warn("Unable to update server {} qm_command to {}", server.getId(), qmCommand);
		}
	}

	/**
	 * @see com.veldeza.master.dao.ServerDao
	 */
	@Override
	@Transactional(readOnly=false, transactionManager="sr_master_txManager")
	public void updateRsCommand(Server server, String rsCommand) {
		Preconditions.checkNotNull(server);
		Preconditions.checkNotNull(server.getId());
		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("id", server.getId());
		args.addValue("rs_command", rsCommand);
		int res = dbDao.retryUpdateQuery("update sr_master.server set rs_command=:rs_command where id=:id", args);
		if(res==0) {
			logger.warn("Unable to update server {} rs_command to {}", server.getId(), rsCommand);
		}
	}
	
	/**
	 * @see com.veldeza.master.dao.ServerDao
	 */
	@Override
	public int countActiveServerByRole(String... roles) {
		// Counts rows that have status 'active' and online = 1 for any of the given roles; the
		// varargs array becomes a list for the IN clause.
		return dbDao.getQueryIntegerItem(
			"select count(1) from sr_master.server where status = 'active' and online = 1 and role in (:roles)",
			new MapSqlParameterSource("roles", Arrays.asList(roles))
		);
	}
}
