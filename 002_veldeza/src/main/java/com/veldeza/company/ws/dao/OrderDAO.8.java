package com.veldeza.company.ws.dao;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.export.ExportProfile;
import com.veldeza.common.export.ExportProfileField;
import com.veldeza.common.export.MetaDataBundle;
import com.veldeza.common.export.SQLColumn;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.company.Order_row_supplier;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Marketplace;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.webcommon.WebCommonUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class OrderDAO {
	private static final Logger logger = LoggerFactory.getLogger(OrderDAO.class.getName());

	@Autowired
	private SessionManager session;
	@Autowired
	private WebCommonUtils commonUtils;
	@Autowired
	@Qualifier("sr_master_baseDao_ro")
	private MasterBaseDao masterBaseDao_ro;
	@Autowired
	@Qualifier("sr_company_baseDao")
	private CompanyBaseDao companyBaseDAO;

	public List<Map<String, Object>> getRowOrderSupplierDetail(Long id, Pagination pagination, List<String> projections){
		List<Map<String, Object>> details = new ArrayList<>();
		try {
			try {
				MapSqlParameterSource args = new MapSqlParameterSource();
				args.addValue("id", id);
				// Start and limit are set to -1 on the caller's pagination object before it is
				// handed to the DAO, so getQueryLimit works from these values rather than the
				// requested page. The caller's object keeps these values afterwards.
				pagination.setStart(-1L);
				pagination.setLimit(-1);
				companyBaseDAO.setPagination(pagination);
				String query = "SELECT ";
				if (projections != null && !projections.isEmpty()) {
					String separator = "";
					for (String projection : projections) {
						// projections are placed in the SQL text, so only plain identifiers are accepted
						if (projection == null || !projection.matches("\\w+")) {
							throw new IllegalArgumentException("Invalid projection " + projection);
						}
						query += separator + "order_row." + projection;
						separator = ", ";
					}
				} else {
					query += " company_supplier.code, company_supplier.name, company_supplier.email, company_supplier.phone, company_supplier.country, order_row_supplier.transmission_date, order_row_supplier.status, order_row_supplier.status_date, order_row_supplier.quantity, order_row_supplier.note";
				}
				query += " FROM order_row_supplier";
				query += " INNER JOIN order_head_supplier ON order_head_supplier.id = order_row_supplier.order_head_supplier";
				query += " INNER JOIN company_supplier ON company_supplier.id = order_head_supplier.supplier";
				List<String> conditions = new ArrayList<>();
				conditions.add("order_row_supplier.id = :id");
				if (pagination.getQuery() != null && !pagination.getQuery().equals("")) {
					args.addValue("search", "%" + pagination.getQuery() + "%");
				}
				this.normalizeFilters(pagination.getFilter());
				String composed = commonUtils.addQueryFilters(pagination, args);
				if (!composed.equals("")) {
					conditions.add(composed);
				}
				query += " WHERE " + String.join(" AND ", conditions);
				query += companyBaseDAO.getQueryLimit();
				logger.debug("Orders get Company Order QUERY: {} [{}]", query, args.getValues());
				// queryForMap needs exactly one result row; zero or several rows throw a
				// DataAccessException, which is caught below and turns the result into null.
				Map<String, Object> data = companyBaseDAO.getNamedJdbcTemplate().queryForMap(query, args);
				Map<String, Object> entry;
				// Each column of the single row becomes its own {name, value} entry, so the result
				// has one entry per selected column, in the map's key order.
				for (String key : data.keySet()) {
					entry = new HashMap<>();
					entry.put("name", key);
					entry.put("value", data.get(key));
					details.add(entry);
				}
			} catch (DataAccessException e) {
				// A null result, rather than an empty list, tells the caller the lookup failed.
				details = null;
				logger.error("Unable to get Order {}", id, e);
			}
		} catch (Exception e) {
			details = null;
			logger.error("Unable to get Company Row Order Supplier Detail " + id, e);
		}
		return details;
	}
	public Boolean deleteRowOrderSupplierDetail(Long id, List<String> projections){
		// WARNING - remove Row Order Supplier Detail - need to unset order_row_supplier in order_row
		Boolean res = false;
		try {
			// The row is read before the update below so its order_row_supplier id is still known
			// when the supplier record is deleted.
			Order_row row = this.getOrderRow(id, projections);
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("id", id);
			// The reference from order_row is cleared before the supplier record is deleted, so
			// the delete does not leave order_row pointing at a missing record.
			companyBaseDAO.getNamedJdbcTemplate().update("update order_row set order_row_supplier = null where id = :id", args);
			companyBaseDAO.deleteItem(row.getOrder_row_supplier(), Order_row_supplier.class);
			res = true;
		} catch (RuntimeException e) {
			logger.warn("Unable to delete Row Order Supplier Detail (order_row_supplier) " + id, e);
			// Failures are logged and rethrown, so a normal return is always true.
			throw e;
		}
		return res;
	}

	public MetaDataBundle getFeesPerDayData(ExportProfile profile, Pagination pagination, List<String> projections) throws BaseException {
		Locale locale = new Locale("en_US");
		return this.getFeesPerDayData(profile, pagination, projections, locale);
	}
	private MetaDataBundle getFeesPerDayData(ExportProfile profile, Pagination pagination, List<String> projections, Locale locale) throws BaseException {
		MetaDataBundle res = new MetaDataBundle();
		List<Map<String, Object>> orders = null;
		try {
			List<SQLColumn> columns = new ArrayList<>();
			SQLColumn date_column = new SQLColumn();
			// The first two profile fields supply the column headers, date first and price second,
			// so the profile needs at least two fields. The same headers become the keys of every
			// data line.
			String date_header = ((ExportProfileField) profile.getFields().get(0)).getHeader();
			date_column.setName(date_header);
			date_column.setAutoIncrement(false);
			date_column.setType("DATE");
			columns.add(date_column);
			SQLColumn price_column = new SQLColumn();
			String price_header = ((ExportProfileField) profile.getFields().get(1)).getHeader();
			price_column.setName(price_header);
			price_column.setAutoIncrement(false);
			price_column.setType("DECIMAL");
			columns.add(price_column);

			Company company = session.getCompany();
			// lc_time_names is a session variable on the connection, so it affects date and month
			// names in later queries on that connection until it is set back to en_US below. The
			// locale text is placed in the SQL string as it is.
			companyBaseDAO.getNamedJdbcTemplate().update("SET lc_time_names = '"+ locale.toString() +"'", new MapSqlParameterSource());
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("company", company.getId());
			args.addValue("used_for", "post_sales");
			args.addValue("hidden", 0);
			args.addValue("billed", 1);
			List<String> status = new ArrayList<String>();
			status.add("accepted");
			status.add("sent");
			args.addValue("status", status);
			String timezone = commonUtils.mapTimezone(session.getAttribute("timezone", String.class));
			args.addValue("tz", timezone);
			companyBaseDAO.setPagination(pagination);
			// Grouping is by currency and local day, so one day can come back once per currency.
			// The loop below merges those rows into one line per day.
			String query = "SELECT order_head.currency, DATE(CONVERT_TZ(order_head.date_order, 'UTC', :tz)) AS date, SUM(order_head.price) AS price";
			query += " FROM order_head";
			query += " INNER JOIN shop ON shop.id = order_head.shop";
			List<String> conditions = new ArrayList<>();
			conditions.add("shop.used_for = :used_for");
			conditions.add("order_head.hidden = :hidden");
			conditions.add("order_head.billed <> :billed");
			conditions.add("order_head.date_payment IS NOT NULL");
			conditions.add("order_head.status IN (:status)");
			String composed = commonUtils.addQueryFilters(pagination, args, List.of(), "order_head");
			if (!composed.equals("")) {
				conditions.add(composed);
			}
			query += " WHERE " + String.join(" AND ", conditions);
			query += " GROUP BY order_head.currency, DATE(CONVERT_TZ(order_head.date_order, 'UTC', :tz))";
			// Rows come back in order_date order, and data keeps the order in which each day first
			// appears.
			query += " ORDER BY order_head.date_order";
			logger.debug("Order get Fees per Day QUERY: {} [{}]", query, args.getValues());
			List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
			orders = companyBaseDAO.getNamedJdbcTemplate().queryForList(query, args);
			HashMap<String, Map<String, Object>> map = new HashMap<String, Map<String, Object>>();
			for (Map<String, Object> order : orders) {
				// Rows whose local date is null are left out of the export.
				if (order.get("date") != null) {
					Map<String, Object> line = map.get(order.get("date").toString());
					if (line != null) {
						Float prev_price = Float.parseFloat(line.get(price_header).toString());
						Float price = Float.parseFloat(order.get("price").toString());
						logger.trace("{} PRICE: {} + {} = {}", order.get("date"), prev_price, price, Math.round((prev_price + price) * 100.0) / 100.0);
						// Prices for the same day are summed across currencies and rounded to two
						// decimals. For example, 10.1 + 5.2 gives 15.3.
						line.put(price_header, Math.round((prev_price + price) * 100.0) / 100.0);
					} else {
						line = new HashMap<String, Object>();
						line.put(date_header, order.get("date"));
						Float price = Float.parseFloat(order.get("price").toString());
						logger.trace("{} PRICE: {}", order.get("date"), price);
						line.put(price_header, price);
						map.put(order.get("date").toString(), line);
						data.add(line);
					}
				}
			}

			res.setMeta(columns);
			res.setData(data);
			companyBaseDAO.getNamedJdbcTemplate().update("SET lc_time_names = 'en_US'", new MapSqlParameterSource());
		} catch (Exception e) {
			throw new BaseException("FEED_PER_DAY_GET_DATA_ERROR", "sr_company_ws.error.orders", e.getLocalizedMessage(), e);
		}
		return res;
	}
	public List<Map<String, Object>> getDashboardCounter(Pagination pagination, String groupby, int maxItem) throws BaseException {
		List<Map<String, Object>> count = null;
		try {
			// groupby is placed in the SQL text, so only plain identifiers are accepted
			if (groupby == null || !groupby.matches("\\w+")) {
				throw new IllegalArgumentException("Invalid groupby " + groupby);
			}
			Company company = session.getCompany();
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("company", company.getId());
			args.addValue("used_for", "post_sales");
			args.addValue("hidden", 0);
			List<String> conditions = new ArrayList<>();
			conditions.add("(order_head.status <> 'cancelled' or order_head.force_profit_loss_calculation = 1)");
			conditions.add("shop.used_for = :used_for");
			conditions.add("order_head.hidden = :hidden");
			conditions.add("order_head.date_order IS NOT NULL");
			String composed = commonUtils.addQueryFilters(pagination, args, List.of(), "order_head");
			if (!composed.equals("")) {
				conditions.add(composed);
			}
			// The inner query yields one row per order row. The outer query counts distinct orders
			// and rows per group, and ids lists the row ids wrapped in pipes, such as "|12|15|",
			// so a single id can be matched as "|12|". An order with no rows has a NULL row id,
			// which is not counted and is skipped by GROUP_CONCAT.
			String query = "SELECT temp.*, COUNT(DISTINCT id) AS `count`, COUNT(DISTINCT `row`) AS `rows`, CONCAT('|', GROUP_CONCAT(`row` SEPARATOR '|'), '|') AS `ids`";
			query += "FROM (  SELECT order_head.id, ";
			query += "    order_row.id AS `row`, ";
			// groupby must name a column of the inner select, such as marketplace, country or
			// catalog. These optional columns are added only for the matching value.
			if (groupby.equalsIgnoreCase("marketplace")) {
				query += "    marketplace.name AS marketplace, ";
				query += "    marketplace.code AS marketplace_code, ";
			}
			if (groupby.equalsIgnoreCase("country")) {
				query += "    marketplace_country AS country, ";
			}
			if (groupby.equalsIgnoreCase("catalog")) {
				// Non-JSON product_info yields an empty catalog, which normalizeData then folds
				// into "other".
				query += "\t  CASE WHEN JSON_VALID(order_row.product_info) THEN JSON_UNQUOTE(JSON_EXTRACT(order_row.product_info, '$.catalog_name')) ELSE '' END  AS catalog, ";
				query += "   CASE WHEN JSON_VALID(order_row.product_info) THEN JSON_UNQUOTE(JSON_EXTRACT(order_row.product_info, '$.catalog_id')) ELSE '' END  AS catalog_id,";
			}
			SrMasterJoinDaoHelper.TableJoiner<Marketplace> marketplaceJoin = new SrMasterJoinDaoHelper(masterBaseDao_ro).getMarketplaceJoin();
			// This constant column takes the trailing comma left by the optional columns above.
			query += "    0 AS x ";
			query += " FROM order_head ";
			query += "    LEFT OUTER JOIN order_row ON order_row.order_head = order_head.id ";
			query += "    INNER JOIN shop ON shop.id = order_head.shop ";
			query += "    INNER JOIN ( " + marketplaceJoin.unionBuilder().with("code", Marketplace::getCode).with("name", Marketplace::getName).generate() + " ) as marketplace ON marketplace.code = order_head.marketplace_code ";
			query += "  WHERE " + String.join(" AND ", conditions);
			query += ") AS temp";
			query += " GROUP BY " + groupby;
			// Groups with a non-empty key sort first, then by descending order count.
			query += " ORDER BY " + groupby + " IS NOT NULL AND " + groupby + " <> '' DESC, `count` DESC";
			logger.debug("Post Sales dashboard Counter QUERY: {} [{}]", query, args.getValues());
			count = companyBaseDAO.getNamedJdbcTemplate().queryForList(query, args);
			try {
				// A failure here is only logged, and the plain counts are still returned.
				getOrderCounters(pagination, count);
			} catch (Exception e) {
				logger.error("Unable to get Company {} Order Counters", e);
			}
			count = this.normalizeData(count, groupby, maxItem);
		} catch (Exception e) {
			throw new BaseException("ORDER_DASHBOARD_ERROR", "sr_company_ws.error.orders", e.getLocalizedMessage(), e);
		}
		return count;
	}

	public List<Map<String, Object>> getDashboardTiming(Pagination pagination, String groupby, int maxItem) throws BaseException {
		List<Map<String, Object>> count = null;
		try {
			// groupby is placed in the SQL text, so only plain identifiers are accepted
			if (groupby == null || !groupby.matches("\\w+")) {
				throw new IllegalArgumentException("Invalid groupby " + groupby);
			}
			Company company = session.getCompany();
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("company", company.getId());
			args.addValue("used_for", "post_sales");
			args.addValue("hidden", 0);
			String timezone = commonUtils.mapTimezone(session.getAttribute("timezone", String.class));
			args.addValue("tz", timezone);
			SrMasterJoinDaoHelper.TableJoiner<Marketplace> marketplaceJoin = new SrMasterJoinDaoHelper(masterBaseDao_ro).getMarketplaceJoin();
			String query = "SELECT temp.*";
			query += ", COUNT(DISTINCT id) AS `count`";
			query += ", COUNT(DISTINCT `row`) AS `rows`";
			query += ", CONCAT('|', GROUP_CONCAT(`row` SEPARATOR '|'), '|') AS `ids`";
			query += " FROM (SELECT order_head.id, order_head.date_order, DATE(CONVERT_TZ(order_head.date_order, 'UTC', :tz)) AS `date`, MONTH(CONVERT_TZ(order_head.date_order, 'UTC', :tz)) AS `month`, YEAR(CONVERT_TZ(order_head.date_order, 'UTC', :tz)) AS `year`, order_row.id AS `row`, marketplace.name AS marketplace, marketplace.code AS marketplace_code";
			query += ", marketplace_country AS country";
			query += ", JSON_EXTRACT(order_row.product_info, '$.catalog_name') AS catalog";
			query += ", JSON_EXTRACT(order_row.product_info, '$.catalog_id') AS catalog_id";
			query += " FROM order_head";
			query += " LEFT OUTER JOIN order_row ON order_row.order_head = order_head.id";
			query += " INNER JOIN shop ON shop.id = order_head.shop";
			query += " INNER JOIN ( " + marketplaceJoin.unionBuilder().with("code", Marketplace::getCode).with("name", Marketplace::getName).generate() + " ) as marketplace ON marketplace.code = order_head.marketplace_code ";
			List<String> conditions = new ArrayList<>();
			conditions.add("shop.used_for = :used_for");
			conditions.add("order_head.hidden = :hidden");
			conditions.add("order_head.date_order IS NOT NULL");
			conditions.add("(order_head.status <> 'cancelled' or order_head.force_profit_loss_calculation = 1)");
			String composed = commonUtils.addQueryFilters(pagination, args, List.of(), "order_head");
			if (!composed.equals("")) {
				conditions.add(composed);
			}
			query += " WHERE " + String.join(" AND ", conditions);
			query += " ) AS temp";
			// Here groupby is used as a SQL date function name, for example MONTH, applied to the
			// local order date and grouped together with the year.
			query += " GROUP BY `year`, " + groupby + "(CONVERT_TZ(date_order, 'UTC', :tz))";
			query += " ORDER BY date_order ASC";
			logger.debug("Post Sales dashboard Timing QUERY: {} [{}]", query, args.getValues());
			count = companyBaseDAO.getNamedJdbcTemplate().queryForList(query, args);
			try {
				getOrderCounters(pagination, count);
			} catch (Exception e) {
				logger.error("Unable to get Company {} Order Counters", e);
			}
		} catch (Exception e) {
			throw new BaseException("ORDER_DASHBOARD_ERROR", "sr_company_ws.error.orders", e.getLocalizedMessage(), e);
		}
		return count;
	}
	public List<Map<String, Object>> getDashboardMarketplace(Pagination pagination, String groupby, int maxItem) throws BaseException {
		List<Map<String, Object>> count = null;
		try {
			// groupby is placed in the SQL text, so only plain identifiers are accepted
			if (groupby == null || !groupby.matches("\\w+")) {
				throw new IllegalArgumentException("Invalid groupby " + groupby);
			}
			Company company = session.getCompany();
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("company", company.getId());
			args.addValue("used_for", "post_sales");
			args.addValue("hidden", 0);
			String timezone = commonUtils.mapTimezone(session.getAttribute("timezone", String.class));
			args.addValue("tz", timezone);
			SrMasterJoinDaoHelper.TableJoiner<Marketplace> marketplaceJoin = new SrMasterJoinDaoHelper(masterBaseDao_ro).getMarketplaceJoin();
			String query = "SELECT temp.*";
			query += ", COUNT(DISTINCT id) AS `count`";
			query += ", COUNT(DISTINCT `row`) AS `rows`";
			query += ", CONCAT('|', GROUP_CONCAT(`row` SEPARATOR '|'), '|') AS `ids`";
			query += " FROM (SELECT order_head.id, order_head.date_order";
			query += ", DATE(CONVERT_TZ(order_head.date_order, 'UTC', :tz)) AS `date`";
			// The same function is exposed as a column named after groupby, so callers read the
			// period under that key.
			query += ", " + groupby + "(CONVERT_TZ(order_head.date_order, 'UTC', :tz)) AS `" + groupby + "`";
			query += ", YEAR(CONVERT_TZ(order_head.date_order, 'UTC', :tz)) AS `groupyear`";
			query += ", order_row.id AS `row`, marketplace.name AS marketplace, marketplace.code AS marketplace_code";
			query += ", marketplace_country AS country";
			query += ", JSON_EXTRACT(order_row.product_info, '$.catalog_name') AS catalog";
			query += ", JSON_EXTRACT(order_row.product_info, '$.catalog_id') AS catalog_id";
			query += " FROM order_head";
			query += " LEFT OUTER JOIN order_row ON order_row.order_head = order_head.id";
			query += " INNER JOIN shop ON shop.id = order_head.shop";
			query += " INNER JOIN ( " + marketplaceJoin.unionBuilder().with("code", Marketplace::getCode).with("name", Marketplace::getName).generate() + " ) as marketplace ON marketplace.code = order_head.marketplace_code ";
			List<String> conditions = new ArrayList<>();
			conditions.add("shop.used_for = :used_for");
			conditions.add("order_head.hidden = :hidden");
			conditions.add("order_head.date_order IS NOT NULL");
			conditions.add("(order_head.status <> 'cancelled' or order_head.force_profit_loss_calculation = 1)");
			String composed = commonUtils.addQueryFilters(pagination, args, List.of(), "order_head");
			if (!composed.equals("")) {
				conditions.add(composed);
			}
			query += " WHERE " + String.join(" AND ", conditions);
			query += " ) AS temp";
			// There is one result row per marketplace, year and period.
			query += " GROUP BY marketplace, `groupyear`, " + groupby + "(CONVERT_TZ(date_order, 'UTC', :tz))";
			query += " ORDER BY date_order ASC";
			logger.debug("Post Sales dashboard Marketplace QUERY: {} [{}]", query, args.getValues());
			count = companyBaseDAO.getNamedJdbcTemplate().queryForList(query, args);
			try {
				getOrderCounters(pagination, count);
			} catch (Exception e) {
				logger.error("Unable to get Company {} Order Counters", e);
			}
			count = this.normalizeMarkeplaceData(count, groupby, maxItem);
		} catch (Exception e) {
			throw new BaseException("ORDER_DASHBOARD_ERROR", "sr_company_ws.error.orders", e.getLocalizedMessage(), e);
		}
		return count;
	}

	/**
	 * Trims the grouped rows to at most maxItem named entries plus one "other" entry, and drops
	 * the internal id columns from every row.
	 */
	private List<Map<String, Object>> normalizeData(List<Map<String, Object>> data, String field, int maxItem) {
		long count = 0, rows = 0;
		double revenue = 0, profitLoss = 0, profitLossPrec = 0, cost = 0, shipping_price = 0;
		List<Map<String, Object>> removed = new ArrayList<>();
		Map<String, Object> rec;
		int length = data.size(), otherCounter = 0;
		// The loop runs backwards so that removing index i does not shift rows that have not been
		// visited yet.
		for (int i = data.size() - 1; i >= 0; i--) {
			rec = data.get(i);
			rec.remove("ids");
			rec.remove("id");
			rec.remove("row");
			// Rows are folded into "other" only when more than maxItem + 1 rows exist, because
			// exactly one extra row would just be replaced by an "other" row of the same size. For
			// example, with maxItem 5 and 7 rows, indices 6 and 5 are folded, leaving 5 named rows
			// plus "other". Rows whose key is null or empty are always folded.
			if ((length > maxItem + 1 && i >= maxItem) || (rec.get(field) == null || rec.get(field).toString().equals(""))) {
				// count and rows are parsed from their text form, so any numeric type the driver
				// returns works here.
				count += Long.parseLong(rec.get("count").toString());
				rows += Long.parseLong(rec.get("rows").toString());
				revenue +=  (double) rec.getOrDefault("revenue", 0.0);
				profitLoss +=  (double) rec.getOrDefault("profit_loss", 0.0);
				profitLossPrec +=  (double) rec.getOrDefault("profit_loss_prec", 0.0);
				otherCounter++;
				cost +=  (double) rec.getOrDefault("cost", 0.0);
				shipping_price +=  (double) rec.getOrDefault("shipping_price", 0.0);
				removed.add(rec);
				data.remove(i);
			}
		}
		if (data.size() > 0) {
			// The folded percentage is the plain average over the folded rows, not weighted by
			// count.
			profitLossPrec = profitLossPrec / otherCounter;
		}

		// "other" is added only when at least one folded row held orders. It carries the folded
		// rows themselves under "detail".
		if (count > 0) {
			Map<String, Object> other = new HashMap<>();
			// The same "other" label is set under each possible group key, so it shows up
			// whichever field the caller grouped by.
			other.put("marketplace", "other");
			other.put("catalog", "other");
			other.put("country", "other");
			other.put("count", count);
			other.put("rows", rows);
			other.put("revenue", revenue);
			other.put("cost", cost);
			other.put("shipping_price", shipping_price);
			other.put("profit_loss", profitLoss);
			other.put("profit_loss_perc", profitLossPrec);
			other.put("detail", removed);
			data.add(other);
		}
		return data;
	}

}
