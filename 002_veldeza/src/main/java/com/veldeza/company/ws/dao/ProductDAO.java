/*
 * Reads and writes products and their listings in the company database, and looks up shops,
 * channels, marketplaces and credentials in the read-only master database. The grid search runs in
 * two phases: getProductsId picks one page of product ids and the total, then getProducts loads
 * the full rows for exactly those ids. companyBaseDAO holds a pagination object set through
 * setPagination, and getQueryOrder and getQueryLimit read it. So every query method here sets it
 * before it builds ORDER BY and LIMIT, and getShopRules replaces it with an unlimited one.
 * upsertProuct saves each listing through saveListing and then decides, by comparing the product
 * with its stored copy, whether listings must be refreshed.
 */
package com.veldeza.company.ws.dao;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.dao.RetryDto;
import com.veldeza.common.dao.VeldeZaRowMapper;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.export.ExportProfile;
import com.veldeza.common.export.ExportProfileField;
import com.veldeza.common.export.MetaDataBundle;
import com.veldeza.common.export.SQLColumn;
import com.veldeza.common.model.Filter;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.company.Catalog_category;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop;
import com.veldeza.common.model.db.company.Shop_catalog;
import com.veldeza.common.model.db.company.Shop_rule;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.common.model.db.master.Marketplace;
import com.veldeza.common.model.json.ProductVariation;
import com.veldeza.common.model.json.ShopCatalogSetting;
import com.veldeza.common.model.json.ShopRule;
import com.veldeza.company.ws.dao.SrMasterJoinDaoHelper.TableJoiner;
import com.veldeza.company.ws.view.ListingView;
import com.veldeza.company.ws.view.ProductView;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.webcommon.WebCommonUtils;
import com.veldeza.ws.core.WebCommonCore;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.ws.rs.NotFoundException;

import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton bean. Its fields are injected collaborators plus two constants, and per-call
 * state lives in the pagination held by companyBaseDAO.
 */
@Component
public class ProductDAO {

    private final static Logger logger = LoggerFactory.getLogger(ProductDAO.class.getName());
    /**
     * Context label passed to CommonUtils.jsonLocalizedMessage in saveListing. upsertProuct later
     * parses the resulting JSON message back into an exception.
     */
    private final static String LOG_CONTEXT = "ProductDAO";

    /**
     * Supplies the current company. Its company database name qualifies columns in getProduct and
     * getProductListing.
     */
    @Autowired
    private SessionManager session;
    @Autowired
    private WebCommonUtils commonUtils;
    /**
     * Used to delete a product's listings before the product row goes, and to fetch the listings
     * that drive the product/listing export.
     */
    @Autowired
    private ListingDAO listingDAO;
    /**
     * Does product saving, listing refresh, upload run requests and shop id lookup on behalf of
     * this DAO.
     */
    @Autowired
    private WebCommonCore webCommonCore;
    /**
     * Read-only master connection, handed to SrMasterJoinDaoHelper to load marketplaces, channels
     * and credentials by id.
     */
    @Autowired
    @Qualifier("sr_master_baseDao_ro")
    private MasterBaseDao masterBaseDao_ro;
    /**
     * Company database access. Besides running queries it keeps the current pagination, which
     * getQueryOrder and getQueryLimit read when building SQL.
     */
    @Autowired
    @Qualifier("sr_company_baseDao")
    private CompanyBaseDao companyBaseDAO;

    /**
     * Counts every product row of the catalog, whatever its status. Any failure, including a null
     * result, is wrapped as UNABLE_TO_COUNT_PRODUCT.
     */
    public Long countByCatalog(Long catalogId) throws BaseException {
        try {
            MapSqlParameterSource args = new MapSqlParameterSource("catalog", catalogId);
            String query = "\tSELECT COUNT(*)\n" +
                    "\tFROM product\n" +
                    "\tWHERE catalog = :catalog\n";
            return companyBaseDAO.getNamedJdbcTemplate().queryForLong(query, args);
        } catch (Exception e) {
            throw new BaseException("UNABLE_TO_COUNT_PRODUCT", "sr_company_ws.error.product", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Resolves the grid page in three modes, then loads the rows. With no free text the grid
     * filters go straight to the id lookup. A leading field prefix such as "sku:" becomes an IN
     * filter on that column. Any other text becomes a prefix search on six code columns, with a
     * contains search over title and categories as a fallback. Each search mode works on a copy of
     * the pagination and writes the resulting total back into the caller's pagination.
     */
    public List<ProductView> getProductsFromGrid(Pagination inPagination, List<String> projections) throws BaseException {

        // The cast only gives var a List<Long> type. Every branch below assigns it before use.
        var productsIds = (List<Long>) null;
        if (inPagination.getQuery() == null || inPagination.getQuery().isEmpty()) {
            productsIds = getProductsId(inPagination);
        } else {
            // The prefix must open the query and matching ignores case, so "EAN : 123" counts
            // while "x ean:123" falls through to the LIKE search.
            var pattern = Pattern.compile("^(id\\s*:\\s*|sku\\s*:\\s*|mpn\\s*:\\s*|ean\\s*:\\s*|isbn\\s*:\\s*|asin\\s*:\\s*|fupid\\s*:\\s*)", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(inPagination.getQuery());
            if (matcher.find()) {
                String found = matcher.group();
                // Drops the colon and the spaces around it and lowercases the rest, e.g. "SKU : "
                // becomes "sku", which is then used as the product column name.
                var field = found.replaceAll("\\s*:\\s*", "").toLowerCase();
                // The greedy ".*" keeps only the text after the last colon, trimmed, e.g. "sku:
                // A1,B2" yields "A1,B2".
                var value = inPagination.getQuery().replaceAll("^.*:\\s*(.*)", "$1").trim();
                Pagination pagination = new Pagination(inPagination);
                // Comma-separated values become the IN list as split, without trimming, so "A1,
                // B2" gives "A1" and " B2".
                pagination.getFilter().add(Filter.ofPropertyIn("product." + field, Arrays.asList(value.split(","))));
                productsIds = getProductsId(pagination);
                inPagination.setTotal(pagination.getTotal());
            } else {
                // Escapes the LIKE wildcards and appends "%" for a prefix match, e.g. "AB_1"
                // becomes "AB\_1%".
                var searchValue = inPagination.getQuery().replace("%", "\\%").replace("_", "\\_") + "%";
                var condition = "( product.mpn like :search  or product.ean like :search  or  product.isbn like :search  or product.asin like :search  or product.brand like :search  or  product.sku like :search )";
                var pagination = new Pagination(inPagination);
                var args = new HashMap<String, String>();
                args.put("search", searchValue);
                pagination.getFilter().add(Filter.custom(condition, args));
                productsIds = getProductsId(pagination);
                inPagination.setTotal(pagination.getTotal());
                // Runs only when the prefix search found nothing. It adds a leading "%" to the
                // same escaped value, so "abc" turns into "%abc%" and matches anywhere in the
                // concatenated title and category text.
                if (productsIds.isEmpty()) {
                    logger.info("found no product by using query search for mpn/isbn/asin/brand/sku in like... tryng to search for title/cat1/cat2/cat3 too");
                    var fullSearchCondition = " CONCAT_WS(' ', product.title , product.catalog_category1 , product.catalog_category2 , product.catalog_category3 ) LIKE :search";
                    var args1 = new HashMap<String, String>();
                    args1.put("search", "%" + searchValue);
                    var pagination1 = new Pagination(inPagination);
                    pagination1.getFilter().add(Filter.custom(fullSearchCondition, args1));
                    productsIds = getProductsId(pagination1);
                    inPagination.setTotal(pagination1.getTotal());
                } else {
                    logger.info("found {} product by using query search for mpn/isbn/asin/brand/sku in like", productsIds.size());
                }
            }
        }
        // An empty id page returns at once, so no second query runs with an empty IN list.
        if (productsIds.size() == 0) {
            return new ArrayList<>();
        } else if (projections != null && projections.size() == 1 && projections.contains("id")) {
            var res = new ArrayList<ProductView>();
            for (var productId : productsIds) {
                var pv = new ProductView();
                pv.setId(productId);
                res.add(pv);
            }
            return res;
        } else {

            // The ids already form the requested page, so the row query must read from offset
            // zero. Keeping the original page would skip past them.
            var getProductsPagination = new Pagination(inPagination);
            getProductsPagination.setPage(0);
            getProductsPagination.setStart(0L);
            return getProducts(getProductsPagination, projections, productsIds);
        }
    }

    /**
     * Selects one page of distinct product ids and stores the full match count in the caller's
     * pagination. It works on a copy so it can strip the pseudo-filters (listing_ids,
     * publishedMarketplace, isErasable, hasFieldsLock, catalog_name) that it turns into joins or
     * explicit SQL, and only the real columns reach addQueryFilters. The copy is handed to
     * companyBaseDAO, so its sort and page decide ORDER BY and LIMIT.
     */
    private List<Long> getProductsId(Pagination _pagination) {
        var args = new MapSqlParameterSource();
        var pagination = new Pagination(_pagination);
        // getQueryOrder and getQueryLimit further down read this pagination, so it has to be set
        // before they are called.
        companyBaseDAO.setPagination(pagination);
        var query = "FROM product ";
        // At most one index hint is added: the first like_postfix filter found in the order sku,
        // brand, ean, isbn, mpn, asin picks it.
        if (pagination.getFilter().stream().anyMatch(f -> f.getOperator().equals("like_postfix") && f.getProperty().equals("sku"))) {
            query += " FORCE INDEX (sku) ";
        } else if (pagination.getFilter().stream().anyMatch(f -> f.getOperator().equals("like_postfix") && f.getProperty().equals("brand"))) {
            query += " FORCE INDEX (brand) ";
        } else if (pagination.getFilter().stream().anyMatch(f -> f.getOperator().equals("like_postfix") && f.getProperty().equals("ean"))) {
            query += " FORCE INDEX (ean) ";
        } else if (pagination.getFilter().stream().anyMatch(f -> f.getOperator().equals("like_postfix") && f.getProperty().equals("isbn"))) {
            query += " FORCE INDEX (isbn) ";
        } else if (pagination.getFilter().stream().anyMatch(f -> f.getOperator().equals("like_postfix") && f.getProperty().equals("mpn"))) {
            query += " FORCE INDEX (mpn) ";
        } else if (pagination.getFilter().stream().anyMatch(f -> f.getOperator().equals("like_postfix") && f.getProperty().equals("asin"))) {
            query += " FORCE INDEX (asin) ";
        }
        // Only products whose catalog is active or suspended are ever counted or returned.
        query += ("\njoin catalog on catalog.id = product.catalog and catalog.status in ('active', 'suspended')");
        var conditions = new ArrayList<String>();
        // The pseudo-filters are read from the original pagination, while the removals below touch
        // only the copy, so the caller's filter list keeps them.
        var listingIdsFilter = _pagination.getFilter().stream().filter(f -> f.getProperty().equals("listing_ids")).findFirst();
        var publishedMarketplaceFilter = _pagination.getFilter().stream().filter(f -> f.getProperty().equals("publishedMarketplace")).findFirst();
        var hasFieldsLockFilter = _pagination.getFilter().stream().filter(f -> f.getProperty().equals("hasFieldsLock")).findFirst();
        var isErasableFilter = _pagination.getFilter().stream().filter(f -> f.getProperty().equals("isErasable")).findFirst();
        var catalogNameFilter = _pagination.getFilter().stream().filter(f -> f.getProperty().equals("catalog_name")).findFirst();
        // listing_ids, publishedMarketplace and isErasable need an active listing. hasFieldsLock
        // alone joins any listing, active or not.
        var joinOnActive = listingIdsFilter.isPresent() || publishedMarketplaceFilter.isPresent() || isErasableFilter.isPresent();
        var hasJoinOnListing = joinOnActive || hasFieldsLockFilter.isPresent();
        if (hasJoinOnListing) {
            query += " JOIN listing on product.id=listing.product ";
        }
        if (joinOnActive) {
            // Appended straight after the JOIN, this becomes part of its ON clause, so inactive
            // listings never join.
            query += " AND listing.active = 1 ";
        }
        if (listingIdsFilter.isPresent()) {
            // Removed from the copy so that addQueryFilters does not render it as a product
            // column.
            pagination.removeFilterByName("listing_ids");
            if (listingIdsFilter.get().getValue() != null) {
                var listingIdList = listingIdsFilter.get().getValue().toString();
                if (!Strings.isNullOrEmpty(listingIdList)) {
                    conditions.add("listing.listing_id in (:listing_ids) ");
                    // The comma list is bound as an IN collection, e.g. "10,11" binds ["10","11"].
                    args.addValue("listing_ids", Splitter.on(",").splitToList(listingIdList));
                }
            }
        }
        // This filter and isErasable below only force the active-listing join. Their values add no
        // condition here.
        if (publishedMarketplaceFilter.isPresent()) {
            pagination.removeFilterByName("publishedMarketplace");
        }
        if (isErasableFilter.isPresent()) {
            pagination.removeFilterByName("isErasable");
        }
        if (hasFieldsLockFilter.isPresent()) {
            pagination.removeFilterByName("hasFieldsLock");
            // Boolean.valueOf is true only for "true" in any case, so a null value ("null") or any
            // other text gives false.
            Boolean v = false;
            try {
                var filter = hasFieldsLockFilter.get();
                v = Boolean.valueOf("" + filter.getValue());
            } catch (Exception e) {
            }
            // True when either the product or the joined listing has a non-empty lock, compared
            // against 1 or 0 as the filter asks.
            conditions.add("((product.fields_lock is not null and product.fields_lock <> '') || (listing.fields_lock is not null and listing.fields_lock <> '')) = " + (v ? "1 " : "0 "));
        }
        if (catalogNameFilter.isPresent()) {
            pagination.removeFilterByName("catalog_name");
            if (catalogNameFilter.get().getValue() != null) {
                var filter = catalogNameFilter.get().getValue().toString();
                if (!Strings.isNullOrEmpty(filter)) {
                    conditions.add("catalog.name like :catalog_names ");
                    // Prefix match on the catalog name, e.g. "Main" binds "Main%".
                    args.addValue("catalog_names", filter + "%");
                }
            }
        }
        // Sort properties without a table get one, so they resolve against the joined tables.
        // catalog_name maps to catalog.name, everything else to product. Already-qualified names
        // stay as they are.
        pagination.getSort().stream().forEach(sort -> {
            if (sort.getProperty().contains(".")) {
                return;
            }
            if (sort.getProperty().equals("catalog_name")) {
                sort.setProperty("catalog.name");
            } else {
                sort.setProperty("product." + sort.getProperty());
            }
        });
        // The remaining filters are rendered against the product table. An empty string means none
        // applied.
        String composed = commonUtils.addQueryFilters(pagination, args, new ArrayList<>(), "product");
        if (!composed.equals("")) {
            conditions.add(composed);
        }
        if (conditions.size() > 0) {
            query += " WHERE " + String.join(" AND ", conditions);
        }
        // The count wraps the id select in a derived table. DISTINCT applies only when listings
        // are joined, because one product can then match several listing rows.
        String countQuery = " select count(1) "
                + " from ("
                + "   SELECT " + (hasJoinOnListing ? "distinct" : "") + " product.id " + query
                + " ) x";
        logger.debug("Product get List count QUERY: {} [{}]", countQuery, args.getValues());
        Long total = companyBaseDAO.getNamedJdbcTemplate().queryForLong(countQuery, args);
        logger.info("Product found count: {}", total);
        // The total goes to the caller's pagination, not the copy, so callers see it after return.
        _pagination.setTotal(total);
        // The page query always uses DISTINCT, and its ORDER BY and LIMIT come from the copy set
        // above.
        query = "select distinct product.id " + query;
        query += companyBaseDAO.getQueryOrder(" ");
        query += companyBaseDAO.getQueryLimit();
        logger.debug("Product get List QUERY: {} [{}]", query, args.getValues());
        List<Long> res =  companyBaseDAO.getQueryLongItems(query, args);
        logger.debug("returned {} products id",  res.size());
        return res;
    }


    /**
     * Returns up to five products of the catalog that have a listing in the shop, ordered by the
     * active column descending. A product with several listings in the shop can appear more than
     * once. Any failure becomes SHOP_CATALOG_PRODUCT_GET_LIST_ERROR.
     */
    public List<Product> getProductsByShopCatalog(Long shop, Long catalog) throws BaseException {
        List<Product> products = new ArrayList<>();
        try {
            MapSqlParameterSource args = new MapSqlParameterSource();
            args.addValue("catalog", catalog);
            args.addValue("shop", shop);
            String query = "" +
                    "SELECT product.*\n" +
                    "FROM product\n" +
                    "INNER JOIN listing ON listing.product = product.id\n" +
                    "WHERE product.catalog = :catalog\n" +
                    "  AND listing.shop = :shop\n" +
                    "ORDER BY active DESC\n" +
                    "LIMIT 5\n";
            products = companyBaseDAO.getNamedJdbcTemplate().query(query, args, new VeldeZaRowMapper<Product>(Product.class));
        } catch (Exception e) {
            throw new BaseException("SHOP_CATALOG_PRODUCT_GET_LIST_ERROR", "sr_company_ws.error.product", e.getLocalizedMessage(), e);
        }
        return products;
    }
    /**
     * Returns the five newest products of the catalog by id, or fewer. Errors become
     * CATALOG_PRODUCT_GET_LIST_ERROR.
     */
    public List<Product> getProductsByCatalog(Long catalog) throws BaseException {
        List<Product> products = new ArrayList<>();
        try {
            MapSqlParameterSource args = new MapSqlParameterSource();
            args.addValue("catalog", catalog);
            String query = "" +
                    "SELECT product.*\n" +
                    "FROM product\n" +
                    "WHERE product.catalog = :catalog\n" +
                    "ORDER BY id DESC\n" +
                    "LIMIT 5\n";
            products = companyBaseDAO.getNamedJdbcTemplate().query(query, args, new VeldeZaRowMapper<Product>(Product.class));
        } catch (Exception e) {
            throw new BaseException("CATALOG_PRODUCT_GET_LIST_ERROR", "sr_company_ws.error.product", e.getLocalizedMessage(), e);
        }
        return products;
    }

    /**
     * Loads product views with computed listing columns, for the ids chosen by getProductsId.
     * publishedOnly switches between aggregates over an active-listing join grouped by product and
     * correlated subqueries per product. It rewrites the filter list of the pagination it receives
     * in place. Unless the total is already set, it fills it by a shortcut or a count query.
     */
    private List<ProductView> getProducts(Pagination pagination, List<String> projections, List<Long> ids) throws BaseException {
        List<ProductView> products = null;
        try {
            MapSqlParameterSource args = new MapSqlParameterSource();
            companyBaseDAO.setPagination(pagination);

            Boolean publishedOnly = false;
            // Walks backwards so that removing the filter at i does not shift the filters still to
            // be visited.
            for (int i = pagination.getFilter().size() - 1; i >= 0; i--) {
                Filter filter = pagination.getFilter().get(i);
                if (filter.getProperty().equals("publishedMarketplace") || filter.getProperty().equals("isErasable") || filter.getProperty().equals("listing_ids")) {
                    publishedOnly = true;
                    // listing_ids is kept but retargeted to listing.listing_id. After the rename
                    // havingFilter no longer matches it, and addQueryFilters renders it on the
                    // joined listing table.
                    if (filter.getProperty().equals("listing_ids")) {
                        filter.setTable("listing");
                        filter.setProperty("listing_id");
                    } else {
                        pagination.getFilter().remove(i);
                    }
                } else if (filter.getProperty().equals("hasFieldsLock")) {
                    // hasFieldsLock is dropped here and turned into no condition in this query.
                    pagination.getFilter().remove(i);
                } else if (filter.getProperty().equals("catalog_name")) {
                    filter.setTable("catalog");
                    filter.setProperty("name");
                }
            }

            String query = "SELECT  ";
            if (projections != null && !projections.isEmpty()) {
                String separator = "";
                for (String projection : projections) {
                    // Special names map to computed expressions. Any other name is qualified with
                    // product when it has no dot and is backtick-quoted.
                    switch (projection) {
                        case "marketplace":
                            query += separator + " (SELECT COUNT(*) FROM listing WHERE listing.product = product.id) AS marketplace";
                            break;
                        case "publishedMarketplace":
                            // When publishedOnly is set, this projection adds no expression.
                            if (publishedOnly) {
                                break;
                            }
                            query += separator + " COUNT(listing.listing_id) AS publishedMarketplace";
                            break;
                        case "exist_category":
                            // Relies on the c2 LEFT JOIN below: 1 when a catalog_category row
                            // matches the product's catalog and all three categories.
                            query += separator + " IF (c2.id IS NOT NULL, 1, 0) as exist_category";
                            break;
                        case "catalog_type":
                            query += separator + " catalog.catalog_type";
                            break;
                        case "catalog_name":
                            query += separator + " catalog.name";
                            break;
                        case "listing_ids":
                            // With the join, GROUP_CONCAT aggregates the joined active listings
                            // and needs the GROUP BY added below. Without it, a subquery collects
                            // the active listing ids.
                            if (publishedOnly) {
                                query += separator + " GROUP_CONCAT(listing.listing_id) as listing_ids";
                            } else {
                                query += separator + " (SELECT GROUP_CONCAT(listing.listing_id) FROM listing WHERE listing.product = product.id AND listing.active = 1) as listing_ids";
                            }
                            break;

                        default:
                            // e.g. "sku" becomes product.`sku`, while "catalog.name" becomes
                            // `catalog`.`name`.
                            if (projection.indexOf(".") == -1) {
                                query += separator + "product." + quoteIdentifier(projection);
                            } else {
                                query += separator + quoteIdentifier(projection);
                            }
                            break;
                    }
                    separator = ", ";
                }
            } else {
                // Without projections every column and every computed field is returned.
                query += "DISTINCT product.*";
                query += ", IF (c2.id IS NOT NULL, 1, 0) as exist_category";
                query += ", catalog.catalog_type";
                query += ", catalog.name as catalog_name";
                query += ", (SELECT COUNT(*) FROM listing WHERE listing.product = product.id) AS marketplace";
                // Aggregate forms over the joined active listings. isErasable is 1 only when every
                // joined row is done or none with run_request 0.
                if (publishedOnly) {
                    query += ", COUNT(listing.id) AS publishedMarketplace";
                    query += ", GROUP_CONCAT(listing.listing_id) as listing_ids";
                    query += ", ((product.fields_lock is not null and product.fields_lock <> '') || (listing.fields_lock is not null and listing.fields_lock <> '')) as hasFieldsLock";
                    query += ", ((SUM(CASE WHEN listing.status IN ('done','none') AND listing.run_request = 0 THEN 1 ELSE 0 END) = COUNT(*))) as isErasable";
                } else {
                    // Per-product subqueries count active listings. With COALESCE, a product with
                    // no listings gets 0 = 0 in isErasable and so counts as erasable.
                    query += ", (SELECT COUNT(*) FROM listing WHERE listing.product = product.id AND listing.active = 1) AS publishedMarketplace";
                    query += ", (SELECT GROUP_CONCAT(listing.listing_id) FROM listing WHERE listing.product = product.id AND listing.active = 1) as listing_ids";
                    query += ", ((product.fields_lock is not null and product.fields_lock <> '') || (exists (select id from listing where listing.product = product.id AND listing.fields_lock is not null and listing.fields_lock <> ''))) as hasFieldsLock";
                    query += ", (select ((COALESCE(SUM(CASE WHEN listing.status IN ('done','none') AND listing.run_request = 0 THEN 1 ELSE 0 END), 0) = COUNT(*))) from listing where listing.product = product.id) AS isErasable";
                }
            }
            query += " FROM product";
            // publishedOnly limits the result to products with at least one active listing.
            if (publishedOnly) {
                query += " JOIN listing on product.id=listing.product AND listing.active = 1";
            }
            // LEFT JOINs keep products that have no catalog or category match. The missing values
            // then show up as NULL columns and exist_category 0.
            query += " LEFT JOIN catalog on product.catalog=catalog.id";
            query += " LEFT JOIN catalog_category c2 ON c2.catalog = product.catalog AND c2.category1 = product.catalog_category1 AND c2.category2 = product.catalog_category2 AND c2.category3 = product.catalog_category3";


            List<String> conditions = new ArrayList<>();
            List<String> having = new ArrayList<>();
            // With null or empty ids no id restriction is added.
            if (ids != null && !ids.isEmpty()) {
                args.addValue("ids", ids);
                conditions.add("product.id IN (:ids)");
            }
            // A free-text query still present on the pagination is applied here on top of the ids,
            // using the same prefix grammar as getProductsFromGrid.
            if (pagination.getQuery() != null && !pagination.getQuery().isEmpty()) {
                var pattern = Pattern.compile("^(id\\s*:\\s*|sku\\s*:\\s*|mpn\\s*:\\s*|ean\\s*:\\s*|isbn\\s*:\\s*|asin\\s*:\\s*|fupid\\s*:\\s*)", Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(pagination.getQuery());
                if (matcher.find()) {
                    String found = matcher.group();
                    var field = found.replaceAll("\\s*:\\s*", "").toLowerCase();
                    var value = pagination.getQuery().replaceAll("^.*:\\s*(.*)", "$1").trim();
                    // The lowercased field name doubles as the parameter name, e.g. "ean:1,2"
                    // binds :ean to ["1","2"].
                    args.addValue(field, Arrays.asList(value.split(",")));
                    conditions.add("product." + field + " in (:" + field + ")");
                } else {
                    // Unlike the prefix search in getProductsFromGrid this is a contains match,
                    // with "%" on both sides over ten concatenated columns.
                    args.addValue("search", "%" + pagination.getQuery().replace("%", "\\%").replace("_", "\\_") + "%");
                    String search = " CONCAT_WS(' ', product.sku";
                    search += ", product.mpn";
                    search += ", product.ean";
                    search += ", product.isbn";
                    search += ", product.asin";
                    search += ", product.title";
                    search += ", product.brand";
                    search += ", product.catalog_category1";
                    search += ", product.catalog_category2";
                    search += ", product.catalog_category3";
                    search += ") LIKE :search";
                    conditions.add(search);
                }
            }

            // Must run before addQueryFilters, because havingFilter removes the alias filters it
            // converts and they would otherwise be rendered as WHERE columns.
            having.addAll(havingFilter(pagination.getFilter()));

            String composed = commonUtils.addQueryFilters(pagination, args, List.of(), "product");
            if (!composed.equals("")) {
                conditions.add(composed);
            }
            if (conditions.size() > 0) {
                query += " WHERE " + String.join(" AND ", conditions);
            }

            // Needed because the publishedOnly projections are aggregates. Without it all joined
            // rows would collapse into one.
            if (publishedOnly) {
                query += " GROUP BY product.id";
            }
            // HAVING conditions use select aliases such as publishedMarketplace, so each alias has
            // to be in the projection list.
            if (having.size() > 0) {
                query += " HAVING " + String.join(" AND ", having);
            }
            query += companyBaseDAO.getQueryOrder(" ORDER BY product.id ");
            query += companyBaseDAO.getQueryLimit();
            logger.debug("Product get List QUERY: {} [{}]", query, args.getValues());

            products = companyBaseDAO.getNamedJdbcTemplate().query(query, args, new VeldeZaRowMapper<ProductView>(ProductView.class));

            // Each product's variations are test-converted to List<ProductVariation>, ignoring
            // unknown properties. If that fails, the error is logged and the variations are
            // replaced by an empty JSON array, so callers always get parseable text.
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            for (var product : products) {
                try {
                    mapper.convertValue(product.getVariations(), new TypeReference<List<ProductVariation>>() {
                    });
                } catch (Exception e) {
                    logger.error("Product {} - {} has wrong variations [{}]", product.getId(), product.getSku(), product.getVariations().toString(), e);
                    product.setVariations(mapper.createArrayNode().toString());
                }
            }

            // A total that is already set is left alone. Only a total of zero or less gets
            // computed here.
            if (pagination.getTotal() <= 0) {
                // On the first page, a result shorter than the limit is the whole result, e.g.
                // limit 50 with 12 rows gives total 12. A full page falls through to the count.
                if (companyBaseDAO.getPagination().getPage() <= 1 && products.size() !=companyBaseDAO.getPagination().getLimit()) {
                    // optimization. products returned less then LIMIT. no more page
                    pagination.setTotal(products.size());
                } else {
                    // The count reuses the WHERE and HAVING lists but leaves out the catalog and
                    // category LEFT JOINs. It counts distinct ids when listings are joined.
                    String countQuery = "select count(" + (publishedOnly ? "distinct product.id)" : "product.id)");
                    countQuery += " from product";
                    countQuery += (publishedOnly ? " JOIN listing on product.id=listing.product AND listing.active = 1" : "");
                    if (conditions.size() > 0) {
                        countQuery += " WHERE " + String.join(" AND ", conditions);
                    }
                    if (having.size() > 0) {
                        countQuery += " HAVING " + String.join(" AND ", having);
                    }
                    logger.debug("Product get List count QUERY: {} [{}]", countQuery, args.getValues());
                    Long total = companyBaseDAO.getNamedJdbcTemplate().queryForLong(countQuery, args);
                    pagination.setTotal(total);
                }
            }
        } catch (Exception e) {
            throw new BaseException("PRODUCT_GET_LIST_ERROR", "sr_company_ws.error.product", e.getLocalizedMessage(), e);
        }
        return products;
    }

    /**
     * Loads one product view with listing counts. Every error is logged and turned into null
     * rather than thrown. Column names are prefixed with the session company's database name. Here
     * publishedMarketplace counts listings that are pending or active, which differs from the
     * active-only count in getProducts.
     */
    public ProductView getProduct(Long id, List<String> projections) {
        ProductView product = null;
        try {
            Company company = session.getCompany();
            String dbName = company.getDb_sr_company();
            try {
                MapSqlParameterSource args = new MapSqlParameterSource();
                String query = "SELECT distinct ";
                if (projections != null && !projections.isEmpty()) {
                    String separator = "";
                    for (String projection : projections) {
                        switch (projection) {
                            case "marketplace":
                                query += separator + " (SELECT COUNT(*) FROM listing WHERE listing.product = product.id) AS marketplace";
                                break;
                            case "publishedMarketplace":
                                query += separator + "(SELECT COUNT(*) FROM listing WHERE listing.product = product.id AND (listing.status = 'pending' OR listing.active = 1)) AS publishedMarketplace";
                                break;
                            // isErasable is available only as an explicit projection. It uses
                            // COALESCE, so a product with no listings reads as erasable.
                            case "isErasable":
                                query += separator + " (select ((COALESCE(SUM(CASE WHEN listing.status IN ('done','none') AND listing.run_request = 0 THEN 1 ELSE 0 END), 0) = COUNT(*))) "
                                        + "from listing where listing.product = product.id) AS isErasable";
                                break;
                            case "exist_category":
                                query += ", IF (c2.id IS NOT NULL, 1, 0) as exist_category";
                                break;
                            default:
                                if (projection.indexOf(".") == -1) {
                                    query += separator + dbName + ".product." + quoteIdentifier(projection);
                                } else {
                                    query += separator + quoteIdentifier(projection);
                                }
                                break;
                        }
                        separator = ", ";
                    }
                } else {
                    // The default form reads the catalog type and name through subqueries instead
                    // of a join.
                    query += "product.*";
                    query += ", (SELECT catalog_type FROM catalog WHERE catalog.id = product.catalog) as catalog_type";
                    query += ", (SELECT name FROM catalog WHERE catalog.id = product.catalog) as catalog_name";
                    query += ", IF (c2.id IS NOT NULL, 1, 0) as exist_category";
                    query += ", (SELECT COUNT(*) FROM listing WHERE listing.product = product.id) AS marketplace";
                    query += ", (SELECT COUNT(*) FROM listing WHERE listing.product = product.id AND (listing.status = 'pending' OR listing.active = 1)) AS publishedMarketplace";
                }
                query += " FROM product";
                query += " LEFT JOIN catalog_category c2 ON c2.catalog = product.catalog AND c2.category1 = product.catalog_category1 AND c2.category2 = product.catalog_category2 AND c2.category3 = product.catalog_category3";
                List<String> conditions = new ArrayList<>();
                args.addValue("id", id);
                // The id condition is the only WHERE clause, so the size check below always adds
                // it.
                conditions.add(dbName + ".product.id  = :id");
                if (conditions.size() > 0) {
                    query += " WHERE " + String.join(" AND ", conditions);
                }
                logger.debug("Product get QUERY: " + query + " [" + args.getValues() + "]");
                product = companyBaseDAO.getQueryItem(query, ProductView.class, args);
            } catch (DataAccessException e) {
                product = null;
                logger.error("Unable to get Company " + company.getId() + " Product " + id, e);
            } catch (BaseException e) {
                product = null;
                logger.error("Unable to get Company " + company.getId() + " Product " + id, e);
            }
        } catch (Exception e) {
            product = null;
            logger.error("Unable to get Company Product " + id, e);
        }
        return product;
    }

    /**
     * Deletes a product and its listings in one company transaction, refusing when any listing is
     * not in a final state. getProduct returns null both for a missing row and for a failed
     * lookup, and either way this returns true with nothing deleted. A BaseException is rethrown
     * as RuntimeException, which rolls back the listing deletion.
     */
    @Transactional(value = "companyTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public boolean delete(Long productId) {
        try {
            List<String> projections = new ArrayList<>();
            projections.add("id");

            projections.add("marketplace");
            projections.add("publishedMarketplace");
            projections.add("isErasable");
            ProductView productView = getProduct(productId, projections);

            if (productView == null) {
                return true;
            }

            // isErasable is false when any listing is outside done/none or has a run request,
            // which blocks the delete.
            if (!productView.getIsErasable()) {
                throw new BaseException("UNABLE_TO_DELETE_PRODUCT", "sr_company_ws.error.product", "costraint violations: published listings exist");
            }

            // Listings are deleted first, and only when the product has any, before the product
            // row itself.
            if (productView.getMarketplace() > 0) {
                List<Long> productIds = new ArrayList<>();
                productIds.add(productId);
                listingDAO.deleteByProductIds(productIds);
            }
            // delete product
            companyBaseDAO.deleteItem(productId, Product.class);
        } catch (BaseException e) {
            throw new RuntimeException("unable to delete product " + productId, e);
        }
        return true;
    }

    /**
     * Returns true when exactly one catalog_category row matches the product's catalog and all
     * three categories. Any exception from the lookup, such as an empty result, is logged and
     * yields false.
     */
    public boolean checkCategory(Product product) {
        try {
            MapSqlParameterSource args = new MapSqlParameterSource();
            args.addValue("catalog", product.getCatalog());
            args.addValue("category1", product.getCatalog_category1());
            args.addValue("category2", product.getCatalog_category2());
            args.addValue("category3", product.getCatalog_category3());
            String query = "SELECT id FROM catalog_category";
            query += " WHERE catalog_category.catalog = :catalog";
            query += " AND catalog_category.category1 = :category1";
            query += " AND catalog_category.category2 = :category2";
            query += " AND catalog_category.category3 = :category3";
            logger.debug("Check Category QUERY: " + query + " [" + args.getValues() + "]");
            Long id = companyBaseDAO.getNamedJdbcTemplate().queryForLong(query, args);
            return (id != null);
        } catch (Exception e) {
            logger.error("Unable to checkCategory for product {}", product.getId(), e);
            return false;
        }
    }

    /**
     * Returns a page of the product's listings, enriched for display. Listings whose shop, channel
     * or marketplace cannot be resolved, or whose channel is not active, are dropped. Each kept
     * listing gets matching shop rules, marketplace name, credential identifier, country and skip
     * flags. havingFilter removes converted filters from the caller's pagination. The caller's
     * projection list gains "product".
     */
    public List<ListingView> getProductListing(Long id, Pagination pagination, List<String> projections) throws BaseException {
        List<ListingView> listing = null;
        Company company = session.getCompany();
        try {
            String dbName = company.getDb_sr_company();
            MapSqlParameterSource args = new MapSqlParameterSource();
            args.addValue("id", id);

            // "product" is added to a non-null projection list supplied by the caller, so that
            // list is modified.
            if (projections != null && !projections.contains("product")) {
                projections.add("product");
            }

            Product product = companyBaseDAO.getQueryItem("select * from product where id=" + id.toString(), Product.class);


            // Set before getQueryOrder and getQueryLimit below. getShopRules later replaces it,
            // after this query has already run.
            companyBaseDAO.setPagination(pagination);
            String query = "SELECT ";
            if (projections != null && !projections.isEmpty()) {
                String separator = "";
                for (String projection : projections) {
                    switch (projection) {
                        case "shopName":
                            query += separator + " shop.name AS shopName";
                            break;
                        default:
                            if (projection.indexOf(".") == -1) {
                                query += separator + " listing." + quoteIdentifier(projection);
                            } else {
                                query += separator + quoteIdentifier(projection);
                            }
                            break;
                    }
                    separator = ", ";
                }
            } else {
                query += " listing.*";
                query += ", shop.name AS shopName";
            }
            query += " FROM listing";
            query += " INNER JOIN shop ON shop.id = listing.shop";

            List<String> conditions = new ArrayList<>();
            List<String> having = new ArrayList<>();
            // Every listing of the product is selected. The remaining filters come on top.
            conditions.add(dbName + ".listing.product = :id");
            having.addAll(havingFilter(pagination.getFilter()));

            String composed = commonUtils.addQueryFilters(pagination, args, List.of(), "listing");
            if (!composed.equals("")) {
                conditions.add(composed);
            }
            if (conditions.size() > 0) {
                query += " WHERE " + String.join(" AND ", conditions);
            }
            if (having.size() > 0) {
                query += " HAVING " + String.join(" AND ", having);
            }
            query += companyBaseDAO.getQueryOrder(" ORDER BY listing.id DESC ");
            query += companyBaseDAO.getQueryLimit();
            logger.debug("Product Listing get QUERY: {} [{}]", query, args.getValues());

            listing = companyBaseDAO.getQueryItems(query, ListingView.class, args);

            // An empty page returns early, which also skips the shop, master and shop_catalog
            // lookups.
            if (listing.isEmpty()) {
                return new ArrayList<>();
            }

            // [filter listings with not active channels]

            // get shop/channel/marketplace from the db
            List<Long> shopsIdList  = listing.stream().map(Listing::getShop).distinct().collect(Collectors.toList());
            // Shop ids are distinct, so toMap gets no duplicate keys. Channels and credentials are
            // collected to load from the master database in bulk.
            final List<Shop> shops =
                    shopsIdList.isEmpty() ?
                            Collections.emptyList() :
                            companyBaseDAO.getQueryItems("select shop.id, shop.channel, shop.credential from shop where id in (:shops)", Shop.class, new MapSqlParameterSource("shops", shopsIdList));
            final Map<Long, Shop> mapShopToChannel = shops.stream().collect(Collectors.toMap(Shop::getId, Function.identity()));
            List<Long> channels = shops.stream().map(Shop::getChannel).distinct().collect(Collectors.toList());
            List<Long> credentials = shops.stream().map(Shop::getCredential).distinct().collect(Collectors.toList());

            TableJoiner<Marketplace> marketplacesJoin = new SrMasterJoinDaoHelper(masterBaseDao_ro).getMarketplaceJoinByChannels(channels);
            TableJoiner<Channel> channelsJoin = new SrMasterJoinDaoHelper(masterBaseDao_ro).getChannelsJoinByChannels(channels);
            TableJoiner<Credential> credentialJoin = new SrMasterJoinDaoHelper(masterBaseDao_ro).getCredentialJoinByCredentials(credentials);

            // One shop_catalog row per shop is expected for the product's catalog. toMap throws if
            // two rows share a shop.
            List<Shop_catalog> shopCatalogs = companyBaseDAO.getQueryItems(""
                    + "	select sc.*\n"
                    + "	from shop_catalog sc\n"
                    + "	where sc.catalog = :catalog\n"
                    + "	  and sc.shop in (:shops)\n", Shop_catalog.class, new MapSqlParameterSource(Map.of(
                    "catalog", product.getCatalog(),
                    "shops", mapShopToChannel.keySet()
            )));
            final Map<Long, Shop_catalog> mapShopCatalog = shopCatalogs.stream().collect(Collectors.toMap(Shop_catalog::getShop, Function.identity()));
            // ignore listings whose shop, channel or marketplace is missing or whose channel is not active
            return listing.stream().filter(l -> {
                Shop shop = mapShopToChannel.get(l.getShop());
                if (shop == null) {
                    return false;
                }
                Channel channel = channelsJoin.getById(shop.getChannel());
                if (channel == null) {
                    return false;
                }
                Marketplace marketplace = marketplacesJoin.getById(channel.getMarketplace());
                if (marketplace == null) {
                    return false;
                }
                // Only channels whose status is exactly "active" are kept.
                if (channel.getStatus().equals("active")) {
                    return true;
                }
                return false;
            }).map(l -> {
                l.translateOrEscape(commonUtils);
                // append shop rules
                getShopRules(l, product);
                // extract the relevant information
                Long channelId = mapShopToChannel.get(l.getShop()).getChannel();
                Channel channel = channelsJoin.getById(channelId);
                Marketplace marketplace = marketplacesJoin.getById(channel.getMarketplace());
                String marketplace_name = marketplace != null ? marketplace.getName() : ("Marketplace id " + channel.getMarketplace());
                String email = credentialJoin.getById(mapShopToChannel.get(l.getShop()).getCredential()).getEmail();
                String merchant_id = credentialJoin.getById(mapShopToChannel.get(l.getShop()).getCredential()).getMerchant_id();
                // Email is preferred. The merchant id is used when the email is null or empty.
                String credential_identifier = !Strings.isNullOrEmpty(email) ? email : merchant_id;
                String channel_country = channel.getCountry();
                l.setMarketplace_name(marketplace_name);
                l.setCredential_identifier(credential_identifier);
                l.setChannel_country(channel_country);
                // Display label, e.g. "M - a@b - IT" from marketplace name, credential identifier
                // and country.
                l.setListing(marketplace_name + " - " + credential_identifier + " - " + channel_country);
                // Skip flags come from the settings of the shop's catalog link found above.
                ShopCatalogSetting _scs = new ShopCatalogSetting(mapShopCatalog.get(l.getShop()));
                l.setSkipActionInsert(_scs.getSkip_action_insert());
                l.setSkipActionUpdate(_scs.getSkip_action_update());
                l.setSkipActionClose(_scs.getSkip_action_close());
                return l;
            }).collect(Collectors.toList())
            ;
        } catch (BaseException e) {
            // Rewraps with this method's key, keeping the original message and cause.
            throw new BaseException("PRODUC_GET_LISTING_ERROR", "sr_company_ws.error.product", e.getOriginalMessage(), e.getException());
        } catch (Exception e) {
            throw new BaseException("PRODUC_GET_LISTING_ERROR", "sr_company_ws.error.product", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Builds placeholder listings for every shop linked to the product's catalog that has no
     * listing for this product. It keeps only those on an active channel and enriches them like
     * getProductListing. A missing product gives an empty list.
     */
    public List<ListingView> getProductListingSkipped(Long id, Pagination pagination, List<String> projections) throws BaseException {
        var listings = new ArrayList<ListingView>();

        final Product product = companyBaseDAO.getItem(id, Product.class);
        if (product == null) {
            logger.warn("Cannot find product with id {}", id);
            return new ArrayList<>();
        }

        // 1) find all shop catalog where this product need a listing (shop_catalog.catalog = product.catalog)
        // but for which no listing exists
        var shop_catalogList_withMissingListing = companyBaseDAO.getQueryItems(""
                + "	select sc.*\n"
                + "	from shop_catalog sc\n"
                + "	where sc.catalog = :catalog\n"
                + "	  and not exists (\n"
                + "			select 1\n"
                + "			from listing l\n"
                + "			where l.catalog = sc.catalog\n"
                + "			  and l.shop = sc.shop\n"
                + "			  and l.product = :product\n"
                + "	  )\n", Shop_catalog.class, new MapSqlParameterSource(Map.of(
                "catalog", product.getCatalog(),
                "product", product.getId()
        )))
        ;

        // One extra query per shop catalog reads the shop name.
        for (var shop_catalog : shop_catalogList_withMissingListing) {
            var shopName = companyBaseDAO.getQueryStringItem("select name from shop where id = :shop", new MapSqlParameterSource("shop", shop_catalog.getShop()));
            // Anonymous subclass whose getId always returns null, so these entries carry no
            // listing id.
            ListingView l = new ListingView() {
                public Long getId() {
                    return null;
                }

                public void setId() {
                }
            };
            // Placeholders are inactive and skipped, with "none" states and empty or default JSON
            // texts.
            l.setStatus("none");
            l.setAction("none");
            l.setMessage_class("none");
            l.setSkip(1);
            l.setActive(0);
            l.setUrl("");
            l.setListing_id("");
            l.setProduct(product.getId());
            l.setShop(shop_catalog.getShop());
            l.setCatalog(shop_catalog.getCatalog());
            l.setShopName(shopName);
            l.setFields_lock("");
            l.setExtra_info("{}");
            l.setDriver_data("{}");
            l.setVariations("[]");
            listings.add(l);
        }
        List<Long> shopsIdList = listings.stream().map(Listing::getShop).distinct().collect(Collectors.toList());
        final List<Shop> shops =
                shopsIdList.isEmpty() ?
                        Collections.emptyList() :
                        companyBaseDAO.getQueryItems("select shop.id, shop.channel, shop.credential from shop where id in (:shops)", Shop.class, new MapSqlParameterSource("shops", shopsIdList));
        final Map<Long, Shop> mapShopToChannel = shops.stream().collect(Collectors.toMap(Shop::getId, Function.identity()));
        List<Long> channels = shops.stream().map(Shop::getChannel).distinct().collect(Collectors.toList());
        List<Long> credentials = shops.stream().map(Shop::getCredential).distinct().collect(Collectors.toList());
        TableJoiner<Marketplace> marketplacesJoin = new SrMasterJoinDaoHelper(masterBaseDao_ro).getMarketplaceJoinByChannels(channels);
        TableJoiner<Channel> channelsJoin = new SrMasterJoinDaoHelper(masterBaseDao_ro).getChannelsJoinByChannels(channels);
        TableJoiner<Credential> credentialJoin = new SrMasterJoinDaoHelper(masterBaseDao_ro).getCredentialJoinByCredentials(credentials);

        return listings.stream().filter(l -> {
            Long channelId = mapShopToChannel.get(l.getShop()).getChannel();
            Channel channel = channelsJoin.getById(channelId);
            // Only channels whose status is exactly "active" are kept. Unlike getProductListing
            // there is no separate check for missing shop or channel data.
            if (channel.getStatus().equals("active")) {
                return true;
            }
            return false;
        }).map(l -> {
            l.translateOrEscape(commonUtils);
            // append shop rules
            getShopRules(l, product);
            Long channelId = mapShopToChannel.get(l.getShop()).getChannel();
            Channel channel = channelsJoin.getById(channelId);
            Marketplace marketplace = marketplacesJoin.getById(channel.getMarketplace());
            String marketplace_name = marketplace != null ? marketplace.getName() : ("Marketplace id " + channel.getMarketplace());
            String email = credentialJoin.getById(mapShopToChannel.get(l.getShop()).getCredential()).getEmail();
            String merchant_id = credentialJoin.getById(mapShopToChannel.get(l.getShop()).getCredential()).getMerchant_id();
            String credential_identifier = !Strings.isNullOrEmpty(email) ? email : merchant_id;
            String channel_country = channel.getCountry();
            l.setMarketplace_name(marketplace_name);
            l.setCredential_identifier(credential_identifier);
            l.setChannel_country(channel_country);
            l.setListing(marketplace_name + " - " + credential_identifier + " - " + channel_country);
            return l;
        }).collect(Collectors.toList());
    }

    /**
     * Splits on dots, keeping empty parts, wraps each part in backticks and doubles any embedded
     * backtick. e.g. "catalog.name" becomes `catalog`.`name` and "a`b" becomes `a``b`.
     */
    private static String quoteIdentifier(String name) {
        return Arrays.stream(name.split("\\.", -1))
                .map(part -> "`" + part.replace("`", "``") + "`")
                .collect(Collectors.joining("."));
    }

    /**
     * Turns the alias filters publishedMarketplace, listing_ids and hasFieldsLock into HAVING
     * conditions and removes them from the list it is given, so the caller's pagination changes.
     * It walks backwards so the removals don't skip elements. All other properties stay for WHERE
     * rendering.
     */
    private List<String> havingFilter(List<Filter> filters) {
        List<String> having = new ArrayList<>();
        for (int i = filters.size() - 1; i >= 0; i--) {
            Filter filter = filters.get(i);
            switch (filter.getProperty()) {
                case "publishedMarketplace":
                    Boolean value = false;
                    try {
                        // Only "true" in any case gives true. A null value or other text gives
                        // false, which turns into "publishedMarketplace = 0".
                        value = Boolean.valueOf("" + filter.getValue());
                    } catch (Exception e) {
                    }
                    if (value) {
                        having.add("publishedMarketplace > 0");
                    } else {
                        having.add("publishedMarketplace = 0");
                    }
                    filters.remove(i);
                    break;
                case "listing_ids": {
                    // Backslashes are doubled and single quotes doubled inside the literal, e.g.
                    // "12" gives "listing_ids like '%12%'".
                    having.add("listing_ids like '%" + filter.getValue().toString().replace("\\", "\\\\").replace("'", "''") + "%'");
                    filters.remove(i);
                    break;
                }
                case "hasFieldsLock": {
                    Boolean v = false;
                    try {
                        v = Boolean.valueOf("" + filter.getValue());
                    } catch (Exception e) {
                    }
                    if (v) {
                        having.add("hasFieldsLock = 1");
                    } else {
                        having.add("hasFieldsLock = 0");
                    }
                    filters.remove(i);
                    break;
                }

                // These names fall through to default and are left in the list untouched.
                case "marketplace":
                case "shopName":
                case "listing":
                case "catalog_type":
                case "exist_category":
                default:
                    break;
            }
        }
        return having;
    }

    /**
     * Loads the listing's shop/catalog filter and markup_b2b rules and checks them against the
     * product. It records the first matching filter rule's id under "exclude" or "include" in the
     * listing's shop-rule map, and sets hasB2BMarkupRule when any markup rule matches. It returns
     * all loaded rules, matched or not.
     */
    public List<Shop_rule> getShopRules(ListingView listing, Product product) {
        List<Shop_rule> rules = null;
        try {
            MapSqlParameterSource args = new MapSqlParameterSource();
            args.addValue("shop", listing.getShop());
            args.addValue("catalog", listing.getCatalog());
            List<String> types = new ArrayList<>();
            types.add("filter");
            types.add("markup_b2b");
            args.addValue("types", types);
            String query =
                    "	SELECT shop_rule.*\n" +
                            "	FROM shop_rule\n" +
                            "	INNER JOIN shop_catalog ON shop_catalog.id = shop_rule.shop_catalog\n" +
                            "	WHERE shop_catalog.shop = :shop\n" +
                            "	  AND shop_catalog.catalog = :catalog\n" +
                            "	  AND shop_rule.rule_type IN (:types)\n" +
                            "	ORDER BY inclusive ASC, priority ASC\n";
            logger.debug("Listing get Shop Rules QUERY: {} [{}}", query, args.getValues());
            Pagination pagination = new Pagination();
            // Replaces the shared pagination with an unlimited one, so callers that build SQL
            // afterwards must set their own again.
            pagination.setLimit(-1);// infinite
            pagination.setStart(-1L);
            companyBaseDAO.setPagination(pagination);
            rules = companyBaseDAO.getQueryItems(query, Shop_rule.class, args);

            for (Shop_rule rule : rules) {
                if (!rule.getRule_type().equals("filter")) continue;
                var sRule = new ShopRule(rule);
                if (sRule.match(product)) {
                    String type;
                    // inclusive 0 maps to "exclude", any other value to "include". The id list for
                    // that key is created on first use.
                    if (rule.getInclusive().intValue() == 0) {
                        type = "exclude";
                    } else {
                        type = "include";
                    }
                    List<Long> ids = listing.getShopRules().get(type);
                    if (ids == null) {
                        ids = new ArrayList<>();
                        listing.getShopRules().put(type, ids);
                    }
                    ids.add(rule.getId());
                    // Stops at the first match, so at most one filter rule id is recorded per
                    // call.
                    break;
                }
            }

            // check for markup rules
            listing.setHasB2BMarkupRule(false);
            for (Shop_rule rule : rules) {
                if (!rule.getRule_type().equals("markup_b2b")) continue;
                var sRule = new ShopRule(rule);
                if (sRule.match(product)) {
                    listing.setHasB2BMarkupRule(true);
                    break;
                }
            }

        } catch (BaseException e) {
            throw new BaseException("UNABLE_TO_SHOP_RULES", "sr_company_ws.error.product", e.getOriginalMessage(), e.getException());
        } catch (Exception e) {
            throw new BaseException("UNABLE_TO_SHOP_RULES", "sr_company_ws.error.product", e.getLocalizedMessage(), e);
        }
        return rules;
    }

    /**
     * Delegates to the seek-paginated export in commonUtils with a fixed locale and the session
     * company.
     */
    public MetaDataBundle getExportProducts(ExportProfile profile, Pagination pagination, List<String> projections) throws BaseException {
        Locale locale = new Locale("en_US");
        return commonUtils.getExportProductsWithLocale_withSeekPagination(companyBaseDAO, session.getCompany(), profile, pagination, projections, locale);
    }

    public MetaDataBundle getExportProductsListings(ExportProfile profile, Pagination pagination, List<String> projections) throws BaseException {
        Locale locale = new Locale("en_US");
        return getExportProductsListingsWithLocale(profile, pagination, projections, locale);
    }

    /**
     * Exports product rows joined with their listings. The listings are chosen by
     * listingDAO.getErrorListing from the type, credential, shop and catalog filters, and the rows
     * come out as label-keyed maps plus column metadata. The session's lc_time_names is switched
     * to the locale for the queries and reset to en_US afterwards. Any failure becomes
     * PRODUCT_EXPORT_ERROR.
     */
    private MetaDataBundle getExportProductsListingsWithLocale(ExportProfile profile, Pagination pagination, List<String> projections, Locale locale) throws BaseException {
        // this function get the export of product/listing
        // the products are taken from the listings matching the type/credential/catalog/shop filters
        try {
            companyBaseDAO.getNamedJdbcTemplate().update("SET lc_time_names = '" + locale.toString() + "'", new MapSqlParameterSource());
            companyBaseDAO.setPagination(pagination);
            MapSqlParameterSource args = new MapSqlParameterSource();
            String query = "SELECT ";
            if (projections != null && !projections.isEmpty()) {
                // Projections are joined as raw SQL expressions, without quoting, so they can
                // carry aliases such as the Category1 and Brand labels read below.
                query += String.join(",", projections);
            } else {
                query += " * ";
            }
            query += " FROM product join listing on product.id=listing.product where product.id in(:product_ids) and listing.id in (:listing_ids) ";

            List<String> listingProjections = new ArrayList<>();
            listingProjections.add("id");
            listingProjections.add("product");

            var type = "";
            Long credential = null;
            Long catalog = null;
            Long shop = null;

            var toRemove = new ArrayList<Filter>();
            // These four filters are arguments to getErrorListing rather than columns. A value
            // that isn't a number makes parseLong throw, which ends in PRODUCT_EXPORT_ERROR.
            for (var filter : pagination.getFilter()) {
                switch (filter.getProperty()) {
                    case "type":
                        type = filter.getValue().toString();
                        toRemove.add(filter);
                        break;
                    case "credential":
                        credential = Long.parseLong(filter.getValue().toString());
                        toRemove.add(filter);
                        break;
                    case "catalog":
                        catalog = Long.parseLong(filter.getValue().toString());
                        toRemove.add(filter);
                        break;
                    case "shop":
                        shop = Long.parseLong(filter.getValue().toString());
                        toRemove.add(filter);
                        break;
                }
            }
            // They are removed only for the getErrorListing call and put back right after, so the
            // caller's pagination ends with the same filters, moved to the end of the list.
            pagination.getFilter().removeAll(toRemove);
            List<ListingView> listings = listingDAO.getErrorListing(pagination, type, credential, shop, catalog, listingProjections);
            pagination.getFilter().addAll(toRemove);


            // get list of products
            List<Long> productIds = new ArrayList<>();

            // Collects distinct product ids in first-seen order.
            for (ListingView lw : listings) {
                if (!productIds.contains(lw.getProduct())) {
                    productIds.add(lw.getProduct());
                }
            }

            // An empty list is replaced by -1 so the IN clause still receives a value.
            if (productIds.isEmpty()) {
                productIds.add(-1L);
            }


            query += companyBaseDAO.getQueryOrder(" ORDER BY product.id DESC ");
            query += companyBaseDAO.getQueryLimit();
            logger.debug("Product get List for Export QUERY: {} [{}]", query, args.getValues());


            final List<SQLColumn> columns = new ArrayList<>();
            final MetaDataBundle res;
            final var products = new ArrayList<Map<String, Object>>(productIds.size());
            Map<String, String> stringCache = new HashMap<>();
            // Product ids are queried in batches of 2000. Each batch binds only the listings of
            // its own products, so no batch returns a listing of another batch's product.
            for (var productIdsSubList : Lists.partition(productIds, 2000)) {
                args.addValue("product_ids", productIdsSubList);
                args.addValue("listing_ids", listings.stream().filter(l -> productIdsSubList.contains(l.getProduct())).map(Listing::getId).collect(Collectors.toList()));
                products.addAll(companyBaseDAO.getNamedJdbcTemplate().query(query, args, new RowMapper<Map<String, Object>>() {

                    // Each batch creates a new mapper, so at most one admin notification goes out
                    // per batch.
                    private boolean notificaitonSent = false;

                    @Override
                    public Map<String, Object> mapRow(ResultSet rs, int rowNum) throws SQLException {

                        Map<String, Object> order = new HashMap<String, Object>();

                        try {
                            ResultSetMetaData rsmd = rs.getMetaData();
                            int columnCount = rsmd.getColumnCount();
                            for (int i = 1; i <= columnCount; i++) {
                                var columnLabel = rsmd.getColumnLabel(i);
                                // rowNum restarts at 0 in every batch, but the size guard stops
                                // the columns being added again after the first batch.
                                if (rowNum == 0 && columns.size() < columnCount) {
                                    SQLColumn column = new SQLColumn();
                                    column.setName(columnLabel);
                                    column.setAutoIncrement(rsmd.isAutoIncrement(i));
                                    column.setType(rsmd.getColumnTypeName(i));
                                    column.setTypeCode(rsmd.getColumnType(i));
                                    columns.add(column);
                                }
                                // DATE and DATETIME values keep their JDBC objects. Every other
                                // column is read as a string.
                                if (rsmd.getColumnTypeName(i).equals("DATE") || rsmd.getColumnTypeName(i).equals("DATETIME")) {
                                    order.put(columnLabel,rs.getObject(i));
                                } else {
                                    String value = rs.getString(i);
                                    // Profile fields are matched to result columns by position, so
                                    // field i-1 transforms column i. Columns past the field list
                                    // are left as read.
                                    if (i - 1 < profile.getFields().size()) {
                                        ExportProfileField field = profile.getFields().get(i - 1);
                                        value = CommonUtils.exportFieldTransform(field, value);
                                        if (NumberUtils.isNumber(value)) {
                                            // Numeric results get the profile's decimal separator,
                                            // e.g. "12.50" with "," becomes "12,50".
                                            value = value.replaceAll("\\.", profile.getDecimalSeparator());
                                            // stringCache makes equal values share one String
                                            // instance across rows. It is applied to numbers,
                                            // categories and brand.
                                            value = stringCache.computeIfAbsent(value, v -> v);
                                        }
                                    }
                                    if (columnLabel.equals("Category1")) {
                                        value = stringCache.computeIfAbsent(value, v -> v);
                                    } else if (columnLabel.equals("Category2")) {
                                        value = stringCache.computeIfAbsent(value, v -> v);
                                    } else if (columnLabel.equals("Category3")) {
                                        value = stringCache.computeIfAbsent(value, v -> v);
                                    } else if (columnLabel.equals("Brand")) {
                                        value = stringCache.computeIfAbsent(value, v -> v);
                                    }
                                    order.put(columnLabel, value);
                                }
                            }

                        } catch (Exception e) {
                            if (!notificaitonSent) {
                                notificaitonSent = true;
                                String message = "Unable to get Map Row for Profile " + profile.getKey() + " for Products Export: " + e.getLocalizedMessage();
                                commonUtils.sendAdminNotificationEmail("WARN", message, message, e);
                            }
                        }

                        return order;
                    }
                }));
            }
            // Restores the default time-name locale on the shared connection once all batches are
            // read.
            companyBaseDAO.getNamedJdbcTemplate().update("SET lc_time_names = 'en_US'", new MapSqlParameterSource());
            res = new MetaDataBundle();
            res.setMeta(columns);
            res.setData(products);
            return res;
        } catch (Exception e) {
            logger.error("Unable to getExportProductsListingsWithLocale", e);
            throw new BaseException("PRODUCT_EXPORT_ERROR", "sr_company_ws.error.products", e.getLocalizedMessage(), e);
        }
    }

    public List<Long> getProductShopIds(Product product) throws BaseException {
        return webCommonCore.getProductShopIds(product);
    }

    /**
     * Counts products whose catalog and all three category columns match the given category
     * exactly.
     */
    public Long countProductLinkedToCategory(Catalog_category catalog_category) {
        var args = new LinkedHashMap<String, Object>();
        args.put("catalogId", catalog_category.getCatalog());
        args.put("catalog_category_1", catalog_category.getCategory1());
        args.put("catalog_category_2", catalog_category.getCategory2());
        args.put("catalog_category_3", catalog_category.getCategory3());
        var countProductLinkedToCategory = companyBaseDAO.getNamedJdbcTemplate().queryForLong(
                "select count(1) " +
                        "from product " +
                        "where catalog = :catalogId " +
                        "   and catalog_category1 = :catalog_category_1 " +
                        "   and catalog_category2 = :catalog_category_2 " +
                        "   and catalog_category3 = :catalog_category_3 ",
                args);
        return countProductLinkedToCategory;
    }

    /**
     * Saves a listing edited together with its product. A new listing (id zero or less) is
     * inserted only when it carries field locks and no listing exists for the same product and
     * shop. An existing listing gets its action normalised against its listing_id, gets update or
     * close scheduled when a locked price, fee or quantity changed, and is saved. Then an upload
     * run request is queued when its actions changed. Failures throw RuntimeExceptions whose
     * messages upsertProuct parses as JSON.
     */
    public void saveListing(final Listing l) {
        CompanyBaseDao dbDao = companyBaseDAO;
        // A new listing without locks is not saved at all.
        if (l.getId() <= 0 && l.getFields_lock().length() == 0) {
            // do nothing
            return;
        } else if (l.getId() <= 0 && l.getFields_lock().length() > 0) {
            // insert a new listing
            logger.info("creating new listing linked to product {} and shop {}", l.getProduct(), l.getShop());
            var p = dbDao.getItem(l.getProduct(), Product.class);
            // The message is JSON built by jsonLocalizedMessage with the _id_ placeholder filled
            // in.
            if (p == null)
                throw new RuntimeException(CommonUtils.jsonLocalizedMessage(LOG_CONTEXT, "Unable to find product for current listing, listing.product=_id_", new String[]{"_id_", l.getProduct().toString()}));

            // verify there is no listing associated with this product and shop
            {
                var args = new MapSqlParameterSource();
                args.addValue("product", p.getId());
                args.addValue("shop", l.getShop());
                // Only one listing per product and shop is allowed. The catalog always comes from
                // the product, not from the input.
                var dbListing = dbDao.getQueryItem("select * from listing where product = :product and shop = :shop", Listing.class, args);
                if (dbListing == null) {
                    l.setCatalog(p.getCatalog());
                    l.setModified(new Date());
                    l.setCreated(new Date());
                    dbDao.insertItem(l, Listing.class);
                    logger.info("created listing with id {}", l.getId());
                    return;
                }
            }

            // Reached when another listing for this product and shop already exists.
            throw new WebBaseException(HttpStatus.OK, "CONCURRENT_UPDATE", "sr_company_ws.error.product");
        } else {
            // update the listing
            logger.info("updating listing {} linked to product {} and shop {}", l.getId(), l.getProduct(), l.getShop());
            var lo = dbDao.getItem(l.getId(), Listing.class);
            if (lo == null || lo.getId() == 0L) {
                throw new RuntimeException(CommonUtils.jsonLocalizedMessage(LOG_CONTEXT, "Unable to find listing, id=_id_", new String[]{"_id_", l.getId().toString()}));
            }

            // With no marketplace listing id, update, delete or close cannot run, so the action
            // becomes insert, e.g. "" with "close" becomes insert/none.
            if (l.getListing_id().equals("") && (l.getAction().equals("update") || l.getAction().equals("delete") || l.getAction().equals("close"))) {
                l.setAction("insert");
                l.setNext_action("none");
            }

            // A listing that already has a marketplace id is updated rather than inserted again.
            if (!l.getListing_id().equals("") && l.getAction().equals("insert")) {
                l.setAction("update");
                l.setNext_action("none");
            }


            // While the stored listing is pending or waiting, changes go into next_action instead
            // of action.
            Boolean isPending = lo.getStatus().equals("pending") || lo.getStatus().equals("waiting");

            // schedule an update/close when a locked price/quantity field has changed
            if (!l.getFields_lock().equals("")) {
                // Spaces are removed before splitting, e.g. "price, quantity" becomes
                // ["price","quantity"].
                var fieldsLock = new ArrayList<String>(Arrays.asList(l.getFields_lock().replaceAll(" ", "").split(",")));

                // Delete and close actions are never overridden by lock-driven updates.
                if (!l.getAction().equals("delete") && !l.getAction().equals("close")) {
                    // Only the first changed locked field, in the order price, shipping 1 to 6,
                    // fee 1 to 6, is acted on. All of them lead to the same update scheduling.
                    if (lo.getPrice() != l.getPrice() && fieldsLock.contains("price")) {
                        if (isPending) {
                            l.setNext_action("update");
                        } else {
                            l.setAction("update");
                            l.setNext_action("none");
                        }
                    } else if (lo.getPrice_shipping1() != l.getPrice_shipping1() && fieldsLock.contains("price_shipping1")) {
                        if (isPending) {
                            l.setNext_action("update");
                        } else {
                            l.setAction("update");
                            l.setNext_action("none");
                        }
                    } else if (lo.getPrice_shipping2() != l.getPrice_shipping2() && fieldsLock.contains("price_shipping2")) {
                        if (isPending) {
                            l.setNext_action("update");
                        } else {
                            l.setAction("update");
                            l.setNext_action("none");
                        }
                    } else if (lo.getPrice_shipping3() != l.getPrice_shipping3() && fieldsLock.contains("price_shipping3")) {
                        if (isPending) {
                            l.setNext_action("update");
                        } else {
                            l.setAction("update");
                            l.setNext_action("none");
                        }
                    } else if (lo.getPrice_shipping4() != l.getPrice_shipping4() && fieldsLock.contains("price_shipping4")) {
                        if (isPending) {
                            l.setNext_action("update");
                        } else {
                            l.setAction("update");
                            l.setNext_action("none");
                        }
                    } else if (lo.getPrice_shipping5() != l.getPrice_shipping5() && fieldsLock.contains("price_shipping5")) {
                        if (isPending) {
                            l.setNext_action("update");
                        } else {
                            l.setAction("update");
                            l.setNext_action("none");
                        }
                    } else if (lo.getPrice_shipping6() != l.getPrice_shipping6() && fieldsLock.contains("price_shipping6")) {
                        if (isPending) {
                            l.setNext_action("update");
                        } else {
                            l.setAction("update");
                            l.setNext_action("none");
                        }
                    } else if (lo.getFee_additional1() != l.getFee_additional1() && fieldsLock.contains("fee_additional1")) {
                        if (isPending) {
                            l.setNext_action("update");
                        } else {
                            l.setAction("update");
                            l.setNext_action("none");
                        }
                    } else if (lo.getFee_additional2() != l.getFee_additional2() && fieldsLock.contains("fee_additional2")) {
                        if (isPending) {
                            l.setNext_action("update");
                        } else {
                            l.setAction("update");
                            l.setNext_action("none");
                        }
                    } else if (lo.getFee_additional3() != l.getFee_additional3() && fieldsLock.contains("fee_additional3")) {
                        if (isPending) {
                            l.setNext_action("update");
                        } else {
                            l.setAction("update");
                            l.setNext_action("none");
                        }
                    } else if (lo.getFee_additional4() != l.getFee_additional4() && fieldsLock.contains("fee_additional4")) {
                        if (isPending) {
                            l.setNext_action("update");
                        } else {
                            l.setAction("update");
                            l.setNext_action("none");
                        }
                    } else if (lo.getFee_additional5() != l.getFee_additional5() && fieldsLock.contains("fee_additional5")) {
                        if (isPending) {
                            l.setNext_action("update");
                        } else {
                            l.setAction("update");
                            l.setNext_action("none");
                        }
                    } else if (lo.getFee_additional6() != l.getFee_additional6() && fieldsLock.contains("fee_additional6")) {
                        if (isPending) {
                            l.setNext_action("update");
                        } else {
                            l.setAction("update");
                            l.setNext_action("none");
                        }
                    }

                    // A locked quantity changed to zero schedules close, which overrides an update
                    // set above.
                    if (lo.getQuantity() != l.getQuantity() && fieldsLock.contains("quantity") && l.getQuantity() == 0) {
                        if (isPending) {
                            l.setNext_action("close");
                        } else {
                            l.setAction("close");
                            l.setNext_action("none");
                        }
                    }
                }
            }

            boolean insertListingUpload = false;
            // No upload is queued for pending or waiting listings, and their action fields are
            // saved as computed.
            if (isPending) {
                // non si può modificare il next_action ad un listing in stato pending/waiting
            } else if (l.getAction().equals(lo.getAction()) && l.getNext_action().equals(lo.getNext_action())) {
                // nothing changed
            } else {
                // With action unchanged but a real next_action set, the next_action becomes the
                // action, e.g. update/update becomes update/none.
                if (l.getAction().equals(lo.getAction()) && (!l.getNext_action().equals("none") && !l.getNext_action().equals(""))) {
                    l.setAction(l.getNext_action());
                    l.setNext_action("none");
                }
                insertListingUpload = true;
            }
            l.setModified(new Date());
            // The listing is saved in every update case, including when no upload request follows.
            dbDao.retryUpdateItem(l, RetryDto.getDefault());
            logger.info("saved listing {} with status={} action={}, next_action={}", l.getId(), l.getStatus(), l.getAction(), l.getNext_action());
            if (insertListingUpload) {
                var optRq = webCommonCore.createListingUploadRequest(Arrays.asList(new Long[]{l.getId()}), "listing");
                // An empty result is only logged and does not fail the save.
                if (optRq.isPresent()) {
                    var rq = optRq.get();
                    logger.info("created new run_request {}: {} {} {} {}", rq.getId(), rq.getOperation(), rq.getObject_type(), rq.getObject_ids(), rq.getArguments());
                } else {
                    logger.info("attempt to created new run_request failed cause one already exists");
                }
            } else {
                logger.info("no new run_request created");
            }
        }
    }


    /**
     * Restores a blocked price for one product. When checks.price_threshold.price_blocked is a
     * JSON double, it removes price_threshold from checks, copies the blocked price into price1
     * and writes just those two columns. Any other shape returns without change, including an
     * integer-typed number. A missing product throws NotFoundException. e.g.
     * {"price_threshold":{"price_blocked":19.9}} gives price1 19.9 and checks {}.
     */
    @Transactional(value = "companyTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void price_threshold_unblock(Long id) {
        var p = companyBaseDAO.getItem(id, Product.class, List.of("id", "price1", "checks"));
        if (p == null) {
            throw new NotFoundException();
        }
        if (!p.getChecks().has("price_threshold")) {
            return;
        }
        if (!p.getChecks().withObjectProperty("price_threshold").has("price_blocked")) {
            return;
        }
        if (!p.getChecks().withObjectProperty("price_threshold").path("price_blocked").isDouble()) {
            return;
        }
        // remove returns the detached price_threshold node, from which the blocked price is read
        // after it has left checks.
        var price_threshold = p.getChecks().remove("price_threshold");
        double price_blocked = price_threshold.path("price_blocked").asDouble();
        p.setPrice1(price_blocked);

        companyBaseDAO.updateItem(p, List.of("price1", "checks"));
    }

    /**
     * Returns the raw JSON text of the column as stored.
     */
    public String getProductVariations(Long id) {
        return companyBaseDAO.getQueryStringItem("select variations from product where id = :id", new MapSqlParameterSource("id", id));
    }

    public String getProductAttributes(Long id) {
        return companyBaseDAO.getQueryStringItem("select attributes from product where id = :id", new MapSqlParameterSource("id", id));
    }

    public String getProductCompatibility(Long id) {
        return companyBaseDAO.getQueryStringItem("select compatibility from product where id = :id", new MapSqlParameterSource("id", id));
    }

    /**
     * Reads the variations text of the listing row whose id equals listing_id.
     */
    public String getProductListingVariations(Long id, Long listing_id) {
        return companyBaseDAO.getQueryStringItem("select variations from listing where id = :id", new MapSqlParameterSource("id", listing_id));
    }

    /**
     * Counts catalog products whose checks JSON holds a price_threshold key.
     */
    public int countProductWithPriceBlockedByCatalog(Long catalog_id) {
        return companyBaseDAO.getQueryIntegerItem("SELECT count(1)\n"
                + "FROM `product`\n"
                + "where catalog = :catalog\n"
                + "  and json_exists(checks, '$.price_threshold')\n", new MapSqlParameterSource("catalog", catalog_id));
    }

    /**
     * Unblocks every price-blocked product of a catalog in one UPDATE, after logging each product
     * and its threshold data. The affected row count is logged.
     */
    @Transactional(value = "companyTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void unlockProductPriceBlockedByCatalog(Long catalog_id) {
        logger.info("unlockProductPriceBlockedByCatalog for catalog {}", catalog_id);
        List<Product> productToUnblock = companyBaseDAO.getQueryItems("SELECT id, sku, price1, checks\n"
                + "FROM `product`\n"
                + "where catalog = :catalog\n"
                + "  and json_exists(checks, '$.price_threshold')\n", Product.class, new MapSqlParameterSource("catalog", catalog_id));
        for (var p : productToUnblock) {
            logger.info("Unlock product {} with sku {} replacing price1 {} with: {}", p.getId(), p.getSku(), p.getPrice1(), p.getChecks().withObjectProperty("price_threshold"));
        }
        // price1 is assigned before checks, so with left-to-right assignment it reads
        // price_blocked before JSON_REMOVE drops the key in the next assignment.
        int x = companyBaseDAO.retryUpdateQuery("update product set\n" +
                        "	price1 = JSON_EXTRACT(checks, '$.price_threshold.price_blocked'),\n" +
                        "	checks = JSON_REMOVE(checks, '$.price_threshold')\n" +
                        "where catalog = :catalog\n" +
                        "	and json_exists(checks, '$.price_threshold')\n"
                , new MapSqlParameterSource("catalog", catalog_id), RetryDto.getDefault());
        logger.info("unlocked {} products", x);
    }

    public Product getProductEntity(Long product_id) {
        return companyBaseDAO.getItem(product_id, Product.class);
    }

    /**
     * Saves a product and its listings in one company transaction. Every listing goes through
     * saveListing first, and the first failure aborts the whole call, so earlier listing saves
     * roll back. The product is then compared with its stored copy to set the modified flag that
     * updateProductListings receives together with the ids of saved listings.
     */
    @Transactional(value = "companyTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void upsertProuct(Product product, List<Listing> inputListings) {

        // salvataggio
        Boolean modified = false;
        List<Long> idListingModified = new ArrayList<>();

        for (Listing item : inputListings) {
            try {
                saveListing(item); // upsert
                // Ids assigned by an insert inside saveListing are counted too, since the check
                // runs after the save.
                if (item.getId() != null && item.getId() > 0) {
                    idListingModified.add(item.getId());
                }
            } catch (RuntimeException e) {
                // la funzione saveListing deve restituire un messaggio com il JSON serializzato della WebBaseException
                String message = e.getLocalizedMessage();
                try {
                    ObjectMapper mapper = new ObjectMapper();
                    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                    // The message is expected to be JSON with object_key, object_context and
                    // object_data. Placeholders in the key such as "_id_" are rewritten to
                    // "{_id_}".
                    JsonNode exception = mapper.readValue(message, JsonNode.class);
                    if (exception != null) {
                        HashMap<String, Object> args = mapper.convertValue(exception.get("object_data"), new TypeReference<HashMap<String, Object>>() {
                        });
                        var be = new BaseException(exception.get("object_key").asText().replaceAll("_([a-zA-Z0-9]+)_", "{_$1_}"), exception.get("object_context").asText(), message, args);
                        throw new WebBaseException(HttpStatus.OK, be);
                    } else {
                        throw new WebBaseException(HttpStatus.OK, "LISTING_SAVE_ERROR", "sr_company_ws.error.product", message, e);
                    }
                } catch (WebBaseException e1) {
                    throw e1;
                } catch (Exception e1) {
                    throw new WebBaseException(HttpStatus.OK, "LISTING_SAVE_ERROR", "sr_company_ws.error.product", message, e);
                }
            }
        }
        // Id 0 marks a new product, which always counts as modified.
        if (product.getId() == 0) {
            product.setModified(new Date());
            product.setCreated(new Date());
            modified = true;
        } else {
            try {
                ObjectMapper om = new ObjectMapper();
                // NON_NULL drops null properties from both sides, so a null in the input never
                // differs from a stored value.
                om.setSerializationInclusion(JsonInclude.Include.NON_NULL);
                // check if product has been modified
                ProductView productOnDb = getProduct(product.getId(), null);
                if (productOnDb == null) {
                    throw new WebBaseException(HttpStatus.OK, "LISTING_SAVE_ERROR", "sr_company_ws.error.product", "Unable to update product. Product not exists");
                } else {
                    ObjectNode previous = om.convertValue(productOnDb, ObjectNode.class);
                    // Timestamps, fields computed by getProduct and checks are left out, so only
                    // stored editable fields decide modified.
                    List<String> remove = new ArrayList<>();
                    remove.add("created");
                    remove.add("modified");
                    remove.add("catalog_type");
                    remove.add("catalog_name");
                    remove.add("marketplace");
                    remove.add("publishedMarketplace");
                    remove.add("exist_category");
                    remove.add("hasFieldsLock");
                    remove.add("checks");
                    remove.add("isErasable");
                    previous.remove(remove);

                    ObjectNode newProduct = om.convertValue(product, ObjectNode.class);
                    newProduct.remove(remove);
                    if (!previous.equals(newProduct)) {
                        modified = true;
                    }
                }
            } catch (Exception e) {
                logger.warn("error during upsert", e);
                modified = true;
            }
            product.setModified(new Date());
        }
        Company company = session.getCompany();
        try {
            webCommonCore.saveProduct(company, product);
            // The product is saved before its listings are refreshed, and the refresh gets the
            // modified flag and the listing ids collected above.
            webCommonCore.updateProductListings(company, product, modified, idListingModified);
        } catch (BaseException e) {
            throw new WebBaseException(HttpStatus.OK, "PRODUCT_SAVE_ERROR", "sr_company_ws.error.product", e);
        } catch (Exception e) {
            String message = e.getLocalizedMessage();
            try {
                ObjectMapper mapper = new ObjectMapper();
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                // Same JSON message parsing as for listing errors. Messages that are not JSON fall
                // back to PRODUCT_SAVE_ERROR.
                JsonNode exception = mapper.readValue(message, JsonNode.class);
                if (exception != null) {
                    String object_key = exception.get("object_key").asText().replaceAll("_([a-zA-Z0-9]+)_", "{_$1_}");
                    String object_context = exception.get("object_context").asText();
                    HashMap<String, Object> args = mapper.convertValue(exception.get("object_data"), new TypeReference<HashMap<String, Object>>() {
                    });
                    throw new WebBaseException(HttpStatus.OK, object_key, object_context, message, e, args);
                } else {
                    throw new WebBaseException(HttpStatus.OK, "PRODUCT_SAVE_ERROR", "sr_company_ws.error.product", e.getLocalizedMessage(), e);
                }
            } catch (WebBaseException e1) {
                throw e1;
            } catch (Exception e1) {
                throw new WebBaseException(HttpStatus.OK, "PRODUCT_SAVE_ERROR", "sr_company_ws.error.product", e.getLocalizedMessage(), e);
            }
        }
    }
}
