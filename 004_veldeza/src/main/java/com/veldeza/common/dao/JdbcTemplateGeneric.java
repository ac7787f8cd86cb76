/*
 * Wraps the NamedParameterJdbcOperations a subclass supplies and exposes Spring's query calls:
 * entity overloads bound to subtypes of G, and scalar helpers with a fixed result class. Each
 * method forwards straight to the template, so Spring's DataAccessException types reach callers
 * unchanged. Single-value helpers use queryForObject, which in Spring throws
 * EmptyResultDataAccessException on zero rows and IncorrectResultSizeDataAccessException on more
 * than one. The list helpers that take a class map exactly one column per row.
 */
package com.veldeza.common.dao;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.core.DataClassRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

public abstract class JdbcTemplateGeneric<G> {

	protected abstract NamedParameterJdbcOperations getNamedJdbcTemplate();

	/**
	 * For a MapSqlParameterSource argument, Java picks this overload over the SqlParameterSource
	 * form below; both make the same call.
	 */
	public <T extends G> List<T> queryForList(String query, MapSqlParameterSource params, Class<T> class1) {
		return getNamedJdbcTemplate().queryForList(query, params, class1);
	}

	/**
	 * The mapper builds T from the row, and Spring requires the query to return exactly one row.
	 */
	public <T extends G> T queryForObject(String sql, SqlParameterSource paramSource, RowMapper<T> rowMapper)
			throws DataAccessException {
		return getNamedJdbcTemplate().queryForObject(sql, paramSource, rowMapper);
	}

	public <T extends G> T queryForObject(String sql, Map<String, ?> paramMap, RowMapper<T> rowMapper)
			throws DataAccessException {
		return getNamedJdbcTemplate().queryForObject(sql, paramMap, rowMapper);
	}

	public <T extends G> T queryForObject(String sql, SqlParameterSource paramSource, Class<T> requiredType)
			throws DataAccessException {
		return getNamedJdbcTemplate().queryForObject(sql, paramSource, requiredType);
	}

	public <T extends G> T queryForObject(String sql, Map<String, ?> paramMap, Class<T> requiredType)
			throws DataAccessException {
		return getNamedJdbcTemplate().queryForObject(sql, paramMap, requiredType);
	}

	public <T extends G> List<T> queryForList(String sql, SqlParameterSource paramSource, Class<T> elementType)
			throws DataAccessException {
		return getNamedJdbcTemplate().queryForList(sql, paramSource, elementType);
	}

	public <T extends G> List<T> queryForList(String sql, Map<String, ?> paramMap, Class<T> elementType)
			throws DataAccessException {
		return getNamedJdbcTemplate().queryForList(sql, paramMap, elementType);
	}

	public List<Map<String, Object>> queryForList(String sql, SqlParameterSource paramSource)
			throws DataAccessException {
		return getNamedJdbcTemplate().queryForList(sql, paramSource);
	}

	/**
	 * Passes an empty MapSqlParameterSource, so the SQL must hold no named parameters; "SELECT id
	 * FROM t" works, while SQL containing ":id" fails when Spring finds no value for it.
	 */
	public List<Map<String, Object>> queryForList(String sql) {
		SqlParameterSource paramSource = new MapSqlParameterSource();
		return getNamedJdbcTemplate().queryForList(sql, paramSource);
	}

	public List<Map<String, Object>> queryForList(String sql, Map<String, ?> paramMap) throws DataAccessException {
		return getNamedJdbcTemplate().queryForList(sql, paramMap);
	}

	/**
	 * Returns null when the single row holds SQL NULL; zero rows throws instead.
	 */
	public Integer queryForInteger(String sql, MapSqlParameterSource paramSource) {
		return getNamedJdbcTemplate().queryForObject(sql, paramSource, Integer.class);
	}

	public Long queryForLong(String sql, MapSqlParameterSource paramSource) {
		return getNamedJdbcTemplate().queryForObject(sql, paramSource, Long.class);
	}

	public Long queryForLong(String sql, Map<String, ?> map) {
		return getNamedJdbcTemplate().queryForObject(sql, map, Long.class);
	}

	public Date queryForDate(String sql, MapSqlParameterSource paramSource) {
		return getNamedJdbcTemplate().queryForObject(sql, paramSource, Date.class);
	}

	public BigDecimal queryForBigDecimal(String sql, MapSqlParameterSource paramSource) {
		return getNamedJdbcTemplate().queryForObject(sql, paramSource, BigDecimal.class);
	}

	public List<Long> queryForLongList(String sql, MapSqlParameterSource paramSource) {
		return getNamedJdbcTemplate().queryForList(sql, paramSource, Long.class);
	}

	public String queryForString(String sql, MapSqlParameterSource paramSource) {
		return getNamedJdbcTemplate().queryForObject(sql, paramSource, String.class);
	}

	public List<String> queryForStringList(String sql, MapSqlParameterSource paramSource) {
		return getNamedJdbcTemplate().queryForList(sql, paramSource, String.class);
	}

	public List<String> queryForStringList(String sql) {
		SqlParameterSource paramSource = new MapSqlParameterSource();
		return getNamedJdbcTemplate().queryForList(sql, paramSource, String.class);
	}

	/**
	 * Spring's queryForMap needs exactly one row and keys the map by column label in a
	 * case-insensitive map.
	 */
	public Map<String, Object> queryForMap(String sql, MapSqlParameterSource paramMap) {
		return getNamedJdbcTemplate().queryForMap(sql, paramMap);
	}

	/**
	 * Java picks this overload by the mapper's declared type; with no rows the result is an empty
	 * list.
	 */
	public <T extends G> List<T> query(String query, MapSqlParameterSource args,
            VeldeZaRowMapper<T> veldeZaRowMapper) {
		return getNamedJdbcTemplate().query(query, args, veldeZaRowMapper);
	}

	public <T extends G > List<T> query(String query, MapSqlParameterSource args,
            DataClassRowMapper<T> dataClassRowMapper) {
		return getNamedJdbcTemplate().query(query, args, dataClassRowMapper);
	}

	public List<Map<String, Object>> query(String query, MapSqlParameterSource args,
            RowMapper<Map<String, Object>> rowMapper) {
		return getNamedJdbcTemplate().query(query, args, rowMapper);
	}

	/**
	 * Works with JdbcHelper's forward-only creator. The cast requires the operations behind the
	 * named template to be a JdbcTemplate. The method returns nothing, so rows reach the caller
	 * only through what the given mapper does in mapRow.
	 */
	public void query(PreparedStatementCreator psc, ColumnMapRowMapper cmrm) {
		((JdbcTemplate)getNamedJdbcTemplate().getJdbcOperations()).query(psc, cmrm);
	}

	/**
	 * The extractor gets the whole ResultSet once, and whatever it returns, null included, is
	 * returned to the caller.
	 */
	public <T> T query(String query, MapSqlParameterSource args,
            ResultSetExtractor<T> mapExtractor) {
		return getNamedJdbcTemplate().query(query, args, mapExtractor);
	}
	
	
}
