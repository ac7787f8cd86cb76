/*
 * Stores and reads the mappings between a shop catalog's three-level catalog categories and a
 * sales channel's categories, using the company database through companyBaseDAO and the master
 * channel_category table through masterBaseDao_ro. Listing joins each mapping to its shop, to get
 * the channel, and to the catalog's categories, to flag whether the category still exists. It then
 * adds the channel category name and path from the master data and, when a search text is set,
 * filters and pages the rows in memory. Other methods check or preview one mapping, upsert and
 * delete rows, and copy a whole map between shop catalogs inside a company transaction. They also
 * export rows with column metadata shaped by an export profile. The Pagination object is handed to
 * companyBaseDAO through setPagination before getQueryOrder and getQueryLimit build the ORDER BY
 * and LIMIT clauses, so that call has to come first.
 */
package com.veldeza.company.ws.dao;

import com.google.common.base.Strings;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.dao.RetryDto;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.export.ExportProfile;
import com.veldeza.common.export.ExportProfileField;
import com.veldeza.common.export.MetaDataBundle;
import com.veldeza.common.export.SQLColumn;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop_catalog;
import com.veldeza.common.model.db.company.Shop_category_map;
import com.veldeza.common.model.db.master.Channel_category;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.webcommon.WebCommonUtils;
import com.veldeza.ws.core.WebCommonCore;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class Shop_category_mapDAO {
	private static final Logger logger = LoggerFactory.getLogger(Shop_category_mapDAO.class.getName());
		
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
	
	@Autowired
	private WebCommonCore webCommonCore;

	
	public Shop_category_mapDAO() {}
	/**
	 * Sets every collaborator except webCommonCore, so getAffectedProductIds works only on an
	 * instance built by injection.
	 */
	public Shop_category_mapDAO(MasterBaseDao masterBaseDao_ro, CompanyBaseDao companyBaseDAO, SessionManager session,WebCommonUtils commonUtils) {
		this.masterBaseDao_ro = masterBaseDao_ro;
		this.companyBaseDAO = companyBaseDAO;
		this.session = session;
		this.commonUtils = commonUtils;
	}

	/**
	 * Returns null instead of throwing when the base DAO raises a BaseException, so callers must
	 * check for null.
	 */
	public Shop_category_map get(Long id) {
		try {
			Shop_category_map category = companyBaseDAO.getItem(id, Shop_category_map.class);
			return category;
		} catch (BaseException e) {
			logger.error("Uncaught exception get Shop_category_map {}", id, e);
			return null;
		}
	}

	/**
	 * Matches on the shop catalog id together with all three catalog category levels of the
	 * product. It returns only the first match, or null when nothing matches or when any exception
	 * occurs, including a null product.
	 */
	public Shop_category_map getByProduct(Long id, Product product) {
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("shop_catalog", id);
			args.addValue("catalog_category1", product.getCatalog_category1());
			args.addValue("catalog_category2", product.getCatalog_category2());
			args.addValue("catalog_category3", product.getCatalog_category3());
			
			List<Shop_category_map> categories = companyBaseDAO.getItems(Shop_category_map.class, args);
			if (categories.size() <= 0) return null;
			
			Shop_category_map category = categories.get(0);
			return category;
		} catch (Exception e) {
			logger.error("Uncaught exception get Shop_category_map by shop_catalog {} and product {}", id, product.getId(), e);
			return null;
		}
	}

	public List<Map<String,Object>> getCatalogCategoriesMap(Long id, Pagination pagination) {
		return getCatalogCategoriesMap(id, pagination, null);
	}

	/**
	 * Rows with an id at or below maxId are skipped when maxId is positive, so repeated calls can
	 * walk through the table in id order. A null or zero maxId adds no such filter.
	 */
	public List<Map<String,Object>> getCatalogCategoriesMap(Long id, Pagination pagination, Long maxId) {
		List<Map<String,Object>> catalogCategoriesMapList = new ArrayList<Map<String,Object>>();
		
		MapSqlParameterSource args = new MapSqlParameterSource();
		try {
			companyBaseDAO.setPagination(pagination);
			
			String query = " select SQL_CALC_FOUND_ROWS DISTINCT " +
					   "   shop_category_map.* " +
					   "   ,shop.channel ";
			// exist_category is 1 when the shop catalog's catalog still has a category with the
			// same three levels, and 0 otherwise. This works because the left join leaves c2 null
			// when there is no match.
			query += ", IF (c2.id IS NOT NULL, 1, 0) as exist_category";
			query += " FROM shop_category_map";
			query += " INNER JOIN shop_catalog ON shop_catalog.id = shop_category_map.shop_catalog";
			query += " INNER JOIN shop ON shop.id = shop_catalog.shop";
			query += " LEFT JOIN catalog_category c2 ON c2.catalog = shop_catalog.catalog AND c2.category1 = shop_category_map.catalog_category1 AND c2.category2 = shop_category_map.catalog_category2 AND c2.category3 = shop_category_map.catalog_category3";
			
			List<String> conditions = new ArrayList<String>();
			conditions.add("shop_category_map.shop_catalog = :shop_catalog");
			args.addValue("shop_catalog", id);
			
			// The list is left empty, so addQueryFilters gets no text-search columns. The search
			// text is matched in memory further down instead.
			List<String> searchFields = new ArrayList<String>();
				
			String composed = commonUtils.addQueryFilters(pagination, args, searchFields, "shop_category_map");
			if (!composed.equals("")) conditions.add(composed);
			
			if (maxId != null && maxId > 0) {
				args.addValue("maxId", maxId);
				conditions.add("shop_category_map.id > :maxId");
			}
			
			if (conditions.size() > 0) {
				query += " WHERE " + String.join(" AND ", conditions);
			}
			query += companyBaseDAO.getQueryOrder(" ORDER BY id ASC ");
			// A search query is matched below on every row, so the page is cut after it
			if (Strings.isNullOrEmpty(pagination.getQuery())) query += companyBaseDAO.getQueryLimit();
			
			logger.debug("Catalog Categories get List QUERY: {} [{}]", query, args.getValues());
			catalogCategoriesMapList = companyBaseDAO.getNamedJdbcTemplate().queryForList(query, args);
			
			// FOUND_ROWS returns the row count that the SQL_CALC_FOUND_ROWS query would have
			// produced without its LIMIT, so the total reflects every match and not just the
			// current page.
			query = "SELECT FOUND_ROWS()";
			Long total = companyBaseDAO.getNamedJdbcTemplate().queryForLong(query, new MapSqlParameterSource());
			pagination.setTotal(total);
			
			if (catalogCategoriesMapList.size() > 0) {
				// Every row belongs to the same shop_catalog and so to the same shop, which lets
				// the first row's channel stand for all of them.
				Long channel = ((Number) catalogCategoriesMapList.get(0).get("channel")).longValue();
				MapSqlParameterSource _args = new MapSqlParameterSource();
				_args.addValue("channel", channel);
								
				// The map is keyed by category_id, which must be unique within a channel because
				// Collectors.toMap throws on a duplicate key.
				Map<String, Channel_category> channelCategoryMap = masterBaseDao_ro.getQueryItems(
						" select name, path_id, category_id "
						+ " from sr_master.channel_category "
						+ " where channel_category.channel = :channel",
						Channel_category.class, 
						_args)
							.stream()
							.collect(Collectors.toMap(Channel_category::getCategory_id, Function.identity()));
				
				
				catalogCategoriesMapList = catalogCategoriesMapList.stream()
						.filter(catalogCategory -> {
							String searchQuery  = pagination.getQuery();
							if (Strings.isNullOrEmpty(searchQuery)) {
								return true;
							}
							searchQuery = searchQuery.toLowerCase();
							if (catalogCategory.get("catalog_category1").toString().toLowerCase().contains(searchQuery)) {
								return true;
							}
							if (catalogCategory.get("catalog_category2").toString().toLowerCase().contains(searchQuery)) {
								return true;
							}
							if (catalogCategory.get("catalog_category3").toString().toLowerCase().contains(searchQuery)) {
								return true;
							}
							if (catalogCategory.get("shop_category1").toString().toLowerCase().contains(searchQuery)) {
								return true;
							}
							if (catalogCategory.get("shop_category2").toString().toLowerCase().contains(searchQuery)) {
								return true;
							}
							if (catalogCategory.get("shop_category3").toString().toLowerCase().contains(searchQuery)) {
								return true;
							}

							// A row whose channel_category has no entry for this channel is
							// dropped once the text checks above have all failed.
							String channel_category_id = String.class.cast(catalogCategory.get("channel_category"));
							if (!channelCategoryMap.containsKey(channel_category_id)) {
								return false;
							}
							if (channelCategoryMap.get(channel_category_id).getName().toLowerCase().contains(searchQuery)) {
								return true;
							}
							return false;
						}).map((catalogCategory) -> {
							String channel_category_id = String.class.cast(catalogCategory.get("channel_category"));
							final String name;
							final String path_id;
							if (!channelCategoryMap.containsKey(channel_category_id)) {
								name = null;
								path_id = null;
							} else {
								Channel_category channel_category = channelCategoryMap.get(channel_category_id);
								name = channel_category.getName();
								path_id = channel_category.getPath_id();
							}
							catalogCategory.put("channel_category_name", name);
							catalogCategory.put("channel_category_path_id", path_id);
							
							return catalogCategory;
						}).collect(Collectors.toList());
			}
			// With a search text the SQL result was not limited, so the total becomes the filtered
			// count and the page is cut here. For example, start 20, limit 10 and 25 matches gives
			// subList(20, 25). Start 30 gives subList(25, 25), which is an empty page.
			if (!Strings.isNullOrEmpty(pagination.getQuery())) {
				int size = catalogCategoriesMapList.size();
				pagination.setTotal(size);
				if (pagination.isPaginationEnabled()) {
					catalogCategoriesMapList = new ArrayList<Map<String,Object>>(catalogCategoriesMapList.subList((int) Math.min(pagination.getStart(), size), (int) Math.min(pagination.getStart() + pagination.getLimit(), size)));
				}
			}
		} catch (DataAccessException e) {
			// Only DataAccessException is wrapped here. Other runtime exceptions pass through
			// unchanged.
			throw new RuntimeException("Unable to get Catalog Category Map for " + id, e);
		}
		return catalogCategoriesMapList;
	}
	
	public boolean delete(Long id) throws BaseException {
		return companyBaseDAO.deleteItem(id, Shop_category_map.class);
	}

	/**
	 * Deletes every mapping of the shop catalog through the base DAO's retrying delete with
	 * default retry settings, and returns the count it reports.
	 */
	public long deleteByShopCatalog(Shop_catalog shop_catalog) throws BaseException {
		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("shop_catalog", shop_catalog.getId());
		
		return companyBaseDAO.retryDeleteItems(args, Shop_category_map.class, RetryDto.getDefault());
	}

	/**
	 * Missing category levels are bound as empty strings, because an SQL equality against NULL
	 * never matches. For example, a two-level category with a null catalog_category3 is looked up
	 * with category3 = "".
	 */
	public boolean checkExistance(Shop_catalog shop_catalog, Map<String, Object> category) throws BaseException {
		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("id", shop_catalog.getCatalog());
		args.addValue("catalog_category1", category.get("catalog_category1") == null ? "" : category.get("catalog_category1"));
		args.addValue("catalog_category2", category.get("catalog_category2") == null ? "" : category.get("catalog_category2"));
		args.addValue("catalog_category3", category.get("catalog_category3") == null ? "" : category.get("catalog_category3"));
		
		String query = "SELECT COUNT(1)";
		query += " FROM catalog_category";
		query += " WHERE catalog = :id";
		query += " AND category1 = :catalog_category1 AND category2 = :catalog_category2 AND category3 = :catalog_category3";
		
		logger.debug("Category check existance QUERY: {} [{}]", query, args.getValues());
		return companyBaseDAO.getNamedJdbcTemplate().queryForInteger(query, args) > 0;
	}
	
	/**
	 * Builds, without writing anything, the extra fields that a listing row would carry. It
	 * returns an empty map when the channel category is not found for the shop's channel. The
	 * category map must hold a non-null channel_category, since toString is called on it.
	 */
	public Map<String, Object> fillShopCategoryMap(Shop_catalog shop_catalog, Map<String, Object> category) throws BaseException {
		
		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("id", shop_catalog.getShop());
		
		Long channelId = companyBaseDAO.getQueryLongItem("select channel from shop where id = :id", args);
		Channel_category channel_category = null;
		
		MapSqlParameterSource args1 = new MapSqlParameterSource();
		args1.addValue("category_id", category.get("channel_category").toString());
		args1.addValue("channel", channelId);
		
		channel_category = masterBaseDao_ro.getQueryItem("select * from sr_master.channel_category where category_id = :category_id and channel = :channel", Channel_category.class, args1);
		if (channel_category == null) { return new HashMap<String, Object>(); }
		
		MapSqlParameterSource args2 = new MapSqlParameterSource();
		args2.addValue("channel", channel_category.getChannel());
		args2.addValue("catalog", shop_catalog.getCatalog());
		args2.addValue("shop", shop_catalog.getShop());
		args2.addValue("shop_catalog", shop_catalog.getId());
		
		args2.addValue("catalog_category1", category.get("catalog_category1") == null ? "" : category.get("catalog_category1"));
		args2.addValue("catalog_category2", category.get("catalog_category2") == null ? "" : category.get("catalog_category2"));
		args2.addValue("catalog_category3", category.get("catalog_category3") == null ? "" : category.get("catalog_category3"));
		
		args2.addValue("channel_category_name", channel_category.getName());
		args2.addValue("channel_category_path_id", channel_category.getPath_id());
		
		// The query runs against the shop row only to check that the shop belongs to the channel
		// and to compute exist_category. The name and path id are passed back unchanged as bound
		// values.
		String query = "SELECT :shop_catalog AS shop_catalog, IF (c2.id IS NOT NULL, 1, 0) as exist_category";
		query += ", :channel_category_name as channel_category_name ";
		query += ", :channel_category_path_id as channel_category_path_id ";
		query += " FROM shop ";
		query += " LEFT JOIN catalog_category c2 ON c2.catalog = :catalog AND c2.category1 = :catalog_category1 AND c2.category2 = :catalog_category2 AND c2.category3 = :catalog_category3";
		query += " WHERE shop.channel = :channel and shop.id = :shop";
		
		logger.debug("Category Map fill QUERY: {} [{}] ", query, args2.getValues());
		
		Map<String,Object> map = new HashMap<String, Object>();
		try {
			map = companyBaseDAO.getNamedJdbcTemplate().queryForMap(query, args2);
		} catch (EmptyResultDataAccessException e) {
			logger.error("Uncaught exception", e);
		}
		return map;
	}

	/**
	 * An id above zero updates only the projected columns, while a null or non-positive id inserts
	 * a new row. The same object is returned and, as the caller sees it, keeps whatever the base
	 * DAO set on it. Exceptions other than BaseException are wrapped under the code
	 * SHOP_CATALOG_CATEGORY_MAP_NOT_UPDATED.
	 */
	public Shop_category_map upsert(Shop_category_map shop_category_map, List<String> projections) throws BaseException {
		try {
			if (shop_category_map.getId() != null && shop_category_map.getId() > 0) {
				companyBaseDAO.updateItem(shop_category_map.getId(), shop_category_map, Shop_category_map.class, projections);
			} else {
				companyBaseDAO.insertItem(shop_category_map, Shop_category_map.class);
			}
			return shop_category_map;
		} catch (BaseException e) {
			logger.warn("Unable to update Company Shop_category_map {}", shop_category_map.getId(), e);
			throw e;
		} catch (Exception e) {
			logger.warn("Unable to update Company Shop_category_map {}", shop_category_map.getId(), e);
			throw new BaseException("SHOP_CATEGORY_MAP_NOT_UPDATED", "sr_company_ws.error.catalog", e.getLocalizedMessage(), e);
		}
	}

	public List<Long> getAffectedProductIds(Shop_catalog shop_catalog, Collection<String> categories) {
		return webCommonCore.getAffectedProductIds(session.getCompany(), shop_catalog, categories);
	}

	/**
	 * Replaces the target shop catalog's map with a copy of the source's. Only source rows whose
	 * three category levels exist in the given catalog are copied. The delete and the insert run
	 * in one transaction, so a failed insert also rolls back the delete.
	 */
	@Transactional(value = "companyTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public void copyCategoryMap(Long from, Long to, Long catalog) throws Exception {
		Company company = session.getCompany();
		String dbName = company.getDb_sr_company();
		
		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("to", to);
		args.addValue("from", from);
		args.addValue("catalog", catalog);
		
		String delete = "DELETE FROM ";
		delete += dbName + ".shop_category_map";
		delete += " WHERE shop_catalog = :to";
		
		logger.debug("Delete previous Category Map QUERY: {} [{}]", delete, args.getValues());
		companyBaseDAO.getNamedJdbcTemplate().update(delete, args);
		
		String insert ="INSERT INTO ";
		insert += dbName + ".shop_category_map (";
		insert += " catalog_category1, catalog_category2, catalog_category3, channel_category, channel_templates, created, modified, shop_catalog, shop_category_id, shop_category1, shop_category2, shop_category3";
		insert += ") SELECT ";
		// Copied rows get fresh created and modified timestamps and are assigned to the target
		// shop catalog. All other columns are taken from the source.
		insert += " catalog_category1, catalog_category2, catalog_category3, channel_category, channel_templates, now(5), now(5), :to, shop_category_id, shop_category1, shop_category2, shop_category3";
		insert += " FROM shop_category_map";
		insert += " INNER JOIN catalog_category ON catalog_category1=category1 AND catalog_category2=category2 AND catalog_category3=category3";
		insert += " WHERE shop_catalog = :from AND catalog = :catalog";
		
		logger.debug("Copy Category Map QUERY: {} [{}]", insert, args.getValues());
		companyBaseDAO.getNamedJdbcTemplate().update(insert, args);
	}

	/**
	 * Runs the same delete and insert as copyCategoryMap in its own transaction, without declaring
	 * a checked exception.
	 */
	@Transactional(value = "companyTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public void copyCategoryMapFromRemoteCompany(Long from, Long to, Long catalog) {
		Company company = session.getCompany();
		String dbName = company.getDb_sr_company();
		
		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("to", to);
		args.addValue("from", from);
		args.addValue("catalog", catalog);
		
		String delete = "DELETE FROM ";
		delete += dbName + ".shop_category_map";
		delete += " WHERE shop_catalog = :to";
		
		logger.debug("Delete previous Category Map QUERY: {} [{}]", delete, args.getValues());
		companyBaseDAO.getNamedJdbcTemplate().update(delete, args);
		
		String insert ="INSERT INTO ";
		insert += dbName + ".shop_category_map (";
		insert += " catalog_category1, catalog_category2, catalog_category3, channel_category, channel_templates, created, modified, shop_catalog, shop_category_id, shop_category1, shop_category2, shop_category3";
		insert += ") SELECT ";
		insert += " catalog_category1, catalog_category2, catalog_category3, channel_category, channel_templates, now(5), now(5), :to, shop_category_id, shop_category1, shop_category2, shop_category3";
		insert += " FROM shop_category_map";
		insert += " INNER JOIN catalog_category ON catalog_category1=category1 AND catalog_category2=category2 AND catalog_category3=category3";
		insert += " WHERE shop_catalog = :from AND catalog = :catalog";
		
		logger.debug("Copy Category Map QUERY: {} [{}]", insert, args.getValues());
		companyBaseDAO.getNamedJdbcTemplate().update(insert, args);
	}

	/**
	 * Exports with a fixed Locale built from "en_US" and without grouping.
	 */
	public MetaDataBundle getCategoriesData(Long shop_catalog, ExportProfile profile, Pagination pagination, List<String> projections) throws BaseException {
		Locale locale = new Locale("en_US");
		
		return getCategoriesData(shop_catalog, profile, pagination, projections, locale, false);
	}

	private MetaDataBundle getCategoriesData(Long shop_catalog, ExportProfile profile, Pagination pagination, List<String> projections, Locale locale, boolean grouped) throws BaseException {
		MetaDataBundle res = new MetaDataBundle();
		List<Map<String, Object>> orders = null;
		try {
			// Sets the session's lc_time_names from the locale so that MySQL date-name formatting
			// follows it. The setting is reset to en_US after the rows are read.
			companyBaseDAO
				.getNamedJdbcTemplate()
				.update("SET lc_time_names = '" + locale.toString() + "'", new MapSqlParameterSource());
			
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("shop_catalog", shop_catalog);
			
			companyBaseDAO.setPagination(pagination);
			
			String query = "SELECT ";
			// Projections are joined as raw column expressions. The export profile fields line up
			// with them by position, so their order matters.
			if (projections != null && !projections.isEmpty()) {
				query+= String.join(",", projections);
			} else {
				query+= " shop_category_map.*";
			}
			query+= " FROM shop_category_map";
			
			List<String> conditions = new ArrayList<String>();
			conditions.add("shop_catalog = :shop_catalog");
			
			query += " WHERE " + String.join(" AND ", conditions);
			// No ORDER BY is added, so the row order of each page is whatever the database
			// returns.
			query += companyBaseDAO.getQueryLimit();
			
			logger.debug("Shop Category Map get List QUERY: {} [{}]", query, args.getValues());
			
			final List<SQLColumn> columns = new ArrayList<SQLColumn>();
			// The mapper keeps state across rows: the columns list is filled only while mapping
			// row 0, and the notification flag lives for the whole query.
			orders = companyBaseDAO.getNamedJdbcTemplate().query(query, args, new RowMapper<Map<String, Object>> (){
				private boolean notificaitonSent = false;
				@Override
				public Map<String, Object> mapRow(ResultSet rs, int rowNum) throws SQLException {
					Map<String, Object> order = null;
					try {
					
						order = new HashMap<String, Object>();
						ResultSetMetaData rsmd = rs.getMetaData();
						int columnCount = rsmd.getColumnCount();
						for (int i = 1; i <= columnCount; i++) {
							// Column metadata is collected once, from the first row, so an empty
							// result gives an empty meta list.
							if (rowNum == 0) {
								SQLColumn column = new SQLColumn();
								column.setName(rsmd.getColumnLabel(i));
								column.setAutoIncrement(rsmd.isAutoIncrement(i));
								column.setType(rsmd.getColumnTypeName(i));
								column.setTypeCode(rsmd.getColumnType(i));
							
								columns.add(column);
							}
							// DATE and DATETIME values keep their JDBC objects and skip the
							// profile transform. All other values are read as strings.
							if (rsmd.getColumnTypeName(i).equals("DATE") || rsmd.getColumnTypeName(i).equals("DATETIME")) {
								order.put(rsmd.getColumnLabel(i), rs.getObject(i));
								continue;
							}
							
							String value = rs.getString(i);
							
							// Profile field i-1 applies to column i, and columns beyond the
							// profile's field count are exported untransformed. A numeric result
							// has its dots replaced by the decimal separator, so "12.5" with ","
							// becomes "12,5".
							if (profile != null && i - 1< profile.getFields().size()) {
								ExportProfileField field = profile.getFields().get(i -1);
								value = commonUtils.exportFieldTransform(field, value);
								if (NumberUtils.isNumber(value) && profile.getDecimalSeparator() != null) {
									value = value.replaceAll("\\.", profile.getDecimalSeparator());
								}
							}
							
							order.put(rsmd.getColumnLabel(i), value);
						
						}
					} catch (Exception e) {
						// At most one admin notification is sent per export, however many rows
						// fail. A failing row still returns the partly filled map.
						if (!notificaitonSent) {
							notificaitonSent = true;
							String message = "Unable to get Map Row for Profile " + (profile != null ? profile.getKey() : null) + " for Shop Category Map Export: " + e.getLocalizedMessage();
							commonUtils.sendAdminNotificationEmail("WARN", message, message, e);
						}
					}
					
					return order;
		
				}
				
				});
			
			res.setMeta(columns);
			res.setData(orders);
			
			companyBaseDAO
				.getNamedJdbcTemplate()
				.update("SET lc_time_names = 'en_US'", new MapSqlParameterSource());
			return res;
		} catch (Exception e) {
			logger.warn("Unable to get Shop Category Map for Export {} Orders", shop_catalog, e);
			// Any failure, including one from the locale statements, is logged and rethrown as
			// EXPORT_CATEGORIES_PROFILE_ERROR.
			throw new BaseException("EXPORT_CATEGORIES_PROFILE_ERROR", "sr_company_ws.error.catalog", e.getLocalizedMessage(), e);
		}
	}
}
