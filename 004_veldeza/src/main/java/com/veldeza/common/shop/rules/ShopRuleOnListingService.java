package com.veldeza.common.shop.rules;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.model.db.company.Shop_catalog;
import com.veldeza.common.model.db.company.Shop_rule;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.json.ShopCatalogSetting;
import com.veldeza.common.model.json.ShopRule;
import com.veldeza.common.timer.CoreTimer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Finds the products of a catalog matched by shop rules, through the SQL each rule builds; a
 * product matched by any of the rules is in the result. Price bounds use the shop catalog's price
 * field.
 */
public class ShopRuleOnListingService {

    private final CompanyBaseDao dbDao;
    private final Company company;
    private final CoreTimer coreTimer;
    private final LoadingCache<Long, Shop_catalog> cacheShopCatalog;

    public ShopRuleOnListingService(CompanyBaseDao dbDao, Company company, CoreTimer coreTimer, LoadingCache<Long, Shop_catalog> cacheShopCatalog) {
        this.dbDao = dbDao;
        this.company = company;
        this.coreTimer = coreTimer;
        this.cacheShopCatalog = cacheShopCatalog;
    }

    /**
     * No size or time limit is set, so an entry stays until the cache itself is dropped. Later
     * edits to a shop catalog are not seen through it. Guava caches hold no nulls: if the loader
     * returns null, getUnchecked throws.
     */
    public static LoadingCache<Long, Shop_catalog> buildCacheShopCatalog(CompanyBaseDao dbDao) {
        return CacheBuilder.newBuilder().build(CacheLoader.from(id -> dbDao.getItem(id, Shop_catalog.class)));
    }

    /**
     * Ids of the products, among those returned by allIdsQuery, matched by at least one rule.
     */
    public Set<Long> calculateProductIdMatching(Collection<Shop_rule> rules, String allIdsQuery) {
        // The set holds a product matched by several rules only once, in first-match order.
        Set<Long> res = new LinkedHashSet<>();
        for (Shop_rule rule : rules) {
            // A rule without a shop catalog (null or an id of 0 or less) gets an empty
            // Shop_catalog. A cached shop catalog is used whatever catalog it belongs to;
            // getProductsMatching checks that, this method does not.
            Shop_catalog shop_catalog = rule.getShop_catalog() != null && rule.getShop_catalog() > 0
                    ? cacheShopCatalog.getUnchecked(rule.getShop_catalog()) : new Shop_catalog();
            // allIdsQuery is pasted in as text inside "in (...)". It must be a complete SELECT of
            // product ids, and none of its named parameters get a value from the rule's args.
            res.addAll(queryMatching(rule, shop_catalog, " and p.id in (" + allIdsQuery + ")"));
        }
        coreTimer.addMessage("{} rules match {} products", rules.size(), res.size());
        return res;
    }

    /**
     * Ids of the products of the catalog matched by at least one of the rules.
     */
    public List<Long> getProductsMatching(Collection<Shop_rule> rules, Long catalogId) {
        // Rules that match the same product add it only once.
        Set<Long> res = new LinkedHashSet<>();
        for (Shop_rule rule : rules) {
            res.addAll(queryMatching(rule, shopCatalogFor(rule, catalogId), ""));
        }
        return new ArrayList<>(res);
    }

    /**
     * Runs the query of every rule and counts the distinct ids.
     */
    public Long countProductsMatching(Collection<Shop_rule> rules, Long catalogId) {
        return (long) getProductsMatching(rules, catalogId).size();
    }

    /**
     * The rule's own shop catalog when it names one of this catalog, otherwise a bare shop catalog
     * of the catalog (default price field).
     */
    private Shop_catalog shopCatalogFor(Shop_rule rule, Long catalogId) {
        // A cached shop catalog is used only when it belongs to catalogId. Otherwise the price
        // field and settings would come from another catalog. catalogId must not be null.
        if (rule.getShop_catalog() != null && rule.getShop_catalog() > 0) {
            Shop_catalog sc = cacheShopCatalog.getUnchecked(rule.getShop_catalog());
            if (catalogId.equals(sc.getCatalog())) {
                return sc;
            }
        }
        Shop_catalog sc = new Shop_catalog();
        sc.setCatalog(catalogId);
        return sc;
    }

    /**
     * One query per rule. extraCondition starts with " and", so the SQL from buildMatchSQL must
     * end in a where clause it can extend.
     */
    private List<Long> queryMatching(Shop_rule rule, Shop_catalog shop_catalog, String extraCondition) {
        MapSqlParameterSource args = new MapSqlParameterSource();
        String priceField = new ShopCatalogSetting(shop_catalog).getPrice_field();
        String query = new ShopRule(rule).buildMatchSQL(shop_catalog, args, priceField) + extraCondition;
        // The company database is set right before every query, so the query runs on this
        // company's database whatever the DAO pointed at before.
        dbDao.setDbName(company.getDb_sr_company());
        return dbDao.getNamedJdbcTemplate().queryForLongList(query, args);
    }
}
