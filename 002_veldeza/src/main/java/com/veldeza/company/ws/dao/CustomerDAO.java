/*
 * Serves customer rows of the company database: paged listing with optional free-text search,
 * single-row update, delete and insert, and a bulk export. The CRUD methods log failures and
 * return null or false instead of throwing, so callers must check results. Export runs in one
 * transaction so a session locale, a temporary loc_country table copied from the master database
 * and the main query share one connection. It maps each row through the export profile and returns
 * the rows with column metadata taken from the first row.
 */
package com.veldeza.company.ws.dao;

import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.export.ExportProfile;
import com.veldeza.common.export.ExportProfileField;
import com.veldeza.common.export.MetaDataBundle;
import com.veldeza.common.export.SQLColumn;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.company.Customer;
import com.veldeza.common.model.db.master.Loc_country;
import com.veldeza.webcommon.WebCommonUtils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class CustomerDAO {
	private static final Logger logger = LoggerFactory.getLogger(CustomerDAO.class.getName());
	/**
	 * Read-only master access, used here only to fetch the country list copied into the temporary
	 * table.
	 */
	@Autowired
	@Qualifier("sr_master_baseDao_ro")
	private MasterBaseDao masterBaseDao_ro;

	@Autowired
	@Qualifier("sr_company_baseDao")
	private CompanyBaseDao companyBaseDAO;

	@Autowired
	private WebCommonUtils commonUtils;

	public List<Customer> getCustomers(
			Pagination pagination,
			List<String> projections) {

		try {
			MapSqlParameterSource args = new MapSqlParameterSource();
			// Set before either branch, since both the generic read and the hand-built query take
			// paging from the base DAO.
			companyBaseDAO.setPagination(pagination);

			// With no pagination or an empty search text the generic paged read is used; otherwise
			// the SQL is built here.
			if ((pagination != null &&
					pagination.getQuery() != null &&
					!pagination.getQuery().equals("")) == false) {
				return companyBaseDAO.getItems(Customer.class, args);
			} else {
				String query = "SELECT ";
				if (projections != null && !projections.isEmpty()) {
					// Projections are inserted verbatim as column expressions; none given means
					// every column.
					query += String.join(",", projections);
				} else {
					query += " * ";
				}
				query += " FROM customer";

				List<String> params = new ArrayList<String>();

				for (String key : args.getValues().keySet()) {
					if (args.getValues().get(key) == null) {
						params.add(key + " IS NULL");
					} else {
						params.add(key + " = :" + key);
					}
				}

				// The text is wrapped in % wildcards and matched against the four buyer columns
				// joined by spaces; CONCAT_WS skips NULL columns, so one empty column does not
				// blank the whole string, and "ann" matches "ann" anywhere in it.
				args.addValue("search", "%" + pagination.getQuery() + "%");
				query += " WHERE CONCAT_WS(' ', " +
								"buyer_name, " +
								"buyer_user_id, " +
								"buyer_email," +
								"buyer_name_dd" +
							") LIKE :search";
								
				// Order and limit clauses from the base DAO are appended as returned, after the
				// WHERE clause.
				query += companyBaseDAO.getQueryOrder(" ORDER BY id DESC ");
				query += companyBaseDAO.getQueryLimit();

				return companyBaseDAO.getQueryItems(query, Customer.class, args);
			}

		} catch (Exception e) {
			// Any failure is logged with the pagination and the method then returns null.
			logger.error("Unable to get Customers by {}", pagination, e);
		}

		return null;

	}

	public Customer update(Customer customer, List<String> projections) {
		try {
			// Only the listed projections are passed to updateItem; null is returned if it throws.
			Customer customerUpdated = companyBaseDAO.updateItem(customer.getId(), customer, Customer.class,
					projections);

			return customerUpdated;
		} catch (Exception e) {
			logger.error("Unable to update Customer {}", customer.getId(), e);
		}

		return null;

	}

	public boolean delete(Customer customer) {
		try {
			companyBaseDAO.deleteItem(customer.getId(), Customer.class);
			// true only means deleteItem threw nothing; its own result is not consulted.
			return true;
		} catch (Exception e) {
			logger.error("Unable to delete Customer {}", customer.getId(), e);
		}

		return false;

	}

	public Customer insert(Customer customer) {
		try {

			Customer insertedCustomer = companyBaseDAO.insertItem(customer, Customer.class);

			return insertedCustomer;
		} catch (Exception e) {
			logger.error("Unable to insert Customer", e);
		}

		return null;

	}

	/**
	 * One transaction binds one connection, which the session variable and the temporary table
	 * depend on; any exception rolls it back.
	 */
	@Transactional(
			value = "companyTransactionManager",
			propagation = Propagation.REQUIRED,
			rollbackFor = Exception.class)
	public MetaDataBundle getExportCustomers(
			ExportProfile profile,
			Pagination pagination,
			List<String> projections) throws BaseException {
		Locale locale = new Locale("en_US");
		return getExportCustomersWithLocale(profile, pagination, projections, locale);

	}

	private MetaDataBundle getExportCustomersWithLocale(
			ExportProfile profile,
			Pagination pagination,
			List<String> projections, Locale locale) throws BaseException {

		MetaDataBundle res = new MetaDataBundle();
		List<Map<String, Object>> customers = null;

		try {

			// lc_time_names sets the language for month and day names in DATE_FORMAT and similar
			// functions; it is set back to en_US after a successful query.
			companyBaseDAO.getNamedJdbcTemplate().update("SET lc_time_names = '" + locale.toString() + "'",
					new MapSqlParameterSource());
			// fill temporary table loc_country
			List<Loc_country> countryList = masterBaseDao_ro.getItems(Loc_country.class);

			// Temporary tables live per connection, so the master country list is copied in to let
			// this session's query refer to loc_country.
			companyBaseDAO.getNamedJdbcTemplate().update(
					" CREATE OR REPLACE TEMPORARY TABLE loc_country  (" +
							"    iso_alpha_2\tvarchar(2)," +
							"    iso_alpha_3\tvarchar(3)," +
							"    name\tvarchar(255)," +
							"    INDEX iso_alpha_2 (iso_alpha_2)," +
							"    INDEX iso_alpha_3 (iso_alpha_3)," +
							"    INDEX name (name)" +
							") ",
					new MapSqlParameterSource());
			// One insert per country: 250 countries mean 250 statements before the main query
			// runs.
			countryList.forEach(c -> {
				MapSqlParameterSource _args = new MapSqlParameterSource();
				_args.addValue("iso_alpha_2", c.getIso_alpha_2());
				_args.addValue("iso_alpha_3", c.getIso_alpha_3());
				_args.addValue("name", c.getName());
				companyBaseDAO.getNamedJdbcTemplate().update(
						" insert into loc_country (iso_alpha_2, iso_alpha_3, name) " +
								"values (  " +
								" :iso_alpha_2, :iso_alpha_3, :name  " +
								") ",
						_args);
			});

			companyBaseDAO.setPagination(pagination);
			MapSqlParameterSource args = new MapSqlParameterSource();
			String query = "SELECT ";
			if (projections != null && !projections.isEmpty()) {
				query += String.join(",", projections);
			} else {
				query += " * ";
			}
			query += " FROM customer";

			List<String> params = new ArrayList<String>();

			for (String key : args.getValues().keySet()) {
				if (args.getValues().get(key) == null) {
					params.add(key + " IS NULL");
				} else {
					params.add(key + " = :" + key);
				}
			}

			// pagination is dereferenced here, so it must not be null; a null ends in the catch
			// below as a BaseException.
			boolean hasSearch = pagination.getQuery() != null &&
					!pagination.getQuery().equals("");
			if (hasSearch == true) {
				args.addValue("search", "%" + pagination.getQuery() + "%");
				query += " WHERE CONCAT_WS(' ', " +
								"buyer_name, " +
								"buyer_user_id, " +
								"buyer_email," +
								"buyer_name_dd" +
							") LIKE :search";
			}

			List<String> conditions = new ArrayList<String>();
			// Filters from the pagination arrive as one composed string, empty when there are
			// none, with their values added to args.
			String composed = commonUtils.addQueryFilters(pagination, args, List.of(), "customer");
			logger.trace("composed: " + composed);
			if (!composed.equals(""))
				conditions.add(composed);

			// the search clause may already have opened the WHERE part
			if (!conditions.isEmpty())
				query += (hasSearch ? " AND " : " WHERE ") + String.join(" AND ", conditions);

			query += companyBaseDAO.getQueryOrder(" ORDER BY id DESC ");
			query += companyBaseDAO.getQueryLimit();

			logger.debug("Customer get List for Export QUERY: " + query + " [" + args.getValues() + "]");
			final List<SQLColumn> columns = new ArrayList<SQLColumn>();

			customers = companyBaseDAO.getNamedJdbcTemplate().query(query, args, new RowMapper<Map<String, Object>>() {
				// Kept per mapper instance, so at most one admin email is sent per export however
				// many rows fail.
				private boolean notificaitonSent = false;

				@Override
				public Map<String, Object> mapRow(ResultSet rs, int rowNum) throws SQLException {
					Map<String, Object> order = new HashMap<>();
					try {
						ResultSetMetaData rsmd = rs.getMetaData();
						int columnCount = rsmd.getColumnCount();
						for (int i = 1; i <= columnCount; i++) {
							// Metadata is collected only while mapping the first row; an empty
							// result leaves meta as an empty list.
							if (rowNum == 0) {
								SQLColumn column = new SQLColumn();
								column.setName(rsmd.getColumnLabel(i));
								column.setAutoIncrement(rsmd.isAutoIncrement(i));
								column.setType(rsmd.getColumnTypeName(i));
								column.setTypeCode(rsmd.getColumnType(i));
								columns.add(column);
							}
							// Date columns keep their JDBC objects; every other column becomes a
							// string and may be transformed.
							if (rsmd.getColumnTypeName(i).equals("DATE") ||
									rsmd.getColumnTypeName(i).equals("DATETIME")) {
								order.put(rsmd.getColumnLabel(i), rs.getObject(i));
							} else {
								String value = rs.getString(i);

								// Column i is paired with profile field i-1, so the profile's
								// field order must match the SELECT order; columns beyond the
								// profile pass through untouched.
								if ((i - 1) < profile.getFields().size()) {
									ExportProfileField field = profile.getFields().get(i - 1);
									value = commonUtils.exportFieldTransform(field, value);

									if (NumberUtils.isNumber(value)) {
										// Numeric strings get the profile's separator: "12.50"
										// with "," becomes "12,50".
										value = value.replaceAll("\\.", profile.getDecimalSeparator());
									}
								}
								order.put(rsmd.getColumnLabel(i), value);
							}

						}
					} catch (Exception e) {
						// The row map is still returned, holding whatever columns were filled
						// before the failure.
						if (!notificaitonSent) {
							notificaitonSent = true;

							String message = "Unable to get Map Row for Profile " + profile.getKey()
									+ " for Customer Export: "
									+ e.getLocalizedMessage();

							commonUtils.sendAdminNotificationEmail("WARN",
									message,
									message,
									e);

						}
					}
					return order;
				}

			});

			res.setMeta(columns);
			res.setData(customers);

			companyBaseDAO.getNamedJdbcTemplate().update("SET lc_time_names = 'en_US'", new MapSqlParameterSource());

		} catch (Exception e) {
			logger.info("Unable to get Customers for Export", e);
			// Failures are logged and rethrown as CUSTOMER_EXPORT_ERROR, which also triggers the
			// rollback.
			throw new BaseException("CUSTOMER_EXPORT_ERROR",
					"sr_company_ws.error.customers",
					e.getLocalizedMessage(),
					e);
		} finally {
			// drop temp table
			try {
				MapSqlParameterSource args = new MapSqlParameterSource();
				// Runs on success and failure alike; a failed drop is only logged so it never
				// replaces the original exception.
				companyBaseDAO.getNamedJdbcTemplate().update("DROP TEMPORARY TABLE loc_country ", args);
			} catch (RuntimeException re) {
				logger.error("Error dropping temporary table loc_country", re);
			}
		}

		return res;

	}

}
