/*
 * Adds write calls to the master-table JDBC helper by passing SQL and named parameters straight to
 * the inherited named-parameter template.
 */
package com.veldeza.common.dao;

import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;

/**
 * Master-table JDBC helper that also allows raw update and batchUpdate, for the read-write master DAO.
 */
public class MasterBaseDaoRWJdbcTemplate extends MasterBaseDaoJdbcTemplate {

	public MasterBaseDaoRWJdbcTemplate(NamedParameterJdbcOperations namedJdbcTemplate) {
		super(namedJdbcTemplate);
	}

	/**
	 * Returns the number of affected rows that the template reports.
	 */
	public int update(String sql, MapSqlParameterSource paramMap) {
		return getNamedJdbcTemplate().update(sql, paramMap);
	}

	/**
	 * Runs the statement once for each parameter source and returns one count per entry, in the
	 * same order.
	 */
	public int[] batchUpdate(String sql, MapSqlParameterSource[] paramMapList) {
		return getNamedJdbcTemplate().batchUpdate(sql, paramMapList);
	}

	@Deprecated
	public JdbcOperations getJdbcOperations() {
		return getNamedJdbcTemplate().getJdbcOperations();
	}
}
