/*
 * Produces listing reports from the company database. getInsertionReport first builds a credential
 * > shop > catalog tree of active entities by joining company tables against credential, channel
 * and marketplace rows fetched through the master DAO. It then runs a second, grouped query over
 * listing and writes five counters into each catalog node, matched by shop_catalog id.
 * getErrorListing pages through listing rows joined to product, narrowed by a scope type, the
 * pagination filters and a free-text search. It stores the pagination on the shared companyBaseDAO
 * before taking the order and limit clauses from it.
 */
package com.veldeza.company.ws.dao;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.model.EntityBase;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.common.model.db.master.Marketplace;
import com.veldeza.company.ws.listing.report.CatalogReport;
import com.veldeza.company.ws.listing.report.CredentialReport;
import com.veldeza.company.ws.listing.report.ShopReport;
import com.veldeza.company.ws.view.ListingView;
import com.veldeza.webcommon.WebCommonUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class ListingReportDAO {
	private static final Logger logger = LoggerFactory.getLogger(ListingReportDAO.class.getName());

	@Autowired private WebCommonUtils commonUtils;

	/**
	 * Handed to SrMasterJoinDaoHelper to load master rows; the company tables themselves are
	 * queried through companyBaseDAO.
	 */
	@Autowired @Qualifier("sr_master_baseDao_ro") private MasterBaseDao masterBaseDao_ro;

	@Autowired @Qualifier("sr_company_baseDao") protected CompanyBaseDao companyBaseDAO;

	/**
	 * shop_catalog, marketplace and catalog narrow the tree, and null, zero or empty means no
	 * filter. Catalogs whose shop_catalog has no listing rows keep whatever counters CatalogReport
	 * starts with, because no grouped row reaches them.
	 */
	public List<CredentialReport> getInsertionReport(Long shop_catalog, List<Long> marketplace, List<Long> catalog)
			throws Exception {
		// Builds the credential/shop/catalog tree first, then fills in the listing counters per shop catalog
		List<CredentialReport> listCredentialReport = getPublishedListingCounterByShopCatalogLight_new(shop_catalog,
				marketplace, catalog);

		// Indexes every catalog node by its shop_catalog id so each result row can find its node;
		// Collectors.toMap throws IllegalStateException if the same id appears twice.
		Map<Long, CatalogReport> mapShopCatalogIdToCatalogReport = listCredentialReport.stream()
				.flatMap(cr -> cr.getShops().stream()).flatMap(sr -> sr.getCatalogs().stream())
				.collect(Collectors.toMap(CatalogReport::getShop_catalog, Function.identity()));

		Set<Long> listShopCatalogId = mapShopCatalogIdToCatalogReport.keySet();
		// With no catalogs there is nothing to count, and an empty IN ( ) list would not be valid
		// SQL.
		if (listShopCatalogId.isEmpty()) {
			return listCredentialReport;
		}

		// Per shop_catalog: count is active listings; insert and update are non-skipped listings
		// with that action; close counts close or delete whether skipped or not; error counts
		// error or fatal messages on listings that are either not skipped or closing. A
		// non-skipped insert carrying an error message adds one to both insert and error.
		String query = "SELECT shop_catalog.id as shop_catalog_id, \n";
		query += "sum(if (listing.active = 1, 1, 0)) `count`,\n";
		query += "sum(if (listing.skip = 0 AND listing.action ='insert', 1, 0)) 'insert',\n";
		query += "sum(if (listing.skip = 0 AND listing.action = 'update', 1, 0)) 'update',\n";
		query += "sum(if (listing.action in ('close', 'delete'), 1, 0)) close,\n";
		query += "sum(if ((listing.skip = 0 or listing.action in ('close', 'delete')) AND message_class in ('error', 'fatal'), 1, 0)) error\n";
		query += "FROM listing \n";
		// A listing belongs to a shop_catalog through the shop and catalog pair, not through an id
		// column.
		query += "inner join shop_catalog on shop_catalog.shop = listing.shop and shop_catalog.catalog = listing.catalog\n";
		query += "where 1 = 1\n";
		query += "  and shop_catalog.id in ( :listShopCatalogId )\n";
		query += "group by shop_catalog.id, shop_catalog.catalog, shop_catalog.shop";

		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("listShopCatalogId", listShopCatalogId);

		// Shop catalogs with no listings produce no row here; every returned id comes from the key
		// set, so the map lookup always finds a node.
		companyBaseDAO.getNamedJdbcTemplate().queryForList(query, args).stream().forEach(row -> {
			// The casts expect the driver to return the id as BigInteger and each SUM as
			// BigDecimal, and any other type throws ClassCastException. No SUM is NULL, because
			// every group holds at least one listing row and each IF yields 0 or 1.
			Long shopCatalogId = BigInteger.class.cast(row.get("shop_catalog_id")).longValue();
			Long count = BigDecimal.class.cast(row.get("count")).longValue();
			Long insert = BigDecimal.class.cast(row.get("insert")).longValue();
			Long update = BigDecimal.class.cast(row.get("update")).longValue();
			Long close = BigDecimal.class.cast(row.get("close")).longValue();
			Long error = BigDecimal.class.cast(row.get("error")).longValue();
			mapShopCatalogIdToCatalogReport.get(shopCatalogId).setCounters(count, insert, update, close, error);
		});

		return listCredentialReport;
	}

	/* Builds the credential > shop > catalog report tree for active shops and catalogs */
	private List<CredentialReport> getPublishedListingCounterByShopCatalogLight_new(Long shop_catalog,
			List<Long> marketplace, List<Long> catalog) {

		// The helper loads channel and credential rows tied to the company's shops, passing
		// "pre_sales", and the marketplaces of those channels. The channel ids feed the
		// marketplace lookup, so channelsJoin must be built first.
		SrMasterJoinDaoHelper joinDaoHelper = new SrMasterJoinDaoHelper(masterBaseDao_ro);
		SrMasterJoinDaoHelper.TableJoiner<Channel> channelsJoin = joinDaoHelper.getChannelJoinByShop(companyBaseDAO, "pre_sales");
		SrMasterJoinDaoHelper.TableJoiner<Marketplace> marketplaceJoin = joinDaoHelper.getMarketplaceJoinByChannels(channelsJoin.getIds());
		SrMasterJoinDaoHelper.TableJoiner<Credential> credentialJoin = joinDaoHelper.getCredentialJoinByShop(companyBaseDAO, "pre_sales");

		MapSqlParameterSource args = new MapSqlParameterSource();
		// Bound every time, but referenced only when the shop_catalog filter below is added.
		args.addValue("shop_catalog", shop_catalog);
		args.addValue("credential_status", "valid");
		args.addValue("shop_status", "active");
		args.addValue("catalog_status", "active");
		args.addValue("channel_status", "active");

		String query = "SELECT distinct ";
		query += " marketplace.id AS marketplace_id";
		query += ",credential.id AS credential_id";
		query += ",channel.id AS channel_id";
		query += ",shop.id AS shop_id";
		query += ",catalog.id AS catalog_id";
		query += ",shop_catalog.id AS shop_catalog_id";
		query += ",shop_catalog.status AS shop_catalog_status";
		// The credential name is the marketplace name, " - ", then the email, or merchant_id when
		// the email is empty or NULL. For example, email '' with merchant_id M7 under marketplace
		// X gives "X - M7".
		query += ",CONCAT_WS(' - ', marketplace.name, IF(credential.email <> '', credential.email, credential.merchant_id)) AS credential_name";
		query += ",channel.name AS shop_name";
		query += ",shop.description AS shop_description";
		query += ",catalog.name AS catalog_name";
		query += ",catalog.description AS catalog_description";
		query += ",catalog.catalog_type";
		query += ", credential.merchant_id";
		query += ", IF(credential.email <> '', credential.email, credential.merchant_id) AS credential_label";
		query += ", marketplace.name AS marketplace_name";
		query += ", marketplace.code AS marketplace_code";
		query += ", channel.country";
		query += " FROM shop ";
		query += " INNER JOIN shop_catalog ON shop.id=shop_catalog.shop ";
		query += " INNER JOIN catalog ON shop_catalog.catalog = catalog.id ";
		// Each generate() result is placed in a derived table aliased credential, channel or
		// marketplace, exposing the columns named in its with(...) calls. The joins and filters
		// below rely on those aliases and column names.
		query += " INNER JOIN ( " + credentialJoin.unionBuilder().with("id", EntityBase::getId)
				.with("email", Credential::getEmail).with("merchant_id", Credential::getMerchant_id)
				.with("status", Credential::getStatus).generate() + " ) as credential on credential.id = shop.credential ";
		query += " INNER JOIN ( " + channelsJoin.unionBuilder().with("id", Channel::getId)
				.with("name", Channel::getName).with("country", Channel::getCountry)
				.with("marketplace", Channel::getMarketplace).with("status", Channel::getStatus).generate()
				+ " ) as channel on channel.id = shop.channel ";
		query += " INNER JOIN ( " + marketplaceJoin.unionBuilder().with("id", Marketplace::getId)
				.with("name", Marketplace::getName).with("code", Marketplace::getCode).generate()
				+ " ) as marketplace on marketplace.id = channel.marketplace ";
		query += " WHERE 1";
		query += " AND credential.status = :credential_status";
		query += " AND shop.status = :shop_status ";
		query += " AND catalog.status = :catalog_status";
		query += " AND channel.status = :channel_status ";
		// A shop_catalog that is null, zero or negative adds no filter.
		if (shop_catalog != null && shop_catalog > 0) {
			query += " AND shop_catalog.id = :shop_catalog";
		}
		// IN filters are added only for non-empty lists, which also keeps an empty IN ( ) out of
		// the SQL.
		if (marketplace != null && !marketplace.isEmpty()) {
			args.addValue("marketplace", marketplace);
			query += " AND marketplace.id IN (:marketplace)";
		}
		if (catalog != null && !catalog.isEmpty()) {
			args.addValue("catalog", catalog);
			query += " AND catalog.id IN (:catalog)";
		}
		// The LinkedHashMaps below keep first-seen order, so the result follows the row order this
		// ORDER BY asks for: credential, then shop, then catalog.
		query += companyBaseDAO.getQueryOrder(
				" ORDER BY credential_name, shop_name, catalog_name, credential.id, shop.id, catalog.id");

		logger.debug("Insertion report getAllInsertionReportRows QUERY: {} [{}]", query, args.getValues());

		List<Map<String, Object>> records = companyBaseDAO.getNamedJdbcTemplate().queryForList(query, args);
		Map<Long, CredentialReport> mapCredential = new LinkedHashMap<Long, CredentialReport>();
		Map<Long, ShopReport> mapShop = new LinkedHashMap<Long, ShopReport>();

		// Each row is one catalog of one shop. Credential and shop nodes are created the first
		// time their id is seen and reused after that, so a credential's channel and marketplace
		// come from its first row.
		for (Map<String, Object> record : records) {
			Long credentialId = Number.class.cast(record.get("credential_id")).longValue();
			CredentialReport credentialReport;

			if (mapCredential.containsKey(credentialId)) {
				credentialReport = mapCredential.get(credentialId);
			} else {
				Long channel = Number.class.cast(record.get("channel_id")).longValue();
				String label = String.class.cast(record.get("credential_name"));
				String credentialLabel = String.class.cast(record.get("credential_label"));
				String marketplaceName = String.class.cast(record.get("marketplace_name"));
				String marketplaceCode = String.class.cast(record.get("marketplace_code"));
				Long marketplaceId = Number.class.cast(record.get("marketplace_id")).longValue();

				credentialReport = new CredentialReport(credentialId, channel, label, credentialLabel, marketplaceName,
						marketplaceCode, marketplaceId);
				mapCredential.put(credentialReport.getCredential(), credentialReport);
			}

			Long shopId = Number.class.cast(record.get("shop_id")).longValue();
			ShopReport shopReport;
			if (mapShop.containsKey(shopId)) {
				shopReport = mapShop.get(shopId);
			} else {
				// The label joins the shop id and the channel name; for example, shop 12 on
				// channel Main gives "12 - Main".
				String label = shopId.toString() + " - " + String.class.cast(record.get("shop_name"));
				String description = String.class.cast(record.get("shop_description"));
				String country = String.class.cast(record.get("country"));
				// A shop is attached to the credential of the row where it first appears.
				shopReport = new ShopReport(credentialReport, shopId, label, description, country);
				credentialReport.addShop(shopReport);
				mapShop.put(shopId, shopReport);
			}

			String label = String.class.cast(record.get("catalog_name"));
			String description = String.class.cast(record.get("catalog_description"));
			String catalog_type = String.class.cast(record.get("catalog_type"));
			Long catalog_id = Number.class.cast(record.get("catalog_id")).longValue();
			Long shop_catalog_id = Number.class.cast(record.get("shop_catalog_id")).longValue();
			String shop_catalog_status = String.class.cast(record.get("shop_catalog_status"));

			// Catalog nodes are not deduplicated, so every row adds one.
			CatalogReport catalogReport = new CatalogReport(shopReport, catalog_id, shop_catalog_id,
					shop_catalog_status, label, description, catalog_type);
			shopReport.addCatalog(catalogReport);
		}

		return new ArrayList<CredentialReport>(mapCredential.values());
	}

	/**
	 * type picks the scope: credential matches every shop of that credential, shop matches one
	 * shop, and catalog matches one catalog within one shop. Any other value adds no scope
	 * condition, and a null type throws NullPointerException at the switch.
	 */
	public List<ListingView> getErrorListing(Pagination pagination, String type, Long credential, Long shop,
			Long catalog, List<String> projections) throws Exception {

		MapSqlParameterSource args = new MapSqlParameterSource();

		// Set before the order and limit clauses are taken from this same shared DAO further down.
		companyBaseDAO.setPagination(pagination);

		String query = "SELECT ";

		// Bare names are qualified with listing, and dotted names are kept as given; sku becomes
		// listing.`sku` and product.ean becomes `product`.`ean`. A null or empty list selects
		// listing.*.
		if (projections != null && !projections.isEmpty()) {
			String separator = "";
			for (String projection : projections) {
				if (projection.indexOf(".") == -1) {
					query += separator + "listing." + quoteColumn(projection);
				} else {
					query += separator + quoteColumn(projection);
				}
				separator = ", ";
			}
		} else {
			query += " listing.*";
		}
		query += " FROM listing";
		query += " INNER JOIN product ON product.id = listing.product";

		List<String> conditions = new ArrayList<String>();
		switch (type) {
		case "credential":
			args.addValue("credential", credential);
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

		String composed = commonUtils.addQueryFilters(pagination, args, List.of(), "listing");
		// An empty string means the helper produced no filter.
		if (!composed.equals("")) {
			conditions.add(composed);
		}

		if (pagination != null && pagination.getQuery() != null && !pagination.getQuery().equals("")) {
			// A query of AB binds codesearch as AB% for prefix matches on the code columns and
			// search as %AB% for a substring match across the titles and the message. CONCAT_WS
			// skips NULL columns, so one missing title does not void the match.
			args.addValue("codesearch", pagination.getQuery() + "%");
			args.addValue("search", "%" + pagination.getQuery() + "%");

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

		// With no condition the query has no WHERE and returns every listing, one page at a time.
		if (conditions.size() > 0) {
			query += " WHERE " + String.join(" AND ", conditions);
		}

		query += companyBaseDAO.getQueryOrder(" ORDER BY listing.id DESC ");
		query += companyBaseDAO.getQueryLimit();

		logger.debug("Error Listing QUERY: {} [{}]", query, args.getValues());

		List<ListingView> listing = companyBaseDAO.getQueryItems(query, ListingView.class, args);

		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		for (ListingView l : listing) {
			l.translateOrEscape(commonUtils);
		}

		return listing;
	}

	/**
	 * Splits on dots and wraps each part in backticks, doubling any backtick inside it, while a *
	 * part stays bare. For example, listing.* gives `listing`.* and a`b gives `a``b`.
	 */
	private static String quoteColumn(String column) {
		List<String> quoted = new ArrayList<String>();
		for (String part : column.split("\\.", -1)) {
			quoted.add("*".equals(part) ? part : "`" + part.replace("`", "``") + "`");
		}
		return String.join(".", quoted);
	}

}
