/*
 * Binds the generic JDBC helper to MasterTable entities, so the inherited query logic reaches the
 * database only through the NamedParameterJdbcOperations given to the constructor and returned by
 * the override.
 */
package com.veldeza.common.dao;

import com.veldeza.common.model.db.master.MasterTable;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;

public class MasterBaseDaoJdbcTemplate extends JdbcTemplateGeneric<MasterTable> {
	private NamedParameterJdbcOperations namedJdbcTemplate;

	public MasterBaseDaoJdbcTemplate(NamedParameterJdbcOperations namedJdbcTemplate) {
		this.namedJdbcTemplate = namedJdbcTemplate;
	}
	
	
	@Override
	protected NamedParameterJdbcOperations getNamedJdbcTemplate() {
		return namedJdbcTemplate;
	}
}
