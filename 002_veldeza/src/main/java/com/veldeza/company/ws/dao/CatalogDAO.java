/*
 * Provides catalog data access for the current company's database. It builds named-parameter SQL
 * for catalogs, catalog categories, brands and shop links, runs it through companyBaseDAO, and
 * reads channel, marketplace and credential details from the master database through
 * masterBaseDao_ro. Most list methods follow one pattern: hand the Pagination to companyBaseDAO,
 * build the SELECT list from checked projections, collect WHERE conditions joined by AND, then
 * append the order and limit clauses that companyBaseDAO returns. Many methods first point
 * companyBaseDAO at the session company's database with setDbName. Two methods fetch shop
 * templates and rules over HTTP from a configured URL, and a cache remembers per marketplace code
 * whether shops need a category map.
 */
package com.veldeza.company.ws.dao;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.io.CharStreams;
import com.veldeza.common.CommonCore;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.dao.VeldeZaRowMapper;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.company.Catalog;
import com.veldeza.common.model.db.company.Catalog_category;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Company_sr_service;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.common.model.db.master.Marketplace;
import com.veldeza.company.template.controller.ShopTemplate;
import com.veldeza.company.template.controller.ShopTemplateRule;
import com.veldeza.company.ws.view.CatalogView;
import com.veldeza.marketplace.MarketplaceDriver;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.dao.Catalog_templateDAO;
import com.veldeza.master.ws.dao.Channel_categoryDAO;
import com.veldeza.webcommon.WebCommonUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class CatalogDAO {

	private static final Logger logger = LoggerFactory.getLogger(CatalogDAO.class.getName());


	/**
	 * Supplies the current company; its db_sr_company name selects the database for writes and
	 * qualifies some column names.
	 */
	@Autowired
	private SessionManager session;

	/**
	 * Used for pagination filters, the admin check, property lookup and admin notification emails.
	 */
	@Autowired
	private WebCommonUtils commonUtils;

	/**
	 * Read-only master-database DAO, used for channel, marketplace, credential and company service
	 * lookups.
	 */
	@Autowired
	@Qualifier("sr_master_baseDao_ro")
	private MasterBaseDao masterBaseDao_ro;

	/**
	 * Company-database DAO shared by every method here; many methods set its database name or
	 * pagination just before using it.
	 */
	@Autowired
	@Qualifier("sr_company_baseDao")
	protected CompanyBaseDao companyBaseDAO;

	/**
	 * Resolves a catalog's template id into the template object set on each returned CatalogView.
	 */
	@Autowired
	private Catalog_templateDAO catalogTemplateDAO;

	/**
	 * Caches, per marketplace code, whether shops need a category map. The builder sets no expiry
	 * or size limit, so each code is looked up once and kept for the life of this bean.
	 */
	private LoadingCache<String, Boolean> isShopCategoryMapRequired = CacheBuilder.newBuilder()
			.build(
					CacheLoader.from(code -> {
						// A lookup failure is reported by email and log and then answered with
						// TRUE; that value is cached like a normal result, so the failing code is
						// not retried.
						try {
							return MarketplaceDriver.isShopCategoryMapRequired(code);
						} catch (Exception e) {
							String message = "Unable to get isShopCategoryMapRequired: " + code + ": " + e.getLocalizedMessage();
							commonUtils.sendAdminNotificationEmail("WARN", message, message,e);
							logger.error("Error during isShopCategoryMapRequired for {}", code, e);
							return Boolean.TRUE;
						}
					}));

	@Autowired
	protected Channel_categoryDAO channel_categoryDAO;

	/**
	 * Accepts a projection only if it is letters, digits and underscores, because it is pasted
	 * into SQL as a column name and cannot be bound as a parameter. Null, or text such as "name,
	 * price" or "id;", raises IllegalArgumentException.
	 */
	private static String columnName(String projection) {
		if (projection == null || !projection.matches("[A-Za-z0-9_]+")) {
			throw new IllegalArgumentException("Invalid projection " + projection);
		}
		return projection;
	}

	/**
	 * Lists the categories of one catalog. With projections the SELECT holds only those
	 * catalog_category columns, otherwise all of them. The catalog id is always a condition; a
	 * non-empty search text adds a LIKE over the three category levels, and pagination filters are
	 * ANDed in.
	 */
	public List<Catalog_category> getCatalogCategories(Long id, Pagination pagination, List<String> projections) {
		try {
			// Hands the pagination to companyBaseDAO ahead of the order and limit clauses taken
			// from it below.
			companyBaseDAO.setPagination(pagination);
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("id", id);
			String query = "SELECT ";
			if (projections != null && !projections.isEmpty()) {
				String separator = "";
				for (String projection : projections) {
					// For projections [id, category1] this builds "SELECT catalog_category.id,
					// catalog_category.category1"; the separator is empty only before the first
					// column.
					query += separator + "catalog_category." + columnName(projection);
					separator = ", ";
				}
			} else {
				query += " catalog_category.*";
			}
			query += " FROM catalog_category";

			List<String> conditions = new ArrayList<>();

			conditions.add("catalog_category.catalog = :id");
			if (pagination != null && pagination.getQuery() != null && !pagination.getQuery().equals("")){
				// Wrapped in % so the text may match anywhere: a query of "shoe" binds "%shoe%".
				args.addValue("search", "%" + pagination.getQuery() + "%");
				// CONCAT_WS joins the three levels with spaces and skips NULL levels, so one
				// search can hit any level.
				String search = " CONCAT_WS(' ', catalog_category.category1";
				search += ", catalog_category.category2";
				search += ", catalog_category.category3";
				search += ") LIKE :search";
				conditions.add(search);
			}

			// Extra pagination filters come back as one SQL fragment, empty when there are none;
			// an empty fragment is not added, or the joined WHERE would end in a dangling AND.
			String composed = commonUtils.addQueryFilters(pagination, args, new ArrayList<>(), "catalog_category");
			if(!composed.equals("")) {
				conditions.add(composed);
			}

			// Always true here, since the catalog condition is added first.
			if (conditions.size() > 0) {
				query += " WHERE " + String.join(" AND ", conditions);
			}

			// The three-level ascending order is passed to companyBaseDAO as a default, and the
			// ORDER BY clause it returns is appended.
			query += companyBaseDAO.getQueryOrder(" ORDER BY catalog_category.category1 ASC, catalog_category.category2 ASC, catalog_category.category3 ASC");
			query += companyBaseDAO.getQueryLimit();

			logger.debug("Catalog Categories get List QUERY: {} [{}]", query, args.getValues());

			List<Catalog_category> catalogCategories = companyBaseDAO.getQueryItems(query, Catalog_category.class, args);
			return catalogCategories;
		} catch (RuntimeException e) {
			// Logs with the inputs and rethrows the same exception, so callers still see the
			// original type.
			logger.error("error getCatalogCategories for {} {} {}", id, pagination, projections, e);
			throw e;
		}
	}

	/**
	 * Lists the distinct brands of a catalog's products. Without projections each brand appears
	 * three times, as id, label and value; with projections, distinct applies to the chosen
	 * product columns instead. Only an order clause is appended, no limit clause, so every
	 * matching row is returned.
	 */
	public List<Map<String, Object>> getBrands(Long id, Pagination pagination, List<String> projections) {
		List<Map<String, Object>> brands = null;
		try {
			companyBaseDAO.setPagination(pagination);
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("id", id);
			String query = "SELECT distinct ";
			if (projections != null && !projections.isEmpty()) {
				String separator = "";
				for (String projection : projections) {
					query += separator + "product." + columnName(projection);
					separator = ", ";
				}
			} else {
				query += " product.brand as id, product.brand as label, product.brand as value ";
			}
			query += " FROM product";

			List<String> conditions = new ArrayList<>();

			conditions.add("product.catalog = :id");
			if (pagination != null && pagination.getQuery() != null && !pagination.getQuery().equals("")){
				args.addValue("search", "%" + pagination.getQuery() + "%");
				// The unqualified brand resolves to product.brand, as product is the only table in
				// the query.
				String search = " brand LIKE :search";
				conditions.add(search);
			}

			String composed = commonUtils.addQueryFilters(pagination, args, new ArrayList<>(), "product");
			if(!composed.equals("")) {
				conditions.add(composed);
			}

			if (conditions.size() > 0) {
				query += " WHERE " + String.join(" AND ", conditions);
			}

			query += companyBaseDAO.getQueryOrder(" ORDER BY product.brand ASC");

			logger.debug("Catalog Categories get List QUERY: {} [{}]", query, args.getValues());

			// Rows come back as column-name maps, so the aliases id, label and value become the
			// map keys.
			brands = companyBaseDAO.getNamedJdbcTemplate().queryForList(query, args);
		} catch (RuntimeException e) {
			logger.error("error getBrands for {} {} {}", id, pagination, projections, e);
			throw e;
		}
		return brands;
	}

	/**
	 * Inserts categories whose id is zero or less and updates the rest, in one company-database
	 * transaction rolled back on any exception. The projections list is changed in place by adding
	 * "modified", so the caller sees the extra entry and an immutable list fails like any other
	 * error. Every failure is rethrown as BaseException UNABLE_TO_SAVE_CATALOG_CATEGORIES, keeping
	 * the original message.
	 */
	@Transactional(value = "companyTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = java.lang.Exception.class)
	public List<Catalog_category> upsertCatalogCategories(List<Catalog_category> categories, List<String> projections) throws BaseException {
		try {
			projections.add("modified");
			for (Catalog_category category : categories) {
				// An id of 0 or less marks a new row; new rows get both created and modified set
				// to now.
				if (category.getId() <= 0) {
					category.setCreated(new Date());
					category.setModified(new Date());
					// The returned item is assigned only to the loop variable; the method returns
					// the original list, not the values that insertCategory and updateCategory
					// return.
					category = insertCategory(category);
				} else {
					category.setModified(new Date());
					category = updateCategory(category, projections);
				}
			}
			return categories;
		} catch (BaseException e) {
			// A BaseException from below is re-wrapped with this method's code, carrying its
			// original message and cause.
			throw new BaseException("UNABLE_TO_SAVE_CATALOG_CATEGORIES", "sr_company_ws.error.catalog", e.getOriginalMessage(), e.getException());
		} catch (Exception e) {
			throw new BaseException("UNABLE_TO_SAVE_CATALOG_CATEGORIES", "sr_company_ws.error.catalog", e.getLocalizedMessage(), e);
		}
	}


	/**
	 * Lists catalogs, optionally only the given columns, filtered by a name search and pagination
	 * filters; for users who are not admins, catalogs whose status is disabled are left out. Each
	 * result then gets its template by a separate lookup.
	 */
	public List<CatalogView> getCatalogs(Pagination pagination, List<String> projections) {
		List<CatalogView> catalogs = null;
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();
			companyBaseDAO.setPagination(pagination);
			String query = "SELECT ";
			if (projections != null && !projections.isEmpty()) {
				String separator = "";
				for (String projection : projections) {
					query += separator + "catalog." + columnName(projection);
					separator = ", ";
				}
			} else {
				query += "catalog.*";
			}
			query += " FROM catalog";

			// Unlike the other lists this one can have no conditions at all, in which case no
			// WHERE clause is added.
			List<String> conditions = new ArrayList<>();


			if (pagination != null && pagination.getQuery() != null && !pagination.getQuery().equals("")){
				args.addValue("search", "%" + pagination.getQuery() + "%");
				String search = " CONCAT_WS(' ', catalog.name";
				search += ") LIKE :search";
				conditions.add(search);
			}

			String composed = commonUtils.addQueryFilters(pagination, args, new ArrayList<>(), "catalog");
			if(!composed.equals("")) {
				conditions.add(composed);
			}

			// The unqualified status resolves to catalog.status, as catalog is the only table.
			if(!commonUtils.isAdmin()) {
				conditions.add(" status not in ('disabled')");
			}

			if (conditions.size() > 0) {
				query += " WHERE " + String.join(" AND ", conditions);
			}

			query += companyBaseDAO.getQueryOrder(" ORDER BY catalog.name ASC ");
			query += companyBaseDAO.getQueryLimit();

			logger.debug("Catalogs get List QUERY: {} [{}]", query, args.getValues());

			catalogs = companyBaseDAO.getQueryItems(query, CatalogView.class, args);
			// One template lookup per row, so a page of n catalogs costs n further calls.
			for (CatalogView catalog : catalogs) {
				catalog.setTemplate(catalogTemplateDAO.getCatalog_template(catalog.getCatalog_template()));
			}
		} catch (RuntimeException e) {
			logger.error("error getCatalogs for {} {}", pagination, projections, e);
			throw e;
		}

		return catalogs;
	}

	public Catalog getCatalogById(Long id) {
		return companyBaseDAO.getItem(id, Catalog.class);
	}

	/**
	 * Same lookup restricted to the given columns; updateCatalogAsActive uses it with id, status
	 * and setting.
	 */
	public Catalog getCatalogById(Long id, List<String> projections) {
		return companyBaseDAO.getItem(id, Catalog.class, projections);
	}

	/**
	 * Fetches one catalog by id with its template set, or null when no row matches. Chosen
	 * projections and the id condition are qualified with the session company's database name, so
	 * a session company must be present.
	 */
	public CatalogView getCatalog(Long id, List<String> projections) {
		CatalogView catalog = null;
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("id", id);
			Company company = session.getCompany();
			String dbName = company.getDb_sr_company();

			String query = "SELECT ";
			if (projections != null && !projections.isEmpty()) {
				String separator = "";
				for (String projection : projections) {
					query += separator + dbName + ".catalog." + columnName(projection);
					separator = ", ";
				}
			} else {
				query += " catalog.*";
			}
			query += " FROM catalog";

			List<String> conditions = new ArrayList<>();

			conditions.add(dbName + ".catalog.id = :id");

			if (conditions.size() > 0) {
				query += " WHERE " + String.join(" AND ", conditions);
			}

			logger.debug("Catalogs get QUERY: {} [{}]", query, args.getValues());

			catalog = companyBaseDAO.getQueryItem(query, CatalogView.class, args);
			// Only a found catalog gets its template; a missing one is returned as null.
			if (catalog != null) {
				catalog.setTemplate(catalogTemplateDAO.getCatalog_template(catalog.getCatalog_template()));
			}

		} catch (RuntimeException e) {
			logger.error("error getCatalog for {} {}", id, projections, e);
			throw e;
		}

		return catalog;
	}

	/**
	 * Finds the active catalog of type danea whose JSON setting holds the given uuid under key,
	 * returns null if none matches, and otherwise sets its template.
	 */
	public CatalogView getDaneaCatalog(String uuid) {
		CatalogView catalog = null;
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("status", "active");
			args.addValue("type", "danea");
			args.addValue("key", uuid);

			String query = "SELECT ";
			query += " catalog.*";

			query += " FROM catalog";

			List<String> conditions = new ArrayList<>();

			conditions.add("catalog.status = :status");
			conditions.add("catalog.catalog_type = :type");

			// JSON_VALUE extracts setting.key as unquoted text, so it compares directly with the
			// bound uuid string.
			conditions.add("JSON_VALUE(catalog.setting, '$.key') = :key");

			if (conditions.size() > 0) {
				query += " WHERE " + String.join(" AND ", conditions);
			}

			logger.debug("Get Danea Catalog QUERY: {} [{}]", query, args.getValues());

			catalog = companyBaseDAO.getQueryItem(query, CatalogView.class, args);
			if (catalog == null) {
				return null;
			}

			catalog.setTemplate(catalogTemplateDAO.getCatalog_template(catalog.getCatalog_template()));
		} catch (RuntimeException e) {
			logger.error("error getDaneaCatalog for {}", uuid, e);
			throw e;
		}
		return catalog;
	}

	/**
	 * Deletes by id in the session company's database; a runtime failure is rethrown with the
	 * catalog id in the message and the original as cause.
	 */
	public boolean delete(Catalog catalog) {
		try {
			Company company = session.getCompany();
			String dbName = company.getDb_sr_company();

			// Points companyBaseDAO at the session company's database before the delete.
			companyBaseDAO.setDbName(dbName);

			return companyBaseDAO.deleteItem(catalog.getId(), Catalog.class);
		} catch (RuntimeException e) {
			throw new RuntimeException("Error while deleting catalog " + catalog.getId(), e);
		}
	}

	/**
	 * Uses the session company and delegates to the two-argument form.
	 */
	public Catalog insert(Catalog catalog) {
		return insert(session.getCompany(), catalog);
	}

	/**
	 * Takes the company explicitly, so it needs no session, and returns whatever insertItem
	 * returns.
	 */
	public Catalog insert(Company company, Catalog catalog) {
		companyBaseDAO.setDbName(company.getDb_sr_company());
		Catalog newItem = companyBaseDAO.insertItem(catalog, Catalog.class);
		return newItem;
	}

	/**
	 * Passes the listed projections to updateItem, in the session company's database, using the
	 * catalog's own id.
	 */
	public Catalog update(Catalog catalog, List<String> projections) {
		Company company = session.getCompany();
		companyBaseDAO.setDbName(company.getDb_sr_company());
		Catalog updatedItem = companyBaseDAO.updateItem(catalog.getId(), catalog, Catalog.class, projections);
		return updatedItem;
	}

	/**
	 * Lists the shop links of a catalog as row maps, enriched from the master database. Company
	 * rows bring the shop's channel and credential ids and a rule count; channels, marketplaces
	 * and credentials for all those ids are then loaded through three joiners rather than per row.
	 * Links whose channel is missing or not active are dropped; each kept row gains marketplace
	 * fields, account, country, description and categoryMapRequired, and the list is sorted by
	 * description. No limit clause is appended.
	 */
	public List<Map<String, Object>> getCatalogShops(Long id, Pagination pagination) {
		try {
			logger.info("getCatalogShops for {}",id);
			MapSqlParameterSource args = new MapSqlParameterSource();
			companyBaseDAO.setPagination(pagination);

			String queryCompany = " SELECT shop_catalog.* " +
					" , shop.channel as channel_id " +
					" , shop.credential as credential_id " +

					" , (SELECT COUNT(*) FROM shop_rule WHERE shop_rule.shop_catalog = shop_catalog.id) as numberOfRules " +

					" , catalog.catalog_type as catalog_type " +
					" , catalog.channel as catalog_channel " +

					" FROM shop_catalog " +
					" INNER JOIN catalog ON catalog.id = shop_catalog.catalog " +
					" INNER JOIN shop ON shop.id = shop_catalog.shop ";

			List<String> conditions = new ArrayList<>();

			conditions.add("shop_catalog.catalog = :catalog");
			args.addValue("catalog", id);

			// Pagination filters are built against the catalog table alias.
			String composed = commonUtils.addQueryFilters(pagination, args, new ArrayList<>(), "catalog");
			if(!composed.equals("")) {
				conditions.add(composed);
			}

			if (conditions.size() > 0) {
				queryCompany += " WHERE " + String.join(" AND ", conditions);
			}

			logger.debug("Catalog Shops get List QUERY: {} [{}]", queryCompany, args.getValues());

			List<Map<String, Object>> catalogShops = companyBaseDAO.getNamedJdbcTemplate().queryForList(queryCompany, args);
			logger.info("found {} catalog shops for {}",catalogShops.size(),id);
			// Distinct ids keep the batch lookups small; ids are read as Number and widened to
			// long whatever numeric type the driver returns.
			List<Long> channelsIdList = catalogShops.stream()
					.map(cs -> Number.class.cast(cs.get("channel_id")))
					.map(n -> n.longValue())
					.distinct()
					.collect(Collectors.toList());
			List<Long> credentialIdList = catalogShops.stream()
					.map(cs -> Number.class.cast(cs.get("credential_id")))
					.map(n -> n.longValue())
					.distinct()
					.collect(Collectors.toList());
			// The three joiners are built from the id lists up front, and the stream below only
			// calls getById on them.
			SrMasterJoinDaoHelper.TableJoiner<Channel> channelsJoin = new SrMasterJoinDaoHelper(masterBaseDao_ro).getChannelsJoinByChannels(channelsIdList);
			SrMasterJoinDaoHelper.TableJoiner<Marketplace> marketplaceJoin = new SrMasterJoinDaoHelper(masterBaseDao_ro).getMarketplaceJoinByChannels(channelsIdList);
			SrMasterJoinDaoHelper.TableJoiner<Credential> credentialJoin = new SrMasterJoinDaoHelper(masterBaseDao_ro).getCredentialJoinByCredentials(credentialIdList);


			catalogShops = catalogShops.stream()
					.filter(shop_catalog -> {
						Number channel_id = Number.class.cast(shop_catalog.get("channel_id"));
						Channel channel = channelsJoin.getById(channel_id);
						if (channel == null) {
							return false;
						}
						if (!channel.getStatus().equals("active")) { // skip non active channel
							return false;
						}
						return true;
					})
					.map(shop_catalog -> {
						logger.info("start filling shop_catalog {}",shop_catalog.get("id"));
						Number channel_id = Number.class.cast(shop_catalog.get("channel_id"));
						Channel channel = channelsJoin.getById(channel_id);
						// channel is non-null here because the filter above dropped links without
						// one.
						Marketplace marketplace = marketplaceJoin.getById(channel.getMarketplace());
						shop_catalog.put("marketplace_type", marketplace.getMarketplace_type());
						shop_catalog.put("marketplace_code", marketplace.getCode());
						Number credential_id = Number.class.cast(shop_catalog.get("credential_id"));
						String marketplace_name = marketplace.getName();
						shop_catalog.put("marketplace_name", marketplace_name);
						Credential credential = credentialJoin.getById(credential_id);
						if (credential != null) {
							String email = credential.getEmail();
							String merchant_id = credential.getMerchant_id();
							// The account shown is the credential email, or the merchant id when
							// the email is null or empty.
							String account_id = Strings.isNullOrEmpty(email)?merchant_id:email;
							String country = channel.getCountry();
							shop_catalog.put("account_id", account_id);
							shop_catalog.put("country", country);
							// Example: marketplace name M, merchant id 42 with no email, channel
							// country IT gives the description "M - 42 - IT".
							shop_catalog.put("description", marketplace_name + " - " + account_id + " - " + country);
						} else {
							// Without a credential, account_id and country are stored as N/A, yet
							// the description still shows the channel's country.
							String country = channel.getCountry();
							shop_catalog.put("account_id", "N/A");
							shop_catalog.put("country", "N/A");
							shop_catalog.put("description", marketplace_name + " - N/A - " + country);
						}
						// Read through the cache keyed by marketplace code; a failed lookup reads
						// as true.
						shop_catalog.put("categoryMapRequired", isShopCategoryMapRequired.getUnchecked(shop_catalog.get("marketplace_code").toString()));
						logger.info("end filling shop_catalog {}",shop_catalog.get("id"));
						return shop_catalog;
					})
					.sorted(Comparator.comparing(sc -> sc.get("description").toString()))
					.collect(Collectors.toList());

			return catalogShops;
		} catch (RuntimeException e) {
			// Logged at warn level and rethrown unchanged.
			logger.warn("error getCatalogShops for {} {}", id, pagination, e);
			throw e;
		}
	}

	/**
	 * Finds other shop links whose shop is on a channel of the same marketplace as the given
	 * link's channel, with rule counts and a readable description, sorted by description. The
	 * first query gets the link's channel, the second all master channels of that marketplace; the
	 * main query excludes the link itself, then master credentials and channel/marketplace rows
	 * are fetched in two batch queries and matched by id.
	 */
	public List<ShopTemplate> getSimilarShops(Long id, Pagination pagination) {
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("shop_catalog", id);
			Long channelId = companyBaseDAO.getNamedJdbcTemplate().queryForLong(" select shop.channel " +
					" FROM shop_catalog " +
					" INNER JOIN shop ON shop.id = shop_catalog.shop " +
					" where shop_catalog.id = :shop_catalog ", args);
			args.addValue("channelId", channelId);
			// args still holds shop_catalog from the first query, but only channelId is referenced
			// here.
			List<Long> channelIds = masterBaseDao_ro.getNamedJdbcTemplate().queryForLongList(" select sr_master.channel.id " +
					" FROM sr_master.channel " +
					" where marketplace = (select sub_c.marketplace from channel sub_c where sub_c.id = :channelId) ", args);

			String query = "SELECT  shop_catalog.id" +
					" ,  shop.credential" +
					",  shop.channel " +
					",  shop_catalog.catalog" +
					",  catalog.description as full_description" +
					",  ( " +
					"  SELECT COUNT(*) FROM shop_rule WHERE shop_rule.shop_catalog = shop_catalog.id " +
					") as numberOfRules ";

			// number_of_rules_map is a JSON object with one count per rule type, counting only
			// rules with priority above 0, while numberOfRules counts every rule; coalesce turns
			// an empty sum into 0. Example: markup rules with priorities 1, 2 and 0 give markup 2.
			query +=" , json_object( " +
					"\t\t'markup',(SELECT coalesce(sum(case when rule_type = 'markup' then 1 else 0 end), 0) FROM shop_rule WHERE shop_rule.shop_catalog = shop_catalog.id and shop_rule.priority > 0) " +
					"\t\t ,'markup_b2b',(SELECT coalesce(sum(case when rule_type = 'markup_b2b' then 1 else 0 end), 0) FROM shop_rule WHERE shop_rule.shop_catalog = shop_catalog.id and shop_rule.priority > 0)" +
					"     ,'shipping',(SELECT coalesce(sum(case when rule_type = 'shipping' then 1 else 0 end), 0) FROM shop_rule WHERE shop_rule.shop_catalog = shop_catalog.id and shop_rule.priority > 0)" +
					"     ,'payment',(SELECT coalesce(sum(case when rule_type = 'payment' then 1 else 0 end), 0) FROM shop_rule WHERE shop_rule.shop_catalog = shop_catalog.id and shop_rule.priority > 0)" +
					"     ,'quantity',(SELECT coalesce(sum(case when rule_type = 'quantity' then 1 else 0 end), 0) FROM shop_rule WHERE shop_rule.shop_catalog = shop_catalog.id and shop_rule.priority > 0)" +
					"     ,'title',(SELECT coalesce(sum(case when rule_type = 'title' then 1 else 0 end), 0) FROM shop_rule WHERE shop_rule.shop_catalog = shop_catalog.id and shop_rule.priority > 0)" +
					"     ,'template',(SELECT coalesce(sum(case when rule_type = 'template' then 1 else 0 end), 0) FROM shop_rule WHERE shop_rule.shop_catalog = shop_catalog.id and shop_rule.priority > 0)" +
					"     ,'filter',(SELECT coalesce(sum(case when rule_type = 'filter' then 1 else 0 end), 0) FROM shop_rule WHERE shop_rule.shop_catalog = shop_catalog.id and shop_rule.priority > 0)" +
					"     ,'policy',(SELECT coalesce(sum(case when rule_type = 'policy' then 1 else 0 end), 0) FROM shop_rule WHERE shop_rule.shop_catalog = shop_catalog.id and shop_rule.priority > 0) " +

					") number_of_rules_map ";

			query += " FROM shop_catalog " +
					" INNER JOIN catalog ON catalog.id = shop_catalog.catalog " +
					" INNER JOIN shop ON shop.id = shop_catalog.shop ";

			List<String> conditions = new ArrayList<>();

			conditions.add("shop_catalog.id <> :shop_catalog");
			// A fresh parameter source holds only what the main query and pagination filters bind.
			args = new MapSqlParameterSource();
			args.addValue("shop_catalog", id);

			// The channel id list is expanded into an IN list by the named-parameter template.
			conditions.add("shop.channel in (:channelIds)");
			args.addValue("channelIds", channelIds);


			String composed = commonUtils.addQueryFilters(pagination, args, new ArrayList<>(), "catalog");
			if(!composed.equals("")) {
				conditions.add(composed);
			}

			if (conditions.size() > 0) {
				query += " WHERE " + String.join(" AND ", conditions);
			}

			List<ShopTemplate> catalogShops = companyBaseDAO.getNamedJdbcTemplate().query(query, args, new VeldeZaRowMapper<>(ShopTemplate.class));

			// Returning early also avoids the two batch queries below, which would otherwise bind
			// empty IN lists.
			if (catalogShops.isEmpty()) {
				return  new ArrayList<>();
			}

			Map<Long, Map<String, Object>> credentials = null;

			MapSqlParameterSource args2 = new MapSqlParameterSource();

			args2.addValue("credentials", catalogShops.stream().map(cs -> cs.getCredential()).distinct().collect(Collectors.toList()));

			String query2= " select sr_master.credential.id as id " +
					" ,  sr_master.credential.email as email " +
					" ,  sr_master.credential.merchant_id as merchant_id " +
					" from  sr_master.credential " +
					" where sr_master.credential.id in (:credentials)";

			// Keyed by credential id; Collectors.toMap throws IllegalStateException if an id
			// appears twice.
			credentials = masterBaseDao_ro.getNamedJdbcTemplate().queryForList(query2, args2)
					.stream()
					.collect(Collectors.toMap(m -> ((Number)m.get("id")).longValue(), Function.identity()));

			Map<Long, Map<String, Object>> channels = null;

			MapSqlParameterSource args3 = new MapSqlParameterSource();
			args3.addValue("channels", catalogShops.stream().map(cs -> cs.getChannel()).distinct().collect(Collectors.toList()));

			String query3 = " select channel.id as channel_id " +
					" ,  marketplace.marketplace_type as marketplace_type " +
					" ,  marketplace.code as marketplace_code " +
					" ,  marketplace.name as marketplace_name " +
					" ,  channel.country as channel_country " +
					" from  sr_master.channel " +
					" , sr_master.marketplace " +
					" where marketplace.id = channel.marketplace " +
					"   and channel.id in (:channels)";

			channels = masterBaseDao_ro.getNamedJdbcTemplate().queryForList(query3, args3)
					.stream()
					.collect(Collectors.toMap(m -> ((Number)m.get("channel_id")).longValue(), Function.identity()));

			for (ShopTemplate shop_catalog : catalogShops) {
				// Each link's channel and credential must be present in the maps; a missing one
				// gives null from get, and the next call on it throws.
				Map<String, Object> channel = channels.get(shop_catalog.getChannel());
				String marketplace_name = String.class.cast(channel.get("marketplace_name"));
				Map<String, Object> credential = credentials.get(shop_catalog.getCredential());
				String email = (String) credential.get("email");
				String merchant_id = (String)credential.get("merchant_id");
				String account_id = Strings.isNullOrEmpty(email)?merchant_id:email;
				String country = String.class.cast(channel.get("channel_country"));
				// Example: marketplace M, merchant id 42, country IT, catalog 7 described as Main
				// gives "M - 42 - IT (7 - Main)".
				shop_catalog.setDescription(marketplace_name + " - " + account_id + " - " + country + " (" + shop_catalog.getCatalog() + " - " + shop_catalog.getFull_description() + ")");
			}

			// Sorting uses the description built above, in case-sensitive String order.
			Function<ShopTemplate, String> f = x -> x.getDescription().toString();
			java.util.Comparator<ShopTemplate> sortByDescription = java.util.Comparator.comparing(f);

			return catalogShops.stream()
					.sorted(sortByDescription)
					.collect(Collectors.toList());

		} catch (RuntimeException e) {
			logger.error("error getSimilarShops for {} {}", id, pagination, e);
			throw e;
		}
	}

	/**
	 * Collects counts a caller can check before deleting a catalog, returned under fixed keys.
	 * run_request_catalog counts unfinished run requests naming the catalog, run_request_listing
	 * unfinished run requests behind its listings, pending_listing its pending listings, listing
	 * its listings with a non-empty listing_id, and company_service_referred the valid company
	 * services whose setting lists its id. Unfinished means a status other than done or cancelled;
	 * any failure becomes a BaseException.
	 */
	public Map<String,Object> getDeletionCounters(Catalog catalog) throws BaseException {
		Map<String,Object> res = new HashMap<>();
		try {
			Company company = session.getCompany();
			MapSqlParameterSource args = new MapSqlParameterSource();

			List<String> status = new ArrayList<>();
			status.add("done");
			status.add("cancelled");
			args.addValue("status", status);

			args.addValue("catalog", catalog.getId());
			args.addValue("type", "catalog");

			String query1 = "SELECT COUNT(*)";
			query1 += " FROM run_request";
			query1 += " WHERE run_request.object_type = :type";
			// This matches when the catalog id is one of the comma-separated values held in
			// object_ids.
			query1 += " AND FIND_IN_SET(:catalog, run_request.object_ids) > 0";
			// The status list is bound as an IN list, so NOT IN excludes both done and cancelled.
			query1 += " AND run_request.`status` NOT IN (:status)";

			logger.debug("isCatalogDeletable QUERY1: {} [{}]", query1, args.getValues());

			res.put("run_request_catalog",companyBaseDAO.getNamedJdbcTemplate().queryForLong(query1, args));

			String query2 = "SELECT COUNT(*)";
			query2 += " FROM run_request";
			// The same unfinished rule, applied to run requests referenced by the catalog's
			// listings.
			query2 += " WHERE run_request.status NOT IN (:status)";
			query2 += " AND run_request.id IN";
			query2 += " (SELECT DISTINCT listing.run_request FROM listing WHERE listing.catalog = :catalog)";

			logger.debug("isCatalogDeletable QUERY2: {} [{}]", query2, args.getValues());

			res.put("run_request_listing",companyBaseDAO.getNamedJdbcTemplate().queryForLong(query2, args));

			List<String> listing_status = new ArrayList<>();
			listing_status.add("pending");
			args.addValue("listing_status", listing_status);

			String query3 = "SELECT COUNT(*)";
			query3 += " FROM listing";
			query3 += " WHERE listing.status IN (:listing_status)";
			query3 += " AND listing.catalog = :catalog";

			logger.debug("isCatalogDeletable QUERY3: {} [{}]", query3, args.getValues());

			res.put("pending_listing",companyBaseDAO.getNamedJdbcTemplate().queryForLong(query3, args));

			String query4 = "SELECT COUNT(*)";
			query4 += " FROM listing";
			// A NULL listing_id also fails the comparison with '', so only ids with text are
			// counted.
			query4 += " WHERE listing_id <> ''";
			query4 += " AND listing.catalog = :catalog";

			logger.debug("isCatalogDeletable QUERY4: {} [{}]", query4, args.getValues());

			res.put("listing",companyBaseDAO.getNamedJdbcTemplate().queryForLong(query4, args));

			// Added to the same args, which still carry the earlier bindings; this query uses only
			// companyId and archived.
			args.addValue("companyId", company.getId());
			args.addValue("archived", Company_sr_service.ArchivedTypeEnum.valid.getValue());

			query4 = "SELECT COUNT(*)";
			query4 += " FROM sr_master.company_sr_service";
			// Invalid JSON in setting is replaced by an empty object, which contains no id, so
			// such rows are not counted. The catalog id is written into the SQL as a JSON number,
			// matching when catalog_id is that number or an array holding it.
			query4 += " WHERE company = :companyId and archived=:archived AND JSON_CONTAINS(case when json_valid(setting) then json_extract(setting, '$.catalog_id') else '{}' end, '" + catalog.getId() + "', '$');";


			logger.debug("isCatalogDeletable QUERY5: {} [{}]", query4, args.getValues());
			// Runs on the master DAO, as company_sr_service is read from sr_master.
			res.put("company_service_referred",masterBaseDao_ro.getNamedJdbcTemplate().queryForLong(query4, args));

			return res;
		} catch (Exception e) {
			throw new BaseException("CATALOG_GET_DELETION_COUNTERS_ERROR", "sr_company_ws.error.catalog", e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Inserts one category into the session company's database; upsertCatalogCategories calls it
	 * for new rows.
	 */
	public Catalog_category insertCategory(Catalog_category category) {
		Company company = session.getCompany();
		companyBaseDAO.setDbName(company.getDb_sr_company());
		return companyBaseDAO.insertItem(category, Catalog_category.class);
	}

	/**
	 * Updates the listed columns of one category; upsertCatalogCategories calls it with
	 * projections that include modified.
	 */
	public Catalog_category updateCategory(Catalog_category category, List<String> projections) {
		Company company = session.getCompany();
		companyBaseDAO.setDbName(company.getDb_sr_company());
		return companyBaseDAO.updateItem(category.getId(), category, Catalog_category.class, projections);
	}

	/**
	 * Deletes a category by id in the session company's database and returns deleteItem's result.
	 */
	public boolean deleteCategoryById(Long id) throws BaseException {
		Company company = session.getCompany();
		companyBaseDAO.setDbName(company.getDb_sr_company());
		return companyBaseDAO.deleteItem(id, Catalog_category.class);
	}

	/**
	 * Builds a pick list of distinct category values at one level of a catalog, optionally
	 * narrowed to a parent value at the level above, with the product count in each label when
	 * asked. The level is clamped to 1 to 3, the caller's pagination limits are cleared, and a "-"
	 * entry standing for no category is put first when missing. Pagination, level and parent must
	 * be non-null.
	 */
	public List<Map<String, Object>> getCatalogCategories(Long id, Integer level, String parent, Pagination pagination, boolean addCategoryCount) {
		List<Map<String, Object>> catalogCategories = null;

		MapSqlParameterSource args = new MapSqlParameterSource();

		Company company = session.getCompany();
		String dbName = company.getDb_sr_company();

		// Limit and start of -1 are set on the caller's Pagination object itself, so the caller
		// sees them changed afterward.
		pagination.setLimit(-1);
		pagination.setStart(-1L);

		// Clamping keeps the level valid in the column names built from it: 0 becomes 1 and 5
		// becomes 3.
		if (level.intValue() < 1) {
			level = 1;
		} else if (level.intValue() > 3) {
			level = 3;
		}

		companyBaseDAO.setPagination(pagination);

		// The level goes into column names as text; the clamp above restricts it to category1,
		// category2 or category3.
		String field = dbName + ".catalog_category.category" + level;

		// Null or empty values get id "-", the same id as the default entry added below.
		String query = " SELECT distinct if(" + field + " is null or " + field + " = '', '-', " + field + ") as id " +
				" , ifnull(" + field + ", '') as value " +
				" , CONCAT( " +
				"     trim(if(" + field + " is null or " + field + " = '', '''''', " + field + ")), ";

		if (addCategoryCount) {
			// The correlated count compares product.catalog_category<level> with the row's
			// category value, giving labels such as "Shoes (12)".
			query += "     ' ('," +
					"      ( " +
					"      SELECT COUNT(*) FROM product WHERE catalog = :catalog AND catalog_category" + level + " = catalog_category.category" + level +
					"      ), " +
					"      ')' ";
		} else {
			query += "''";
		}
		query += "   ) as label ";
		query += " FROM catalog_category ";

		List<String> conditions = new ArrayList<>();
		conditions.add("catalog = :catalog");
		args.addValue("catalog", id);

		// level 1 has parent = -, so no parent filter
		// if level 2,3 we need to filter by parent
		if (!parent.equals("*") && !parent.equals("-") && level > 1) {
			conditions.add("category" + (level - 1) + " = :parent");
			args.addValue("parent", parent);
		}

		if (conditions.size() > 0) {
			query += " WHERE " + String.join(" AND ", conditions);
		}

		query += companyBaseDAO.getQueryOrder(" ORDER BY label ASC ");
		query += companyBaseDAO.getQueryLimit();

		logger.debug("Catalog Categories get List QUERY: {} [{}]", query, args.getValues());

		catalogCategories = companyBaseDAO.getNamedJdbcTemplate().queryForList(query, args);

		// Only the first row is checked: if no row came back or it is not "-", the default entry
		// is inserted at index 0.
		if (catalogCategories.size() == 0 || !catalogCategories.get(0).get("id").equals("-")) {
			Map<String, Object> defaultCategory = new HashMap<>();
			defaultCategory.put("id", "-");
			defaultCategory.put("value", "");
			defaultCategory.put("label", "-");

			catalogCategories.add(0, defaultCategory);
		}

		return catalogCategories;
	}

	/**
	 * Returns the field names a catalog maps, computed by CommonCore from the catalog and the
	 * master DAO. The catalog is loaded with getCatalog, the caller's pagination limits are
	 * cleared, and companyBaseDAO is pointed at the session company's database first; any failure
	 * is logged and rethrown wrapped in RuntimeException.
	 */
	public List<String> getCatalogMappedFields(Long id, Pagination pagination) {
		try {
			Company company = session.getCompany();
			String dbName = company.getDb_sr_company();

			// The CatalogView from getCatalog is cast to Catalog; a null result passes through the
			// cast as null.
			Catalog catalog = (Catalog) getCatalog(id, null);

			pagination.setLimit(-1);
			pagination.setStart(-1L);

			companyBaseDAO.setDbName(dbName);
			companyBaseDAO.setPagination(pagination);


			return CommonCore.getCatalogMappedFields(masterBaseDao_ro, catalog);
		} catch (Exception e) {
			logger.error("error getCatalogMappedFields for {} {}", id, pagination, e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Lists the master shipping locations for the marketplace behind a shop link's channel,
	 * filtered by zone type and by the inclusive or exclusive flag. The id is a shop_catalog id,
	 * not a catalog id. The channel is read from the company database, then locations are joined
	 * through every master channel of that marketplace.
	 */
	public List<Map<String, Object>> getCatalogMarketPlaceArea(Long id, String type, Integer inclusive, Pagination pagination) {
		try {
			pagination.setLimit(-1);
			pagination.setStart(-1L);

			companyBaseDAO.setPagination(pagination);

			String query = " select shop.channel " +
					" from shop_catalog " +
					" inner join shop on shop.id = shop_catalog.shop " +
					" where shop_catalog.id = :shop_catalog  ";

			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("shop_catalog", id);

			logger.debug("Shop channelsList QUERY: {} [{}]", query, args.getValues());

			List<Long> channels = companyBaseDAO.getNamedJdbcTemplate().queryForLongList(query, args);

			String query1 = " SELECT channel_shipping_location.* " +
					" FROM sr_master.channel_shipping_location " +
					" inner join sr_master.channel on channel.marketplace = channel_shipping_location.marketplace " +
					" where channel.id in (:channels) " +
					"   and channel_shipping_location.zone_type = :zone_type ";

			// An inclusive of 1 selects inclusive locations; any other value, including 0, selects
			// exclusive ones, and a null fails on unboxing.
			if (inclusive == 1) {
				query1 += " and channel_shipping_location.inclusive = 1";
			} else {
				query1 += " and channel_shipping_location.exclusive = 1";
			}
			MapSqlParameterSource args1 = new MapSqlParameterSource();
			args1.addValue("channels", channels);
			args1.addValue("zone_type", type);

			// The pagination given to companyBaseDAO has limit and start set to -1 above.
			query1 += companyBaseDAO.getQueryOrder(" ORDER BY name ASC ");
			query1 += companyBaseDAO.getQueryLimit();

			logger.debug("CatalogMarketPlaceArea get List QUERY: {} [{}]", query1, args1.getValues());

			// This query names sr_master tables but runs on the company DAO's template, so that
			// connection must reach sr_master by its qualified name.
			return companyBaseDAO.getNamedJdbcTemplate().queryForList(query1, args1);
		} catch (Exception e) {
			logger.error("error getCatalogMarketPlaceArea for {} {} {} {}", id, type, inclusive, pagination, e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads one category by id after pointing companyBaseDAO at the session company's database.
	 */
	public Catalog_category getCategory(Long categoryId) throws BaseException {
		Company company = session.getCompany();
		String dbName = company.getDb_sr_company();

		companyBaseDAO.setDbName(dbName);

		return companyBaseDAO.getItem(categoryId, Catalog_category.class);
	}

	/**
	 * Catalogs sharing the given code are returned with the highest id first.
	 */
	public List<Catalog> getCatalogByCode(String catalog_code) {
		try {
			String query = "SELECT catalog.* FROM catalog" +
					" where code = :catalog_code" +
					" order by id desc";
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("catalog_code", catalog_code);

			logger.debug("Catalog by code QUERY: {} [{}]", query, args.getValues());

			List<Catalog> catalogs = companyBaseDAO.getNamedJdbcTemplate().queryForList(query, args, Catalog.class);

			return catalogs;
		} catch (RuntimeException e) {
			logger.error("Unable to get Catalog by code {}", catalog_code, e);
			throw e;
		}
	}

	/**
	 * Base URL of the remote template service, read from the global property group.
	 */
	private String getRemoteRequestPath() {
		return commonUtils.getPropertyValueAsString("global", "veldeza-default-catalog-operation-template-url");
	}

	/**
	 * Asks the remote template service for similar shops of a channel, passing id as the channel
	 * query parameter. A non-200 reply or any exception is logged and turned into an empty list,
	 * so an empty result may mean failure.
	 */
	public List<ShopTemplate> getRemoteSimilarShops(Long id) {
		try {
			HttpClient httpClient = HttpClientBuilder.create().build();
			HttpUriRequest request = new HttpGet(getRemoteRequestPath() + "?channel=" + URLEncoder.encode(id.toString(), StandardCharsets.UTF_8.name()));
			HttpResponse httpResponse = httpClient.execute(request);
			// try-with-resources closes the response stream in both branches.
			try(InputStream is = httpResponse.getEntity().getContent()) {
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					return new ObjectMapper().readValue(is, new TypeReference<List<ShopTemplate>>(){});
				} else {
					// The error body is read as UTF-8 text for the log only.
					String response = CharStreams.toString(new InputStreamReader(is, StandardCharsets.UTF_8));
					logger.error("error during load of remote similar shops for {}. Returned {} with content {}",id ,httpResponse.getStatusLine().getStatusCode(), response );
					return new ArrayList<>();
				}
			}
		} catch(Exception e) {
			logger.error("error during load of remote similar shops for {}",id ,e );
			return new ArrayList<>();
		}
	}

	/**
	 * Fetches the rules of one remote shop link from the /rules path. Unlike getRemoteSimilarShops
	 * it does not hide failure: a non-200 reply or any exception ends in RuntimeException.
	 */
	public List<ShopTemplateRule> getRemoteShopRule(Long remote_shop_catalog) {
		try {
			HttpClient httpClient = HttpClientBuilder.create().build();
			HttpUriRequest request = new HttpGet(getRemoteRequestPath() + "/rules?shop_catalog=" + URLEncoder.encode(remote_shop_catalog.toString(), StandardCharsets.UTF_8.name()));
			HttpResponse httpResponse = httpClient.execute(request);
			try(InputStream is = httpResponse.getEntity().getContent()) {
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					return new ObjectMapper().readValue(is, new TypeReference<List<ShopTemplateRule>>(){});
				} else {
					String response = CharStreams.toString(new InputStreamReader(is, StandardCharsets.UTF_8));
					logger.error("error during load of remote rules shops for {}. Returned {} with content {}",remote_shop_catalog ,httpResponse.getStatusLine().getStatusCode(), response );
					// This throw is caught by the catch below, which logs again and wraps it once
					// more.
					throw new RuntimeException("Unable to load remote shop rule for " + remote_shop_catalog);
				}
			}
		} catch(Exception e) {
			logger.error("error during load of remote rules shops for {}",remote_shop_catalog ,e );
			throw new RuntimeException("Unable to load remote shop rule for " + remote_shop_catalog, e);
		}
	}

    /**
     * All columns of the catalogs linked to a credential.
     */
    public List<Catalog> getCatalogsByCredential(Long credential) {
		return companyBaseDAO.getQueryItems(" select * " +
				" from catalog " +
				" where credential = :credential", Catalog.class, new MapSqlParameterSource("credential", credential));
    }

	/**
	 * Reactivates a catalog in one transaction: an unknown id fails, an already active catalog is
	 * left untouched, otherwise status, modified and setting are written with
	 * catalog_inactive_start_date removed from setting.
	 */
	@Transactional(value = "companyTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = java.lang.Exception.class)
	public void updateCatalogAsActive(Long catalogId) {
		// Only id, status and setting are loaded, matching the columns written back below.
		Catalog catalog = getCatalogById(catalogId, List.of("id", "status", "setting"));
		if (catalog == null) {
			throw new IllegalArgumentException("Unable to update catalog " + catalogId + " cause it not exists");
		}
		// Returning early leaves modified unchanged for catalogs that are already active.
		if ("active".equals(catalog.getStatus())) {
			return;
		}
		catalog.setStatus("active");
		catalog.setModified(new Date());
		catalog.getSetting().remove("catalog_inactive_start_date");
		// Only these three columns are written.
		companyBaseDAO.updateItem(catalog, "status", "modified", "setting");
	}

	/**
	 * Custom field keys accepted by upsertCustomFields, extra1 to extra9; any other key is
	 * dropped.
	 */
	private static final Set<String> setCustomFieldsSupported = Set.of(
            "extra1",
            "extra2",
            "extra3",
            "extra4",
            "extra5",
            "extra6",
            "extra7",
            "extra8",
            "extra9"
    );

	/**
	 * Replaces a catalog's custom fields with the accepted entries of the given object and returns
	 * the stored node. The existing custom_fields object inside definition is emptied first, so
	 * omitted keys are deleted; only keys extra1 to extra9 with non-empty text are kept. Example:
	 * {extra1:"red", extra2:5, foo:"x", extra3:""} stores only extra1.
	 */
	@Transactional(value = "companyTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = java.lang.Exception.class)
	public ObjectNode upsertCustomFields(Long catalogId, ObjectNode customFields) {
		Catalog catalog = companyBaseDAO.getItem(catalogId, Catalog.class, List.of("id", "definition"));
		if (catalog == null) {
			throw new IllegalArgumentException("Unable to update catalog " + catalogId + " cause it not exists");
		}
		// withObjectProperty returns the existing custom_fields object or adds an empty one to
		// definition, so the puts below change definition in place.
		ObjectNode customFieldsNode = catalog.getDefinition().withObjectProperty("custom_fields");
		customFieldsNode.removeAll();
		Iterator<Map.Entry<String, JsonNode>> fieldsIterator = customFields.fields();
		while (fieldsIterator.hasNext()) {
			Map.Entry<String, JsonNode> field = fieldsIterator.next();
			// isTextual rejects numbers and booleans, so a value of 5 is dropped rather than
			// stored as "5".
			if (setCustomFieldsSupported.contains(field.getKey()) && field.getValue().isTextual() && !Strings.isNullOrEmpty(field.getValue().asText())) {
				customFieldsNode.put(field.getKey(), field.getValue().asText());
			}
		}
		catalog.setModified(new Date());
		// Only modified and definition are written; definition carries the rebuilt custom_fields.
		companyBaseDAO.updateItem(catalog, "modified", "definition");
		return customFieldsNode;
	}
}
