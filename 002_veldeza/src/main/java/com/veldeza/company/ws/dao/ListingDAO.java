/*
 * Reads, counts, deletes and updates rows of the company listing table through Spring
 * named-parameter JDBC, and builds a pre-sales dashboard summary. Most methods bind their inputs
 * into a MapSqlParameterSource, append SQL fragments, log the query and run it on companyBaseDAO's
 * template. getErrorListing composes a filtered, paged listing search, and quoteIdentifier escapes
 * the column names the caller asks for. loadPresaleStatistic aggregates listing counts into a
 * temporary table named after the session id. It then joins that table with shop, catalog and
 * master-data channel, credential and marketplace rows. normalizeData folds the grouped result
 * into one record per marketplace and credential, with per-country and per-catalog subtotals.
 */
package com.veldeza.company.ws.dao;

import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.EntityBase;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Shop;
import com.veldeza.common.model.db.company.Shop_catalog;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.common.model.db.master.Marketplace;
import com.veldeza.company.ws.view.ListingView;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.webcommon.WebCommonUtils;
import com.veldeza.ws.core.WebCommonCore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ListingDAO {

	private static final Logger logger = LoggerFactory.getLogger(ListingDAO.class.getName());

	@Autowired
	private SessionManager session;

	@Autowired
	private WebCommonUtils commonUtils;

	@Autowired
	private WebCommonCore webCommonCore;

	@Autowired
	@ Qualifier("sr_master_baseDao_ro")
	private MasterBaseDao masterBaseDao_ro;

	@ Autowired
	@ Qualifier("sr_company_baseDao")
	protected CompanyBaseDao companyBaseDAO;

	/**
	 * Deletes every listing of the given shops with one IN query and returns the affected row
	 * count; any failure is rethrown as BaseException with code DELETE_LISTING_BY_SHOP_IDS_ERROR
	 * and the cause's message.
	 */
	public int deleteByShops(List<Long> shopIds) throws BaseException {
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("ids", shopIds);
			String query = "DELETE FROM listing";
			query += " WHERE shop IN (:ids)";
			logger.debug("Delete Listing By Shop ids QUERY: {} [{}]", query, args.getValues());
			return companyBaseDAO.getNamedJdbcTemplate().update(query, args);
		} catch(Exception ex) {
			throw new BaseException("DELETE_LISTING_BY_SHOP_IDS_ERROR", "sr_company_ws.error.listing", ex.getLocalizedMessage(), ex);
		}
	}

	/**
	 * Deletes listings whose product belongs to the given catalog. The product table is reached
	 * through the current company's database name from the session, so a session with a company is
	 * required. Unlike the other deletes, exceptions propagate unwrapped.
	 */
	public int deleteByCatalog(Long id) throws Exception
	{
		Company company = session.getCompany();
		String dbName = company.getDb_sr_company();
		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("catalog", id);

		// MySQL multi-table DELETE: naming listing before FROM limits deletion to listing rows,
		// while product only supplies the join condition.
		String query = "DELETE listing FROM listing";
		query += " INNER JOIN " + dbName + ".product ON product.id = listing.product";
		query += " WHERE product.catalog = :catalog";

		logger.debug("Delete Catalog Listing QUERY: {} [{}]", query, args.getValues());
		return companyBaseDAO.getNamedJdbcTemplate().update(query, args);
	}

	/**
	 * Matches on the listing's own catalog and shop columns, so only one shop's listings for that
	 * catalog are removed; the same catalog's listings in other shops remain.
	 */
	public int deleteByShopCatalog(Shop_catalog catalog) throws BaseException {
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("catalog", catalog.getCatalog());
			args.addValue("shop", catalog.getShop());
			String query = "DELETE FROM listing";
			query += " WHERE catalog = :catalog AND shop = :shop";
			logger.debug("Delete Shop Catalog Listing QUERY: {} [{}]", query, args.getValues());
			return companyBaseDAO.getNamedJdbcTemplate().update(query, args);
		} catch(Exception ex) {
			throw new BaseException("DELETE_LISTING_BY_SHOP_CATALOG_ERROR", "sr_company_ws.error.listing", ex.getLocalizedMessage(), ex);
		}
	}

	public int deleteByProductIds(List<Long> productIds) throws BaseException {
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("ids", productIds);
			String query = "DELETE FROM listing";
			query += " WHERE product IN (:ids)";
			// Only the number of ids is logged, not the ids themselves.
			logger.debug("Delete Listing By Product ids QUERY: {} ids count[{}]", query, productIds.size());
			return companyBaseDAO.getNamedJdbcTemplate().update(query, args);
		} catch (Exception ex) {
			throw new BaseException("DELETE_LISTING_BY_PRODUCT_IDS_ERROR", "sr_company_ws.error.listing", ex.getLocalizedMessage(), ex);
		}
	}

	public List<Long> getByProductIds(Collection<Long> productIds, Long shop,
			Long catalog) {
		// Delegates to WebCommonCore, passing shop and catalog through unchanged.
		return webCommonCore.getListingIdByProductIds(productIds, shop, catalog);
	}

	/**
	 * Counts one shop's listings whose product is in the collection; errors are not wrapped in
	 * BaseException and propagate as thrown.
	 */
	public Long countByProductIds(Collection<Long> productIds, Long shop) {
		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("ids", productIds);
		args.addValue("shop", shop);
		String query = "SELECT count(1) FROM listing";
		query += " WHERE shop = :shop AND product IN (:ids)";

		logger.debug("Get Count of listing by Product ids QUERY: {} shop[{}] product ids count[{}]", query, shop, productIds.size());

		return companyBaseDAO.getNamedJdbcTemplate().queryForLong(query, args);
	}

	/**
	 * Total listings for the shop and catalog pair; the 0L start value is always overwritten by
	 * the query result, and on failure a BaseException is thrown instead of returning it.
	 */
	public Long countByCatalog(Shop_catalog shopCatalog) throws BaseException {
		Long count = 0L;
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("catalog", shopCatalog.getCatalog());
			args.addValue("shop", shopCatalog.getShop());
			String query = "SELECT COUNT(*)";
			query += " FROM listing";
			query += " WHERE catalog = :catalog AND shop = :shop";

			count = companyBaseDAO.getNamedJdbcTemplate().queryForLong(query, args);

		} catch (Exception e) {
			throw new BaseException("UNABLE_TO_COUNT_LISTING","sr_company_ws.error.listing", e.getLocalizedMessage(), e);
		}
		return count;

	}

	/**
	 * Same as countByCatalog but counts only rows with active=1; it shares the
	 * UNABLE_TO_COUNT_LISTING error code.
	 */
	public Long countActiveByCatalog(Shop_catalog shopCatalog) throws BaseException {
		Long count = 0L;
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("catalog", shopCatalog.getCatalog());
			args.addValue("shop", shopCatalog.getShop());
			String query = "SELECT COUNT(*)";
			query += " FROM listing";
			query += " WHERE catalog = :catalog AND shop = :shop and active=1";

			count = companyBaseDAO.getNamedJdbcTemplate().queryForLong(query, args);

		} catch (Exception e) {
			throw new BaseException("UNABLE_TO_COUNT_LISTING","sr_company_ws.error.listing", e.getLocalizedMessage(), e);
		}
		return count;

	}

	/**
	 * Returns one page of listings joined with their product, narrowed by type. "credential" keeps
	 * the shops of that credential, "shop" keeps one shop, and "catalog" keeps one shop plus the
	 * product's catalog; any other type adds no scope condition. Pagination filters and free-text
	 * search are added after that, and every condition is joined with AND.
	 */
	public List<ListingView> getErrorListing(Pagination pagination, String type, Long credential, Long shop, Long catalog, List<String> projections) throws Exception {
		MapSqlParameterSource args = new MapSqlParameterSource();
		// The pagination is handed over before the order, limit and count helpers further down are
		// called.
		companyBaseDAO.setPagination(pagination);

		String query = "SELECT ";

		// Each projection becomes a backtick-quoted column: a bare name is taken from listing, and
		// a "table.column" name is split at its first dot. Example: ["id", "product.title"] gives
		// listing.`id`, `product`.`title`.
		if (projections != null && !projections.isEmpty()) {
			String separator = "";
			for (String projection : projections) {
				int dot = projection.indexOf(".");
				if (dot == -1) {
					query += separator + "listing." + quoteIdentifier(projection);
				} else {
					query += separator + quoteIdentifier(projection.substring(0, dot)) + "." + quoteIdentifier(projection.substring(dot + 1));
				}
				separator = ", ";
			}

			// Unless the exact string "shop" was requested, listing.shop is appended, so every row
			// still carries its shop.
			if (!projections.contains("shop")) {
				query += separator + " listing.shop ";
			}
		} else {
			query += " listing.*";
		}

		query += " FROM listing";
		query += " INNER JOIN product ON product.id = listing.product";

		List<String> conditions = new ArrayList<String>();
		// A null type throws NullPointerException here, because a switch on a String dereferences
		// it.
		switch (type) {
			case "credential":
				args.addValue("credential", credential);
				// The subquery resolves the credential's shops from the company's shop table.
				conditions.add("shop IN (SELECT id FROM shop WHERE credential = :credential)");
				break;
			case "shop":
				args.addValue("shop", shop);
				conditions.add("shop = :shop");
				break;
			case "catalog":
				args.addValue("catalog", catalog);
				conditions.add("product.catalog = :catalog");

				args.addValue("shop", shop);
				conditions.add("shop = :shop");
				break;
		}

		// Filters are derived from the pagination and bound into args; an empty string means no
		// filter applies.
		String composed = commonUtils.addQueryFilters(pagination, args, List.of(), "listing");
		if (!composed.equals("")) {
			conditions.add(composed);
		}

		if (pagination != null && pagination.getQuery() != null
				&& !pagination.getQuery().equals("")) {

			// Codes use a prefix match and text uses a contains match: the query "AB12" binds
			// codesearch "AB12%" and search "%AB12%". CONCAT_WS joins the three text columns with
			// spaces, so one pattern is tested against all three at once.
			args.addValue("codesearch", pagination.getQuery()+"%");
			args.addValue("search", "%"+pagination.getQuery()+"%");

			String search = " (listing.sku LIKE :codesearch";
			search += " OR product.sku LIKE :codesearch";
			search += " OR product.mpn LIKE :codesearch";
			search += " OR product.ean LIKE :codesearch";
			search += " OR product.isbn LIKE :codesearch";
			search += " OR CONCAT_WS(' ', listing.title";
			search += ", product.title";
			search += ", listing.message_content";
			search += ") LIKE :search)";

			conditions.add(search);
		}

		if (conditions.size() > 0) {
			query += " WHERE " + String.join(" AND ", conditions);
		}

		// Copied before ORDER BY and LIMIT are added, so the count query sees every matching row
		// rather than one page.
		String queryWithoutClauses = query;
		// The ordering passes through getQueryOrder, with newest id first as the given default.
		query += companyBaseDAO.getQueryOrder(" ORDER BY listing.id DESC ");
		query += companyBaseDAO.getQueryLimit();
		logger.debug("Listing with problem QUERY: {} [{}]", query, args.getValues());

		List<ListingView> listing = companyBaseDAO.getQueryItemsNoCount(query, ListingView.class, args);
		companyBaseDAO.getQueryCount(queryWithoutClauses, args);

		// Each row is post-processed in place; the same list instance is returned.
		for (ListingView l : listing) {
			l.translateOrEscape(commonUtils);
		}

		return listing;
	}

	/**
	 * Wraps a name in backticks and doubles any backtick inside it, so the name stays a single
	 * identifier: a`b becomes `a``b`. "*" is left bare so that "product.*" still selects all
	 * product columns.
	 */
	private static String quoteIdentifier(String name) {
		if (name.equals("*")) {
			return name;
		}
		return "`" + name.replace("`", "``") + "`";
	}

	/**
	 * Clears the message fields of the listed rows (content and code emptied, class set to "none")
	 * without touching action or active state.
	 */
	public void resetStatus(List<Long> ids)
	{
		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("message_class", "none");
		args.addValue("message_code", "");
		args.addValue("ids", ids);

		String query = "UPDATE listing SET message_content = '',  message_class = :message_class, message_code = :message_code";
		query += " WHERE id IN (:ids)";

		logger.debug("Listing reset status QUERY: {} message_class[{}] message_code[{}] ids count[{}]", query, "none", "", ids.size());
		companyBaseDAO.getNamedJdbcTemplate().update(query, args);
	}

	/**
	 * Collects the views that already have a non-empty listing_id and action "none", then sets
	 * their action to "update" in one statement. Example: views ("A", none), ("", none) and ("B",
	 * insert) give only the first id.
	 */
	public void resetActionToUpdate(List<ListingView> listingViews) throws Exception {
		List<Long> ids = new ArrayList<>();

		for (ListingView listingView : listingViews) {
			if (listingView.getListing_id() != null && !listingView.getListing_id().isEmpty() && listingView.getAction().equals("none")) {
				ids.add(listingView.getId());
			}
		}

		// With nothing collected, no statement is run.
		if (ids.isEmpty()) {
			return;
		}

		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("action", "update");
		args.addValue("ids", ids);

		String query = "UPDATE listing SET action = :action";
		query += " WHERE id IN (:ids)";

		logger.debug("resetActionToUpdate QUERY: {} ids count[{}]", query, ids.size());
		companyBaseDAO.getNamedJdbcTemplate().update(query, args);
	}
	/**
	 * Runs the temporary-table build, the aggregation, the final query and the drop inside one
	 * companyTransactionManager transaction. This keeps them on one connection, which MySQL
	 * temporary tables need because they are visible only to the connection that created them.
	 */
	@Transactional("companyTransactionManager")
	public List<Map<String, Object>> loadPresaleStatistic() throws BaseException {
		return loadPresaleStatistic_new();
	}

	private List<Map<String, Object>> loadPresaleStatistic_new() throws BaseException
	{
		MapSqlParameterSource argsNull = new MapSqlParameterSource();
		// Drops any table left under this session's name first, so the create below does not fail
		// on an existing table.
		companyBaseDAO.getNamedJdbcTemplate().update("drop table if exists `dashboard_listing_counters_"+session.getSessionId()+"`", argsNull);

		String temp_table_query = "create temporary table";
		temp_table_query += " `dashboard_listing_counters_"+session.getSessionId()+"`";
		temp_table_query += " (shop bigint unsigned, catalog bigint unsigned, message_class char(7), active char(100), action char(6), listing_count bigint unsigned";
		temp_table_query += ", key `shop` (shop)";
		temp_table_query += ", key `catalog` (catalog)";
		temp_table_query += " ) ENGINE=InnoDB DEFAULT CHARSET=utf8";

		companyBaseDAO.getNamedJdbcTemplate().update(temp_table_query, argsNull);

		// Each temporary row holds the count of listings per shop, catalog, message_class, active
		// and action, leaving out rows whose skip is not 0. The final query sums these counts
		// instead of scanning listing again.
		String aggregate_query = "insert into `dashboard_listing_counters_"+session.getSessionId()+"`";
		aggregate_query += " select listing.shop, listing.catalog, message_class, active as active, action, COUNT(1) AS listing_count from";
		aggregate_query += " listing  where skip = 0 group by shop, catalog, message_class, active, action";
		companyBaseDAO.getNamedJdbcTemplate().update(aggregate_query, argsNull);

		// Only pre_sales shops feed the master-data lookups, and their channel and credential ids
		// are deduplicated before fetching.
		List<Shop> shops = companyBaseDAO.getQueryItems("select * from shop where used_for = 'pre_sales'", Shop.class);

		SrMasterJoinDaoHelper srMasterJoinDaoHelper = new SrMasterJoinDaoHelper(masterBaseDao_ro);

		SrMasterJoinDaoHelper.TableJoiner<Channel>  channelsJoin = srMasterJoinDaoHelper.getChannelsJoinByChannels(shops.stream().map(Shop::getChannel).distinct().collect(Collectors.toList()));

		// Marketplaces are looked up from the channels found, not from the shops directly.
		SrMasterJoinDaoHelper.TableJoiner<Marketplace> marketplacesJoin = srMasterJoinDaoHelper.getMarketplaceJoinByChannels(channelsJoin.getIds());

		SrMasterJoinDaoHelper.TableJoiner<Credential> credentialsJoin = srMasterJoinDaoHelper.getCredentialJoinByCredentials(shops.stream().map(Shop::getCredential).distinct().collect(Collectors.toList()));

		// The final query inner-joins all three master sets, so when any of them is empty it
		// returns an empty list without running that query.
		if (credentialsJoin.getIds().isEmpty()) {
			return new ArrayList<Map<String, Object>>();
		}

		if (channelsJoin.getIds().isEmpty()) {
			return new ArrayList<Map<String, Object>>();
		}

		if (marketplacesJoin.getIds().isEmpty()) {
			return new ArrayList<Map<String, Object>>();
		}

		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("status", "valid");
		args.addValue("shop_status", "active");
		args.addValue("shop_catalog_status", "active");
		args.addValue("catalog_status", "active");
		args.addValue("presales", "pre_sales");
		// The error and fatal classes count as errors, and the close and delete actions both count
		// toward close.
		List<String> statusClass = new ArrayList<String>();
		statusClass.add("error");
		statusClass.add("fatal");
		args.addValue("insertion_status", statusClass);
		args.addValue("insert", "insert");
		args.addValue("update", "update");
		List<String> close = new ArrayList<String>();
		close.add("close");
		close.add("delete");
		args.addValue("close", close);

		// Appended inside the CASE conditions of errors, insert, update and close, so those
		// columns count only where shop, shop_catalog and catalog are all active; listing and
		// insertions count regardless of status.
		String status = " AND shop.status = :shop_status";
		status += " AND shop_catalog.status = :shop_catalog_status";
		status += " AND catalog.status = :catalog_status";


		String query = "SELECT marketplace.name AS marketplace, channel.country, catalog.name AS catalog, channel.name AS channel, marketplace.code";
		// The credential's display name falls back from label to email to merchant_id whenever the
		// earlier one is empty.
		query += ", IF(credential.label <> '', credential.label, IF(credential.email <> '', credential.email, credential.merchant_id)) AS credential";
		query += ", sum(listing.listing_count) AS listing";
		// A CASE with no ELSE yields NULL, so a group with no matching rows gets a NULL sum;
		// normalizeData turns those into 0.
		query += ", sum(CASE WHEN active = 1 THEN listing.listing_count END) AS insertions";
		query += ", sum(CASE WHEN message_class IN (:insertion_status) " + status + " THEN listing.listing_count END) AS errors";
		query += ", sum(CASE WHEN action = :insert " + status + " THEN listing.listing_count END) AS `insert`";
		query += ", sum(CASE WHEN active = 1 AND action = :update " + status + " THEN listing.listing_count END) AS `update`";
		query += ", sum(CASE WHEN active = 1 AND action IN (:close) " + status + " THEN listing.listing_count END) AS `close`";
		query += " FROM `dashboard_listing_counters_"+session.getSessionId()+"` listing";
		query += " INNER JOIN shop ON shop.id = listing.shop";
		query += " INNER JOIN catalog ON catalog.id = listing.catalog";
		query += " INNER JOIN shop_catalog ON shop_catalog.catalog = listing.catalog AND shop_catalog.shop = listing.shop";
		// The fetched master objects are written out as derived tables by unionBuilder, one named
		// column per with() call, so the query can join them as channel, credential and
		// marketplace.
		query += "   inner join (" + channelsJoin.unionBuilder().with("id", Channel::getId).with("marketplace", Channel::getMarketplace).with("country", Channel::getCountry).with("name", Channel::getName).generate() + "   ) as channel ON channel.id = shop.channel ";
		query += "   inner join (" + credentialsJoin.unionBuilder().with("id", EntityBase::getId).with("email", Credential::getEmail).with("merchant_id", Credential::getMerchant_id).with("marketplace", Credential::getMarketplace).with("status", Credential::getStatus).with("label", Credential::getLabel).generate() + "   ) as credential ON credential.id = shop.credential ";
		query += "   inner join (" + marketplacesJoin.unionBuilder().with("id", Marketplace::getId).with("name", Marketplace::getName).with("code", Marketplace::getCode).generate() + "   ) as marketplace ON marketplace.id = credential.marketplace ";
		query += " WHERE credential.status = :status AND shop.used_for = :presales";
		// Gives one row per marketplace, credential, country and catalog; HAVING drops the groups
		// that have no active listing.
		query += " GROUP BY marketplace.id, credential.id, channel.country, catalog.id";
		query += " HAVING insertions > 0";

		logger.debug("PreSales get Dashboard QUERY: {} [{}]", query, args.getValues());
		// The logged query above does not yet include this ordering, whose default is marketplace
		// ascending.
		query += companyBaseDAO.getQueryOrder(" ORDER BY marketplace ASC ");
		List<Map<String, Object>> data = companyBaseDAO.getNamedJdbcTemplate().queryForList(query, args);

		// The table is dropped after the rows are read, since the session-named table would
		// otherwise remain on the connection.
		companyBaseDAO.getNamedJdbcTemplate().update("drop table if exists `dashboard_listing_counters_"+session.getSessionId()+"`", argsNull);

		data = normalizeData(data);

		return data;
	}

	/**
	 * Folds the grouped rows into one record per marketplace and credential pair. The first row of
	 * each pair becomes the output record itself, keeping its other columns such as channel and
	 * code, and the six counters of later rows are added to it. Every row must have a non-null
	 * country and catalog, since toString is called on them.
	 */
	private List<Map<String, Object>> normalizeData(List<Map<String, Object>> data) throws BaseException
	{
		Map<String, Integer> map = new HashMap<>();

		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for(int i = 0; i < data.size(); i++) {
			Map<String,Object> rec = data.get(i);

			// Grouping key, e.g. marketplace "Ebay" with credential "shop1" gives "Ebay|shop1".
			String id = rec.get("marketplace")+"|"+rec.get("credential");

			Integer index = map.get(id);

			// Counter reader: null becomes 0, any Number is widened to long, and any other type
			// raises IllegalArgumentException naming the row and the value's class.
			BiFunction<Map<String,Object>,String,Long> getLongColumn = (row,k)-> {
				Object value = row.get(k);
				if (value == null) {
					return 0L;
				}
				if (value instanceof Long) {
					return Long.class.cast(value);
				}
				if (value instanceof Number) {
					return Number.class.cast(value).longValue();
				}
				throw new IllegalArgumentException(row+"|"+value.getClass());
			};

			Map<String,Object> orec = null;
			if (index != null) {
				orec = out.get(index);
				orec.put("listing", getLongColumn.apply(orec, "listing")+getLongColumn.apply(rec, "listing"));
				orec.put("insertions", getLongColumn.apply(orec, "insertions")+getLongColumn.apply(rec, "insertions"));
				orec.put("insert", getLongColumn.apply(orec, "insert")+getLongColumn.apply(rec, "insert"));
				orec.put("update", getLongColumn.apply(orec, "update")+getLongColumn.apply(rec, "update"));
				orec.put("close", getLongColumn.apply(orec, "close")+getLongColumn.apply(rec, "close"));
				orec.put("errors", getLongColumn.apply(orec, "errors")+getLongColumn.apply(rec, "errors"));
			} else {
				// First row for this key: its counters are normalized to Long and its position in
				// out is remembered for later rows.
				orec = rec;
				orec.put("listing", getLongColumn.apply(orec, "listing"));
				orec.put("insertions", getLongColumn.apply(orec, "insertions"));
				orec.put("insert", getLongColumn.apply(orec, "insert"));
				orec.put("update", getLongColumn.apply(orec, "update"));
				orec.put("close", getLongColumn.apply(orec, "close"));
				orec.put("errors", getLongColumn.apply(orec, "errors"));

				map.put(id, out.size());
				out.add(orec);
			}

			// "countries" maps each country value to its own six counters, which are added to row
			// by row.
			Map<String,Object> countries = null;
			if(orec.get("countries")==null) {
				countries = new HashMap<String,Object>();
				orec.put("countries", countries);
			} else {
				countries =(Map<String, Object>) orec.get("countries");
			}

			Map<String,Object> object = null;
			if (countries.get(rec.get("country").toString()) == null) {
				object = new HashMap<String, Object>();
				object.put("listing", getLongColumn.apply(rec, "listing"));
				object.put("insertions", getLongColumn.apply(rec, "insertions"));
				object.put("insert", getLongColumn.apply(rec, "insert"));
				object.put("update", getLongColumn.apply(rec, "update"));
				object.put("close", getLongColumn.apply(rec, "close"));
				object.put("errors", getLongColumn.apply(rec, "errors"));
			} else {
				object = (Map<String, Object>) countries.get(rec.get("country").toString());
				object.put("listing", getLongColumn.apply(object, "listing")+getLongColumn.apply(rec, "listing"));
				object.put("insertions", getLongColumn.apply(object, "insertions")+getLongColumn.apply(rec, "insertions"));
				object.put("insert", getLongColumn.apply(object, "insert")+getLongColumn.apply(rec, "insert"));
				object.put("update", getLongColumn.apply(object, "update")+getLongColumn.apply(rec, "update"));
				object.put("close", getLongColumn.apply(object, "close")+getLongColumn.apply(rec, "close"));
				object.put("errors", getLongColumn.apply(object, "errors")+getLongColumn.apply(rec, "errors"));
			}
			countries.put(rec.get("country").toString(), object);

			// The record also gets a top-level key equal to the country, holding summed
			// insertions. Example: rows for DE with insertions 3 and 5 and for FR with 2 give
			// "DE"=8 and "FR"=2.
			Long country = 0L;
			if (orec.get(rec.get("country").toString())!= null) {
				country = (Long) orec.get(rec.get("country").toString());
			}
			orec.put(rec.get("country").toString(), country + getLongColumn.apply(rec, "insertions"));

			// "catalogs" does the same per catalog name, and a top-level key named after the
			// catalog sums its insertions.
			Map<String,Object> catalogs = null;
			if(orec.get("catalogs")==null) {
				catalogs = new HashMap<String,Object>();
				orec.put("catalogs", catalogs);
			} else {
				catalogs = (Map<String, Object>) orec.get("catalogs");
			}

			Map<String,Object> catalog_object = null;
			if(catalogs.get(rec.get("catalog").toString())==null) {
				catalog_object = new HashMap<String, Object>();
				catalog_object.put("listing", getLongColumn.apply(rec, "listing"));
				catalog_object.put("insertions", getLongColumn.apply(rec, "insertions"));
				catalog_object.put("insert", getLongColumn.apply(rec, "insert"));
				catalog_object.put("update", getLongColumn.apply(rec, "update"));
				catalog_object.put("close", getLongColumn.apply(rec, "close"));
				catalog_object.put("errors", getLongColumn.apply(rec, "errors"));
			} else {
				catalog_object = (Map<String, Object>) catalogs.get(rec.get("catalog").toString());
				catalog_object.put("listing", getLongColumn.apply(catalog_object, "listing")+getLongColumn.apply(rec, "listing"));
				catalog_object.put("insertions", getLongColumn.apply(catalog_object, "insertions")+getLongColumn.apply(rec, "insertions"));
				catalog_object.put("insert", getLongColumn.apply(catalog_object, "insert")+getLongColumn.apply(rec, "insert"));
				catalog_object.put("update", getLongColumn.apply(catalog_object, "update")+getLongColumn.apply(rec, "update"));
				catalog_object.put("close", getLongColumn.apply(catalog_object, "close")+getLongColumn.apply(rec, "close"));
				catalog_object.put("errors", getLongColumn.apply(catalog_object, "errors")+getLongColumn.apply(rec, "errors"));
			}
			catalogs.put(rec.get("catalog").toString(), catalog_object);

			Long catalog = 0L;
			if (orec.get(rec.get("catalog").toString()) != null) {
				catalog = (Long) orec.get(rec.get("catalog").toString());
			}
			orec.put(rec.get("catalog").toString(), catalog + getLongColumn.apply(rec, "insertions"));
		}

		return out;
	}

	/**
	 * Returns listings to an unpublished state: inactive, empty listing_id, action and status
	 * "none", message fields cleared and run_request 0. It returns the number of rows updated.
	 */
	public Integer releaseListings(List<Long> ids) throws Exception {
		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("active", 0);
		args.addValue("listing_id", "");
		args.addValue("action", "none");
		args.addValue("status", "none");
		args.addValue("message_code", "");
		args.addValue("message_class", "none");
		args.addValue("message_content", "");
		args.addValue("run_request", 0);
		args.addValue("ids", ids);

		String query = "UPDATE listing SET active = :active, listing_id = :listing_id, action = :action, status = :status, message_code = :message_code, message_class = :message_class, message_content = :message_content, run_request = :run_request ";
		query += " WHERE id IN (:ids)";

		logger.debug("Release listing QUERY: {} ids count[{}]", query, ids.size());
		Integer completed = companyBaseDAO.getNamedJdbcTemplate().update(query, args);
		return completed;
	}


	/**
	 * Makes a listing send its images again, choosing the method by the marketplace code reached
	 * through its shop and channel. A missing listing does nothing; the shop, channel and
	 * marketplace are expected to exist.
	 */
	public void  removePublishedImages(Long listingId) {
				Listing listing = companyBaseDAO.getItem(listingId, Listing.class);
				if (listing == null) {
					return;
				}

				Shop shop = companyBaseDAO.getItem(listing.getShop(), Shop.class);
				Channel channel = masterBaseDao_ro.getItem(shop.getChannel(), Channel.class);
				Marketplace marketpace = masterBaseDao_ro.getItem(channel.getMarketplace(), Marketplace.class);

				// if ebay, drop the published image info and mark for update
				// if woocommerce, flag force_sending_images and mark for update
				if (marketpace.getCode().equals("Ebay")) {
					MapSqlParameterSource args = new MapSqlParameterSource();
					List<Long> ids = List.of(listingId);
					args.addValue("ids", ids);
					String query = " UPDATE listing ";
					// json_remove drops only the ebay_eps_info key. The action becomes update only
					// when none is pending, so a pending insert or close is kept.
					query += " SET    driver_data = json_remove(driver_data, '$.ebay_eps_info'), ";
					query += "  action = if (action = 'none', 'update', action) ";
					query += " WHERE id IN (:ids)";

					logger.debug("Upload listing images QUERY: {} ids count[{}]", query, ids.size());
					companyBaseDAO.getNamedJdbcTemplate().update(query, args);
					return;
				}

				if (marketpace.getCode().equals("Woocommerce")) {
					listing.getDriver_data().withObjectProperty("woocommerce").put("force_sending_images", true);
					if (listing.getAction().equals("none")) {
						listing.setAction("update");
					}
					// Only driver_data and action are written; the loaded listing's other columns
					// stay as stored.
					companyBaseDAO.updateItem(listing, new String[]{"driver_data", "action"});
					return;
				}


				// Any other marketplace is left unchanged and only an error is logged.
				logger.error("called removePublishedImages for listing {} that belong to unsupported marketplace {}", listingId, marketpace.getCode());
	}

}
