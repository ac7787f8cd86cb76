/*
 * Immutable optional SQL fragment with its own named parameters, appended to a query as one extra
 * and-term.
 */
package com.veldeza.common.dao;

import com.google.common.base.Strings;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public class WhereCondition {
	private static final WhereCondition _EMPTY = new WhereCondition("", new HashMap<>());
    final private String whereCond;
    final private Map<String, Object> map;
	public WhereCondition(String whereCond, Map<String, Object> map) {
		super();
		this.whereCond = whereCond;
		this.map = Collections.unmodifiableMap(map);
	}
	public static WhereCondition of(String whereCond, String key, Object value) {
		Map<String, Object> map = new HashMap<>();
		map.put(key, value);
		return new WhereCondition(whereCond, map);
	}
	
	/**
	 * A null or empty fragment leaves both sql and params unchanged. Otherwise the fragment is
	 * wrapped in parentheses so its own or-terms cannot bind to the earlier conditions. Example:
	 * "... where a = :a" with "b = :b" becomes "... where a = :a and ( b = :b ) ".
	 */
	public String addAsAnd(String sql, MapSqlParameterSource params) {
		if (Strings.isNullOrEmpty(whereCond)) {
			return sql;
		}
		params.addValues(map);
		return sql + " and ( " + whereCond + " ) ";
	}
	
	public static WhereCondition empty() {
		return _EMPTY; 
	}
	
}
