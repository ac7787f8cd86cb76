/*
 * Builds a PreparedStatementCreator for read-only, forward-only queries with named parameters,
 * with a fetch size chosen by driver so rows can be streamed. The SQL is parsed inside the lambda,
 * so each statement created from it parses the SQL again.
 */
package com.veldeza.common.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.List;

import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.core.StatementCreatorUtils;
import org.springframework.jdbc.core.namedparam.NamedParameterUtils;
import org.springframework.jdbc.core.namedparam.ParsedSql;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

public class JdbcHelper {

	public static PreparedStatementCreator buildForwardOnlyPreparedStatementCreator(String sql, SqlParameterSource paramSource){
		
		PreparedStatementCreator psc = c -> {
			ParsedSql parsedSql = NamedParameterUtils.parseSqlStatement(sql);
			String sqlToUse = NamedParameterUtils.substituteNamedParameters(parsedSql, paramSource);
			Object[] params = NamedParameterUtils.buildValueArray(parsedSql, paramSource, null);
			List<SqlParameter> declaredParameters = NamedParameterUtils.buildSqlParameterList(parsedSql, paramSource);
			PreparedStatement extrapackStreamingQuery = c.prepareStatement(sqlToUse, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			// Tests the class name of the object that unwrap(Connection.class) returns for the
			// metadata's connection; any name without "mariadb", MySQL included, takes the
			// Integer.MIN_VALUE branch.
			String connectionClassName = extrapackStreamingQuery.getConnection().getMetaData().getConnection().unwrap(Connection.class).getClass().getName();
			// MariaDB streams with a positive fetch size; the MySQL driver needs Integer.MIN_VALUE to stream rows
			if(connectionClassName.contains("mariadb")) {
				extrapackStreamingQuery.setFetchSize(1000);;
			}else {
				extrapackStreamingQuery.setFetchSize(Integer.MIN_VALUE);
			}
			// sqlColIndx counts JDBC placeholders while i counts named parameters, because
			// substituteNamedParameters expands a collection into one placeholder per element. For
			// params [7, [1,2,3]], 7 binds at index 1, and 1, 2 and 3 bind at indexes 2 to 4, all
			// three with the second declared parameter.
			int sqlColIndx = 1;
			int i = 0;
			for (Object param : params) {
				SqlParameter declaredParameter = declaredParameters.get(i++);
				if (param instanceof Collection) {
					for (Object argValue : (Collection<?>) param) {
						StatementCreatorUtils.setParameterValue(extrapackStreamingQuery, sqlColIndx++, declaredParameter, argValue);
					}
				} else {
					StatementCreatorUtils.setParameterValue(extrapackStreamingQuery, sqlColIndx++, declaredParameter, param);
				}
			}
			return extrapackStreamingQuery;
		};
		return psc;
	}
}
