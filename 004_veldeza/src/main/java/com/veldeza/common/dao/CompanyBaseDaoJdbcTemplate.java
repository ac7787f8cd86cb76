/*
 * Gives raw SQL access for company tables by handing JdbcTemplateGeneric the named template passed
 * in. It also adds update and batch update calls that return affected row counts.
 */
package com.veldeza.common.dao;

import com.veldeza.common.model.db.company.CompanyTable;

import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;

public class CompanyBaseDaoJdbcTemplate extends JdbcTemplateGeneric<CompanyTable> {
	private NamedParameterJdbcOperations namedJdbcTemplate;

	public CompanyBaseDaoJdbcTemplate(NamedParameterJdbcOperations namedJdbcTemplate) {
		this.namedJdbcTemplate = namedJdbcTemplate;
	}

	@Override
	protected NamedParameterJdbcOperations getNamedJdbcTemplate() {
		return namedJdbcTemplate;
	}

	public int update(String sql, MapSqlParameterSource paramMap) {
		return getNamedJdbcTemplate().update(sql, paramMap);
	}

	/**
	 * Spring runs the SQL once for each parameter source and returns one count per entry, in array
	 * order.
	 */
	public int[] batchUpdate(String sql, MapSqlParameterSource[] paramMapList) {
		return getNamedJdbcTemplate().batchUpdate(sql, paramMapList);
	}

	@Deprecated
	public JdbcOperations getJdbcOperations() {
		return namedJdbcTemplate.getJdbcOperations();
	}

}
