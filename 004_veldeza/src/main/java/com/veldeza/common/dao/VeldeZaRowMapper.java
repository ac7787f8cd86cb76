/*
 * Maps result rows to beans like Spring's BeanPropertyRowMapper, but handles JSON text columns for
 * properties whose getter returns a Jackson node, and calls onPostLoad on each mapped EntityBase.
 * The conversion chosen depends on both the getter's return type and the setter's parameter type.
 * A String setter gets the raw text, an ObjectNode or ArrayNode setter gets a parsed node, and
 * other JsonNode setters fall through to later checks.
 */
package com.veldeza.common.dao;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.EntityBase;

import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.support.JdbcUtils;

public class VeldeZaRowMapper<T> extends BeanPropertyRowMapper<T> {
	public VeldeZaRowMapper(Class<T> typeKey) {
		super(typeKey);
	}

	/**
	 * Created on first use and reused for every later row mapped by this instance.
	 */
	private ObjectMapper om;

	private ObjectMapper getObjectMapper() {
		if (om == null) {
			om = new ObjectMapper();
		}
		return om;
	}
	private static final Double DOUBLE_ZERO = Double.valueOf(0D);

	@Override
	protected Object getColumnValue(ResultSet rs, int index, PropertyDescriptor pd) throws SQLException {
		// This is to convert string json (from mysql) to JsonNode entity
		if (JsonNode.class.isAssignableFrom(pd.getReadMethod().getReturnType())) {
			// it is declared as string
			if (String.class.isAssignableFrom(pd.getWriteMethod().getParameters()[0].getType())) {
				return JdbcUtils.getResultSetValue(rs, index, String.class);

			}
			// Example: a column holding {"a":1} yields a node with field a. A NULL column yields
			// an empty object rather than null, and text that is not valid JSON fails the whole
			// row with a RuntimeException.
			if (ObjectNode.class.isAssignableFrom(pd.getWriteMethod().getParameters()[0].getType())) {
				String s = (String) JdbcUtils.getResultSetValue(rs, index, String.class);
				if (s == null) {
					return getObjectMapper().createObjectNode();
				}
				try {
					return getObjectMapper().readValue(s, ObjectNode.class);
				} catch (IOException ioe) {
					throw new RuntimeException("unable to set property " + pd.getDisplayName() + " as ObjectNode", ioe);
				}
			} else if (ArrayNode.class.isAssignableFrom(pd.getWriteMethod().getParameters()[0].getType())) {
				String s = (String) JdbcUtils.getResultSetValue(rs, index, String.class);
				// NULL becomes an empty array, so the bean never receives a null ArrayNode from
				// this path.
				if (s == null) {
					return getObjectMapper().createArrayNode();
				}
				try {
					return getObjectMapper().readValue(s, ArrayNode.class);
				} catch (IOException ioe) {
					throw new RuntimeException("unable to set property " + pd.getDisplayName() + " as ArrayNode", ioe);
				}

			}
		}
		// for an ObjectNode getter the raw json string (from mysql) is returned
		if (ObjectNode.class.isAssignableFrom(pd.getReadMethod().getReturnType())) {
			return JdbcUtils.getResultSetValue(rs, index, String.class);
		}
		// All other properties use the standard conversion, which may return null for a NULL
		// column.
		Object res = super.getColumnValue(rs, index, pd);
		if ((res == null)) {
			return res;
		}
		// Double.equals tells -0.0 apart from 0.0, so only positive zero is swapped for the shared
		// constant.
		if (DOUBLE_ZERO.equals(res)) {
			return DOUBLE_ZERO;
		}
		return res;

	}

	@Override
	public T mapRow(ResultSet rs, int rowNumber) throws SQLException {
		T res = super.mapRow(rs, rowNumber);
		// onPostLoad runs after every property has been set, so it can work from the loaded
		// values.
		needPostLoadElaboration(res);
		return res;
	}

	private void needPostLoadElaboration(T entity) {
		if (entity instanceof EntityBase) {
			((EntityBase) entity).onPostLoad();
		}
	}
}
