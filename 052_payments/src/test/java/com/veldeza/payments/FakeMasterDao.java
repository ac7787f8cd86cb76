/*
 * Stands in for sr_master in the payment tests by overriding the DAO's reads and writes with
 * in-memory collections. getItem serves rows stored by put, keyed by class and id. getQueryItem
 * with a Setting type returns a fixed global setting carrying a 22% VAT default, and getQueryItems
 * with Payment returns the payments list. insertItem and updateItemWithNulls only record their
 * argument. Statements that reach the JDBC layer go to a proxy that records each SQL string and
 * returns 1.
 */
package com.veldeza.payments;

import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.model.db.master.MasterTable;
import com.veldeza.common.model.db.master.Payment;
import com.veldeza.common.model.db.master.Setting;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;

/**
 * In-memory sr_master for the tests: rows by class and id, the global setting (vat 22%) and the
 * payments of the service; the statements, inserts and updates it receives are recorded.
 */
public class FakeMasterDao extends MasterRWBaseDao {

	/**
	 * Keyed by the row's runtime class, so a lookup by a superclass type finds nothing.
	 */
	public final Map<Class<?>, Map<Long, Object>> rows = new HashMap<>();
	public final List<Payment> payments = new ArrayList<>();
	public final List<Object> inserted = new ArrayList<>();
	public final List<Object> updated = new ArrayList<>();
	/**
	 * The same list the JDBC proxy writes into.
	 */
	public final List<String> statements;

	public FakeMasterDao() {
		this(new ArrayList<>());
	}

	/**
	 * The list is created before super() so the proxy lambda can capture it; a field cannot be
	 * assigned before the superclass constructor runs.
	 */
	private FakeMasterDao(List<String> statements) {
		super((NamedParameterJdbcOperations) Proxy.newProxyInstance(FakeMasterDao.class.getClassLoader(),
				new Class<?>[] { NamedParameterJdbcOperations.class }, (proxy, method, args) -> {
					// Takes the call's first argument as the SQL string.
					statements.add((String) args[0]);
					return 1;
				}));
		this.statements = statements;
	}

	/**
	 * Returns this so puts can be chained; a second put with the same class and id replaces the
	 * first.
	 */
	public FakeMasterDao put(Long id, MasterTable row) {
		rows.computeIfAbsent(row.getClass(), k -> new HashMap<>()).put(id, row);
		return this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends MasterTable> T getItem(Long id, Class<T> typeKey) {
		// An unknown class or id gives null.
		return (T) rows.getOrDefault(typeKey, Map.of()).get(id);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends MasterTable> T getQueryItem(String query, Class<T> typeKey, MapSqlParameterSource args) {
		if (typeKey == Setting.class) {
			Setting globals = new Setting();
			// A new Setting on every call, whatever the query or parameters; its only default is
			// the 22% VAT the plan tests use.
			globals.setSetting("{\"veldeza-defaults\":[{\"key\":\"veldeza-defaults-payments-vatperc\",\"value\":22}]}");
			return (T) globals;
		}
		return null;
	}

	@Override
	public <T extends MasterTable> T getQueryItem(String query, Class<T> typeKey) {
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends MasterTable> List<T> getQueryItems(String query, Class<T> typeKey, MapSqlParameterSource args) {
		// Returns the live list, so payments added by a test are what the code under test sees.
		return typeKey == Payment.class ? (List<T>) payments : List.of();
	}

	@Override
	public <T extends MasterTable> T insertItem(T o, Class<T> typeKey) {
		// The row is returned as given; no id is assigned.
		inserted.add(o);
		return o;
	}

	@Override
	public <T extends MasterTable> T updateItemWithNulls(Long id, T o, Class<T> typeKey) {
		// The id argument is ignored; only the row is recorded.
		updated.add(o);
		return o;
	}
}
