/*
 * Rebuilds the action, next_action and skip columns of listing rows from their catalogs' products,
 * then optionally writes upload run requests. A caller first builds an UpdateListingActionCtx from
 * catalog, shop, listing or shop_catalog ids, and the inner class resolves the matching
 * shop_catalog ids when it is constructed. updateListingActions then handles one catalog at a
 * time: it fills a temporary product index table, marks which products pass the shop_catalog
 * filter rules, inserts missing listings, rewrites actions and skips, and drops the table. After
 * that it clears soft errors and writes run requests. Shop, shop_catalog and rule lookups go
 * through Guava caches that live as long as the instance, and every step wraps its work in paired
 * coreTimer start and stop calls for logging.
 */
package com.veldeza.common.listing;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.veldeza.common.CommonCore;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.core.ListingUploadQueueBuilder;
import com.veldeza.common.core.QueueRequestDto;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.dao.RetryDto;
import com.veldeza.common.dao.WhereCondition;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Run_request;
import com.veldeza.common.model.db.company.Shop;
import com.veldeza.common.model.db.company.Shop_catalog;
import com.veldeza.common.model.db.company.Shop_rule;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.common.model.db.master.Marketplace;
import com.veldeza.common.model.json.ShopCatalogSetting;
import com.veldeza.common.shop.rules.ShopRuleOnListingService;
import com.veldeza.common.timer.CoreTimer;
import com.veldeza.common.timer.CoreTimerNoopImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Esegue il rebuild di listing.action a partire dai dati del catalog
 */
public class UpdateListingAction {

    /**
     * Decides whether insertNewListings creates listings only for products whose to_include is 1;
     * as set here it returns true for every company and shop catalog. The field is public, static
     * and non-final, so assigning a new predicate changes the behavior of every instance in the
     * JVM at once.
     */
    public static BiPredicate<Company, Optional<Shop_catalog>> isSkipListingNotInsertedEnabled = (c, sc) -> {
        return true;
    };

    /**
     * Company-database DAO behind every listing, product, shop and shop_catalog query and behind
     * the temporary table; masterBaseDao is used only to read credentials and marketplaces.
     */
    private final CompanyBaseDao dbDao;
    private final MasterBaseDao masterBaseDao;
    private final Company company;
    /**
     * Together with parentRunRequestId, copied onto every run request built in
     * updateListingActions as its account id and parent id.
     */
    private final Long accountId;
    private final Long parentRunRequestId;
    /**
     * Never null after construction, so every method can call start, stop and addMessage without a
     * check.
     */
    private final CoreTimer coreTimer;
    /**
     * Loaded by id through dbDao.getItem and shared with ShopRuleOnListingService. It has no size
     * or expiry limit, so an entry loaded once is reused for the life of this instance unless
     * something invalidates it.
     */
    private final LoadingCache<Long, Shop_catalog> cacheShopCatalog;
    private final LoadingCache<Long, Shop> cacheShop;
    /**
     * Keyed by the Shop_catalog object itself, so cache hits depend on Shop_catalog's equals and
     * hashCode; the value is the shop_catalog's filter rules, inclusive rules first, then ordered
     * by priority.
     */
    private final LoadingCache<Shop_catalog, List<Shop_rule>> cacheShopRulesFilter;
    private final ShopRuleOnListingService shopRuleOnListingService;
    /**
     * listingTable and productTable are backtick-quoted names that include the company database;
     * pIdxTbl names the temporary product index table that withIdxTableProduct creates and drops
     * once per catalog.
     */
    private String listingTable;
    private String productTable;
    private String pIdxTbl;
    /**
     * Passed unchanged to every run request builder.
     */
    private ObjectNode creationContext;
    /**
     * Batch size for id lists bound into IN clauses: 12,000 ids become three statements of 5,000,
     * 5,000 and 2,000 ids.
     */
    private static final int LISTING_ACTION_PARTITION_SIZE = 5000;

    public UpdateListingAction(CompanyBaseDao dbDao, MasterBaseDao masterBaseDao, Company company, Long accountId, Long parentRunRequestId, ObjectNode creationContext, CoreTimer _coreTimer) {
        this.dbDao = dbDao;
        this.masterBaseDao = masterBaseDao;
        this.company = company;
        this.accountId = accountId;
        this.parentRunRequestId = parentRunRequestId;
        this.creationContext = creationContext;
        // A null timer is replaced by a no-op implementation, so the many start/stop calls need no
        // null checks.
        if (_coreTimer == null) {
            coreTimer = new CoreTimerNoopImpl();
        } else {
            coreTimer = _coreTimer;
        }
        String dbCompanyName = company.getDb_sr_company();
        // Guava's getUnchecked wraps loader exceptions in an unchecked exception and rejects a
        // null load result, so a missing row surfaces as an exception rather than as null.
        cacheShopCatalog = CacheBuilder.newBuilder().build(CacheLoader.from(id -> dbDao.getItem(id, Shop_catalog.class)));
        cacheShop = CacheBuilder.newBuilder().build(CacheLoader.from(id -> dbDao.getItem(id, Shop.class)));
        cacheShopRulesFilter = CacheBuilder.newBuilder().build(CacheLoader.from(shopCatalog -> {
            MapSqlParameterSource params = new MapSqlParameterSource();
            params.addValue("shop_catalog", shopCatalog.getId());
            var rules = dbDao.getQueryItems(""
                    + " select * "
                    + " from shop_rule "
                    + " where rule_type='filter' "
                    + "   and shop_catalog = :shop_catalog "
                    + " order by inclusive desc, priority",
                    Shop_rule.class,
                    params
            );
            // The cached list is read-only, so code that streams it cannot alter the shared cache
            // entry.
            return Collections.unmodifiableList(rules);
        }));
        // The rule service receives the same shop_catalog cache, so both work from the same loaded
        // entries.
        this.shopRuleOnListingService = new ShopRuleOnListingService(dbDao, company, coreTimer, cacheShopCatalog);
        // The database name goes into the SQL text because identifiers cannot be bound as named
        // parameters.
        listingTable = "`" + dbCompanyName + "`.`listing`";
        productTable = "`" + dbCompanyName + "`.`product`";
        pIdxTbl = "`" + dbCompanyName + "`.`idx_table_p`";
    }

    /**
     * Finds each shop linked to the given catalogs through shop_catalog and returns a context with
     * no listing filter; the context constructor then resolves the shop_catalog ids. Example:
     * catalog 10 linked to shops 3 and 4 gives shop ids {3,4}. An empty input returns an all-empty
     * context without querying.
     */
    public UpdateListingActionCtx buildCtxByCatalogIds(Collection<Long> catalogIds) {
        final Collection<Long> listingIds = Collections.emptyList();
        if (catalogIds.size() == 0) {
            return new UpdateListingActionCtx(Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), null);
        }
        // recupero le shop dai catalog
        String sql = " select distinct s.id "
                + " from shop s "
                + "   inner join shop_catalog sc on s.id=sc.shop"
                + " where catalog in(:catalog_ids) ";
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("catalog_ids", catalogIds);
        // distinct keeps each shop once even when it is linked to several of the catalogs.
        Collection<Long> shopIds = dbDao.getNamedJdbcTemplate().queryForLongList(sql, params);
        return new UpdateListingActionCtx(catalogIds, shopIds, listingIds, null);
    }

    /**
     * Mirror of buildCtxByCatalogIds: expands the shop ids into the catalogs linked to them, with
     * no listing filter. An empty input returns an all-empty context without querying.
     */
    public UpdateListingActionCtx buildCtxByShopIds(List<Long> shopIds) {
        final Collection<Long> listingIds = Collections.emptyList();
        if (shopIds.size() == 0) {
            return new UpdateListingActionCtx(Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), null);
        }
        // recupero i catalogo dalle shop
        String sql = " select distinct sc.catalog "
                + " from shop_catalog sc"
                + " where sc.shop in(:shop_ids) ";
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("shop_ids", shopIds);
        Collection<Long> catalogIds = dbDao.getNamedJdbcTemplate().queryForLongList(sql, params);
        return new UpdateListingActionCtx(catalogIds, shopIds, listingIds, null);
    }

    /**
     * Derives the distinct shops and the distinct catalogs of the given listings in two queries
     * and keeps the listing ids as a filter. The shop_catalog ids come from crossing the two sets,
     * so listings (shop 1, catalog A) and (shop 2, catalog B) also bring in links (1,B) and (2,A)
     * if they exist. The listing filter kept in the context narrows most later queries back to the
     * given listings.
     */
    public UpdateListingActionCtx buildCtxByListingIds(Collection<Long> listingIds) {
        if (listingIds.size() == 0) {
            return new UpdateListingActionCtx(Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), null);
        }
        // recupero le shop dai listing
        String sql = " select distinct l.shop"
                + " from listing l "
                + " where l.id in(:listing_ids)";
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("listing_ids", listingIds);
        Collection<Long> shopIds = dbDao.getNamedJdbcTemplate().queryForLongList(sql, params);
        // recupero i catalog dai listing
        String sql1 = " select distinct l.catalog "
                + " from listing l"
                + " where l.id in(:listing_ids)";
        MapSqlParameterSource params1 = new MapSqlParameterSource();
        params1.addValue("listing_ids", listingIds);
        Collection<Long> catalogIds = dbDao.getNamedJdbcTemplate().queryForLongList(sql1, params1);
        return new UpdateListingActionCtx(catalogIds, shopIds, listingIds, null);
    }

    /**
     * With both lists filled, they are kept as given. Only shop_catalog rows whose catalog and
     * shop are both in the lists are used: catalogs {1,2} with shop {7} give the rows (1,7) and
     * (2,7) when they exist.
     */
    public UpdateListingActionCtx buildCtxByCatalogIdsAndShopIds(Collection<Long> catalogIds, List<Long> shopIds) {
        // gestisce vari casi in cui in ingresso ha due vettori (uno corrispondente agli id di catalog e uno all'insieme di id di shop)
        // sostanzialmente va a calcolarsi l'insieme di shop catalog coinvolti, lavorando o sul catalog oppure sulla shop
        if (catalogIds.isEmpty() && shopIds.isEmpty()) {
            return new UpdateListingActionCtx(Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), null);
        }
        // When one list is empty, the other is expanded through shop_catalog, because the context
        // needs both lists to find any shop_catalog ids.
        if (catalogIds.isEmpty() && !shopIds.isEmpty()) {
            return buildCtxByShopIds(shopIds);
        }
        if (!catalogIds.isEmpty() && shopIds.isEmpty()) {
            return buildCtxByCatalogIds(catalogIds);
        }
        final Collection<Long> listingIds = Collections.emptyList(); //in questo caso in ingresso mai un filtro da listing_id (mai passare sia gli shop ids che i catalog ids)
        return new UpdateListingActionCtx(catalogIds, shopIds, listingIds, null);
    }

    /**
     * Entry point: rebuilds the listing actions for each catalog in the context and, when
     * queueRequestDto asks for it, writes upload run requests. If catalog, shop or shop_catalog
     * ids are missing it returns early and only logs a message. filterOnly skips only the
     * import-state action updates; rule filtering, insertion of new listings, skip marking and the
     * ean_new reset still run.
     */
    public void updateListingActions(UpdateListingActionCtx ctx, QueueRequestDto queueRequestDto, Boolean filterOnly) {
        if (ctx.getCatalogIds().isEmpty()) {
            coreTimer.addMessage("Unable to do updateListingActions with no catalog ids");
            return;
        }
        if (ctx.getShopIds().isEmpty()) {
            coreTimer.addMessage("Unable to do updateListingActions with no shop ids");
            return;
        }
        if (ctx.getShopCatalogIds().isEmpty()) {
            coreTimer.addMessage("Unable to do updateListingActions with no shop_catalog ");
            return;
        }

        // Each catalog gets its own temporary product table, so all shop_catalogs of one catalog
        // are processed while that table holds only that catalog's products.
        for (Long catalogId : ctx.getCatalogIds()) {
            // The context may include shop_catalogs of other catalogs; only this catalog's
            // shop_catalogs with status active are kept, and each rejected one is logged.
            List<Shop_catalog> shopCatalogList = ctx.getShopCatalogIds().stream()
                    .map(shopCatalogId -> cacheShopCatalog.getUnchecked(shopCatalogId)) //estraggo l'oggetto shop_catalog dell'id
                    .filter(shopCatalog -> shopCatalog.getCatalog().equals(catalogId)) //estraggo solo gli shop_catalog che sono relativi a quel catalog e scarto gli altri
                    .filter(shopCatalog -> {
                        if (shopCatalog.getStatus().equals("active")) {
                            return true;
                        }
                        coreTimer.addMessage("shop_catalog {} linked to catalog {} is in status {} so we skip the createMissingListing on it",
                                shopCatalog.getId(),
                                catalogId,
                                shopCatalog.getStatus()
                        );
                        return false; //scarto gli shop_catalog non attivi
                    })
                    .collect(Collectors.toList());
            // A catalog with no active shop_catalog does not build the temporary table at all.
            if (shopCatalogList.size() > 0) {
                withIdxTableProduct(catalogId, ctx,
                        () -> {
                            for (Shop_catalog shopCatalog : shopCatalogList) {
                                createMissingListing(shopCatalog, ctx, filterOnly);
                            }
                        }
                );
            }
        }

        // Runs after every catalog has been processed, so it clears soft messages on listings the
        // loop has just updated.
        resetListingsErrors(ctx);

        // Recomputed by query instead of reusing the loop's filter, because it also removes
        // shop_catalogs whose shop or catalog is not active.
        List<Long> shopCatalogIds = getActiveShopCatalog(ctx);

        Collection<Long> listingIds = ctx.getListingIds();

        // vincoli di aggregazione sulle code:
        // 1) se in ingresso ho una lista di listing creo una run_request per quei listing
        // 2) altrimenti ne creo una per shop_catalog che aggreghi tutti i listing di quel catalogo
        if (!queueRequestDto.getQueueRequest()) {
            // Without a queue request the rebuild and the error reset stay in effect; only run
            // request creation is skipped.
            return;
        }

        // With a listing filter, one run request covers all the given listings. The shop,
        // credential and shop_catalog checks use only the first listing's shop and catalog, so
        // they represent the whole set only when all the listings share that shop and catalog.
        if (listingIds != null && listingIds.size() > 0) {
            // accodamento dei listing passati come filtro
            Listing tempListing = dbDao.getItem(listingIds.iterator().next(), Listing.class);
            Shop shop = cacheShop.getUnchecked(tempListing.getShop());
            if (!shop.getStatus().equals("active")) {
                coreTimer.addMessage("skip creating queue rq for listings cause it's shop {} status is {}",
                        shop.getId(),
                        shop.getStatus()
                );
                return;
            }
            // Credentials are read from the master database, so this lookup uses masterBaseDao.
            Credential credential = masterBaseDao.getItem(shop.getCredential(), Credential.class);
            if (!credential.getStatus().equals("valid")) {
                coreTimer.addMessage("skip creating queue rq for listing with shop {} cause it's credential status is {}",
                        shop.getId(),
                        credential.getId(),
                        credential.getStatus()
                );
                return;
            }

            //ricerca dello shop catalog
            Long shop_catalog_id = dbDao.getQueryLongItem(
                    "select id from shop_catalog where catalog = :catalog and shop = :shop",
                    new MapSqlParameterSource(
                            Map.of("catalog", tempListing.getCatalog(),
                                    "shop", tempListing.getShop()
                            )
                    )
            );
            // Resolves the shop_catalog that links the first listing's catalog and shop; if it is
            // not active, no run request is queued.
            Shop_catalog shop_catalog = cacheShopCatalog.getUnchecked(shop_catalog_id);
            if (!shop_catalog.getStatus().equals("active")) {
                coreTimer.addMessage("skip creating queue rq for shop_catalog {} cause it's status is {}",
                        shop_catalog.getId(),
                        shop_catalog.getStatus()
                );
                return;
            }

            // cerco su database se ci sono già record con quei listing_ids, creo solo se non esistono già
            var rq = ListingUploadQueueBuilder
                    .createForListing(company, listingIds)
                    .idAccount(accountId)
                    .parentId(parentRunRequestId)
                    .setListActionToQueue(queueRequestDto.getListActionToQueue())
                    .setForceFullUpdate(queueRequestDto.getForceFullUpdate())
                    .setCreationContext(creationContext)
                    .build();
            // The request is inserted only when runRequestExists returns false; otherwise nothing
            // is written and only a log line records the skip.
            if (!CommonCore.runRequestExists(dbDao, company, rq)) {
                dbDao.insertItem(rq, Run_request.class);
                coreTimer.addMessage("added upload_listing.queue for {} listings", listingIds.size());
            } else {
                coreTimer.addMessage("skipped cause it already exist add upload_listing.queue for {} listings", listingIds.size());
            }
            return;
        }

        // Reached only without a listing filter; an empty list here means no shop_catalog in the
        // context passed the status query.
        if (shopCatalogIds.isEmpty()) {
            coreTimer.addMessage("no shop catalog id to use to create queue rq");
            return;
        }

        // Each shop_catalog is checked against its own status, its shop's status and its
        // credential's status; a failed check skips only that shop_catalog and the loop moves on.
        for (Long _id : shopCatalogIds) {
            // accodamento per il singolo shop_catalog
            Shop_catalog shop_catalog = cacheShopCatalog.getUnchecked(_id);
            if (!shop_catalog.getStatus().equals("active")) {
                coreTimer.addMessage("skip creating queue rq for shop_catalog {} cause it's status is {}",
                        shop_catalog.getId(),
                        shop_catalog.getStatus()
                );
                continue;
            }
            Shop shop = cacheShop.getUnchecked(shop_catalog.getShop());
            if (!shop.getStatus().equals("active")) {
                coreTimer.addMessage("skip creating queue rq for shop_catalog {} cause it's shop {} status is {}",
                        shop_catalog.getId(),
                        shop.getId(),
                        shop.getStatus()
                );
                continue;
            }
            Credential credential = masterBaseDao.getItem(shop.getCredential(), Credential.class);
            if (!credential.getStatus().equals("valid")) {
                coreTimer.addMessage("skip creating queue rq for shop_catalog {} with shop {} cause it's credential status is {}",
                        shop_catalog.getId(),
                        shop.getId(),
                        credential.getId(),
                        credential.getStatus()
                );
                continue;
            }

            // One run request per shop_catalog covers all of its listings.
            var rq = ListingUploadQueueBuilder
                    .createForShopCatalogId(company, _id)
                    .idAccount(accountId)
                    .parentId(parentRunRequestId)
                    .setListActionToQueue(queueRequestDto.getListActionToQueue())
                    .setForceFullUpdate(queueRequestDto.getForceFullUpdate())
                    .setCreationContext(creationContext)
                    .build();
            if (!CommonCore.runRequestExists(dbDao, company, rq)) {
                dbDao.insertItem(rq, Run_request.class);
                coreTimer.addMessage("added upload_listing.queue for shop_catalog {}", _id);
            } else {
                coreTimer.addMessage("skipped cause it already exist add upload_listing.queue for shop_catalog {}", _id);
            }
        }
    }

    /**
     * Returns a mutable copy of the context's shop_catalog ids, minus those whose shop_catalog,
     * shop or catalog status is not active. Example: ids [5,6,7] where shop_catalog 6 belongs to a
     * non-active shop give [5,7]. Working on a copy leaves the context's collection untouched; an
     * empty input returns an empty list without a query.
     */
    private List<Long> getActiveShopCatalog(UpdateListingActionCtx ctx) {
        List<Long> shopCatalogIds = new ArrayList<>(ctx.getShopCatalogIds());
        if (shopCatalogIds.size() > 0) {
            try {
                coreTimer.start("RIMUOVE GLI shop_catalog non attivi per non generare i relativi accodamenti");
                MapSqlParameterSource params = new MapSqlParameterSource();
                params.addValue("shopCatalogIds", shopCatalogIds);
                List<Long> inactiveShopCatalogIds = dbDao
                        .getNamedJdbcTemplate()
                        .queryForLongList(" select sc.id "
                                + " from shop_catalog sc "
                                + " inner join shop s on sc.shop=s.id "
                                + " inner join catalog c on sc.catalog=c.id "
                                + " where ( "
                                + "   sc.status<>'active' "
                                + "   or s.status<>'active' "
                                + "   or c.status<>'active' "
                                + ")"
                                + "   and sc.id in (:shopCatalogIds)", params);
                if (inactiveShopCatalogIds != null && inactiveShopCatalogIds.size() > 0) {
                    if (shopCatalogIds.size() > 0) {
                        shopCatalogIds.removeAll(inactiveShopCatalogIds);
                    }
                }
            } finally {
                coreTimer.stop();
            }
        }
        return shopCatalogIds;
    }

    /**
     * Clears message code, content and class on the listings of the context's shops and catalogs
     * when their class is info or warning, or is error on a close or delete action, and only for
     * listing status none or done. Example: a done listing with class warning goes back to class
     * none, while one with class fatal keeps its message.
     */
    private void resetListingsErrors(UpdateListingActionCtx ctx) {
        try {
            coreTimer.start("Effettua il reset delle condizioni di errore, tutto quello che rimane in fatal, error verrà scartato dal processo di accodamento");
            List<String> resetMessageClasses = new ArrayList<String>();
            resetMessageClasses.add("info");
            resetMessageClasses.add("warning");
            MapSqlParameterSource params = new MapSqlParameterSource();
            params.addValue("shopIds", ctx.getShopIds());
            params.addValue("catalogIds", ctx.getCatalogIds());
            params.addValue("message_class", resetMessageClasses);
            params.addValue("listing_status", Arrays.asList("none", "done"));
            String query = " update listing l "
                    + " set "
                    + "   message_code='', "
                    + "   message_content='', "
                    + "   message_class='none' "
                    + " where "
                    + "   "
                    + "   ( "
                    + "     message_class in(:message_class) "
                    + "     or "
                    + "     (message_class='error' and action in('close','delete')) "
                    + "   ) "
                    + "   and l.status in(:listing_status) "
                    + "   and l.shop in(:shopIds) "
                    + "   and l.catalog in(:catalogIds) "
            ;
            // The context builds the listing id condition only when listing ids were given; it
            // limits the reset to those listings.
            query = ctx.getListingIdsWhereCondition().addAsAnd(query, params);
            Integer n = dbDao.retryUpdateQuery(query, params, RetryDto.getDefault());
            coreTimer.addMessage("Reset listing message_class, shop={}. Affected: {}", ctx.getShopIds(), n.toString());
            coreTimer.addMessage("-- QUERY: {} [{}]", query, params.getValues());
        } finally {
            coreTimer.stop();
        }
    }

    /**
     * For each shop_catalog in the context, deletes listings that are marked skipped and were
     * never published; the private overload applies the row-level conditions. Each shop_catalog
     * gets its own nested timer section, so the log shows found and deleted counts per
     * shop_catalog.
     */
    public void deleteSkippedListing(UpdateListingActionCtx ctx) {
        try {
            coreTimer.start("delete skipped listings");
            for (Long shopCatalogId : ctx.getShopCatalogIds()) {
                Shop_catalog shop_catalog = cacheShopCatalog.getUnchecked(shopCatalogId);
                try {
                    coreTimer.start("delete of skipped listing for shop_catalog {} shop {} catalog {}",
                            shop_catalog.getId(),
                            shop_catalog.getShop(),
                            shop_catalog.getCatalog()
                    );
                    // Candidate ids are collected first so that the delete can be sent in small
                    // batches.
                    Set<Long> allIds = getAllListingIds(ctx, shop_catalog);
                    coreTimer.addMessage("found {} listing ids",
                            allIds.size()
                    );
                    final int res = deleteSkippedListing(allIds);
                    coreTimer.addMessage("deleted {} skipped listing", res);
                } finally {
                    coreTimer.stop();
                }
            }
        } finally {
            coreTimer.stop();
        }
    }

    /**
     * Returns the ids of listings in status none or done for the shop_catalog's shop and catalog,
     * limited to the context's listing ids when there are any. The result is a mutable HashSet, so
     * callers can copy it and remove ids from the copy.
     */
    private Set<Long> getAllListingIds(UpdateListingActionCtx ctx, Shop_catalog shop_catalog) {
        try {
            coreTimer.start("extract all id of involved listings for shop_catalog {} shop {} catalog {}",
                    shop_catalog.getId(),
                    shop_catalog.getShop(),
                    shop_catalog.getCatalog()
            );
            if (ctx.getListingIds().size() > 0) {
                coreTimer.addMessage("There are {} listings passed as filter",
                        ctx.getListingIds().size()
                );
            }
            // recupero l'elenco di listing.id utilizzati per applicare i filtri
            MapSqlParameterSource params = new MapSqlParameterSource();
            params.addValue("shop_catalog", shop_catalog.getId());
            params.addValue("shop", shop_catalog.getShop());
            params.addValue("catalog", shop_catalog.getCatalog());
            params.addValue("listing_status", Arrays.asList("none", "done"));
            String query = " select id "
                    + " from listing l"
                    + " where l.shop = :shop "
                    + "   and l.catalog = :catalog "
                    + "   and l.status in(:listing_status) ";
            query = ctx.getListingIdsWhereCondition().addAsAnd(query, params);
            Set<Long> allIds = new HashSet<>(dbDao.getNamedJdbcTemplate().queryForLongList(query, params));
            coreTimer.addMessage("Extract all listing.id used to apply filters. Affected: {}", allIds.size());
            coreTimer.addMessage("-- QUERY: {} [{}]", query, params.getValues());
            return allIds;
        } finally {
            coreTimer.stop();
        }
    }

    /**
     * Deletes, in batches of 500 ids, only rows that are inactive, skipped, in status done or
     * none, with action none, no fields_lock and no entries in extra_info's history array; every
     * other id in the set is left alone. Returns the total deleted: 1,200 ids give batches of 500,
     * 500 and 200.
     */
    private int deleteSkippedListing(Set<Long> _allIds) {
        if (_allIds.size() <= 0) {
            // ci sono 0 Listing.id da trattare
            return 0;
        }
        try {
            coreTimer.start("deleting skipped listings from {} listing ids", _allIds.size());
            int res = 0;
            String query = " delete "
                    + " from listing "
                    + " where active = 0 "
                    + "   and skip = 1"
                    + "   and status in (:status)"
                    + "   and action = :action"
                    + "   and id in(:listing_id)"
                    + "   and COALESCE(fields_lock, '') = ''"
                    + "   and COALESCE(JSON_LENGTH(JSON_EXTRACT(extra_info, '$.history')),0) = 0";
            MapSqlParameterSource _params = new MapSqlParameterSource();
            _params.addValue("status", Arrays.asList("done", "none"));
            _params.addValue("action", "none");
            // The same parameter source is reused, and listing_id is replaced on every batch.
            coreTimer.addMessage("-- QUERY USED IN FOR LOOP with listing_id: {} [{}]", query, _params);
            for (List<Long> allIds : Lists.partition(new ArrayList<>(_allIds), 500)) {
                _params.addValue("listing_id", allIds);
                int n = dbDao.retryUpdateQuery(query, _params, RetryDto.of(10, 10));
                if (n > 0) {
                    coreTimer.addMessage("For {} ids affected = {}", allIds.size(), n);
                } else {
                    coreTimer.addMessage("For {} ids affected = 0", allIds.size());
                }
                res += n;
            }
            return res;
        } finally {
            coreTimer.stop();
        }
    }

    /**
     * Creates the temporary product index table, fills it with the catalog's products, runs the
     * callback and then drops the table in finally, even when filling or the callback throws. A
     * failed drop is only logged, so it cannot replace an exception already thrown by the
     * callback.
     */
    private void withIdxTableProduct(Long catalogId, UpdateListingActionCtx ctx, Runnable toRunWithIdxTableProduct) {
        try {
            try {
                coreTimer.start("insert into {} from {} for catalog {}",
                        pIdxTbl,
                        productTable,
                        catalogId
                );
                String sql;
                // MySQL temporary tables are visible only to the session that created them, so the
                // create, the fill, every later query on pIdxTbl and the drop must all run on the
                // same connection. to_include and no_rule_matching start at 1 here and are
                // recalculated by updateIdxProductTable_toInclude for each shop_catalog.
                sql = "create temporary table if not exists " + pIdxTbl + ""
                        + "(   id bigint unsigned,   "
                        + " catalog bigint(20),   "
                        + " availability tinyint(4) null,   "
                        + " description_changed tinyint(4) null,   "
                        + " import_action varchar(20) null COLLATE utf8_unicode_ci,   "
                        + " ean_changed tinyint(4) null,   "
                        + " to_include tinyint(4) null,   "
                        + " no_rule_matching tinyint(4) null, "
                        + " primary key(id),"
                        + " INDEX idx_import_action (import_action),"
                        + " INDEX idx_description_changed (description_changed),"
                        + " INDEX idx_catalog (catalog),"
                        + " INDEX idx_availability (availability),"
                        + " INDEX idx_ean_changed (ean_changed)"
                        + ")";
                dbDao.getNamedJdbcTemplate().update(sql, new MapSqlParameterSource());
                // availability is 1 when quantity or availability is above 0: quantity 0 with
                // availability 3 gives 1, and both at 0 give 0. ean_changed is 1 only when both
                // eans are non-empty, neither contains the other, and fields_lock does not mention
                // ean. So ean 123 with ean_new 456 gives 1, while 123 with 0123 gives 0 because
                // one contains the other.
                sql = "insert into " + pIdxTbl + ""
                        + " (id, catalog, availability, description_changed, import_action, ean_changed, to_include, "
                        + "    no_rule_matching) "
                        + ""
                        + " select id, "
                        + "    catalog, "
                        + "    (case when quantity>0 or availability>0 then 1 else 0 end), "
                        + "    description_changed, "
                        + "    import_action, "
                        + "    ("
                        + "     case "
                        + "      when "
                        + "        ean <> '' "
                        + "        and ean_new <> '' "
                        + "        and not ( "
                        + "         ean_new like concat('%', ean, '%') "
                        + "         or ean like concat('%', ean_new, '%')"
                        + "       ) "
                        + "        and ( "
                        + "        "
                        + "          fields_lock is null "
                        + "          or fields_lock not like '%ean%' "
                        + "        ) "
                        + "     then 1 "
                        + "      else 0 "
                        + "      end "
                        + "   ) ,"
                        + "   1, "
                        + "   1"
                        + "   from "
                        + productTable
                        + " where 1>0 "
                        + " and catalog = :catalog_id ";

                MapSqlParameterSource params = new MapSqlParameterSource();
                params.addValue("catalog_id", catalogId);
                // modifiedFrom keeps only products modified on or after that date, and listing ids
                // keep only those listings' products; every later step for this catalog sees only
                // the products admitted here.
                if (ctx.getModifiedFrom() != null) {
                    sql += " and modified>=:modified_from";
                    params.addValue("modified_from", ctx.getModifiedFrom());
                }
                if (ctx.getListingIds().size() > 0) {
                    sql += " and id in (select distinct l.product from listing l where l.id in (:listing_ids) )";
                    params.addValue("listing_ids", ctx.getListingIds());
                }
                int n = dbDao.retryUpdateQuery(sql, params, RetryDto.retryDefault);
                coreTimer.addMessage("Preparing to update listing actions. Inserted products in temporary table: {}", n);
                coreTimer.addMessage("-- QUERY: {} [{}]", sql, params.getValues());
            } finally {
                coreTimer.stop();
            }
            // The callback runs after the fill's timer section has stopped but inside the outer
            // try, so the table is dropped after the callback finishes.
            toRunWithIdxTableProduct.run();
        } finally {
            try {
                String sql = "drop table " + pIdxTbl;
                dbDao.getNamedJdbcTemplate().update(sql, new MapSqlParameterSource());
            } catch (Exception ex) {
                coreTimer.addMessage("exception on drop table {}", pIdxTbl, ex);
            }
        }
    }

    /**
     * Runs the per-shop_catalog steps in a fixed order against the shared temporary table. Rule
     * flags come first because insertNewListings and setSkipForExistingListings read to_include.
     * Insertion comes next so the new rows exist when actions and skips are set. The ean_new reset
     * runs last so it overrides any insert action set by the earlier steps.
     */
    private void createMissingListing(Shop_catalog shop_catalog, UpdateListingActionCtx ctx, boolean filterOnly) {
        try {
            coreTimer.start("Elaborate listings for shop_catalog={} shop={} catalog={}",
                    shop_catalog.getId(),
                    shop_catalog.getShop(),
                    shop_catalog.getCatalog()
            );
            updateIdxProductTable_toInclude(shop_catalog);
            insertNewListings(shop_catalog);

            // filterOnly leaves the actions driven by product import state untouched, while
            // rule-based skip and action changes still apply.
            if (!filterOnly) {
                updateListingsAction(ctx, shop_catalog); //aggiorna l'action in base a product.import_action
            }
            setSkipForExistingListings(ctx, shop_catalog);

            resetInsertActionForListingWithEanNew(ctx, shop_catalog); //reset delle insert per i listing dei prodotti che hanno il campo ean_new settato
        } finally {
            coreTimer.stop();
        }
    }

    /**
     * For listings about to be inserted whose product has a non-empty ean_new, sets the action
     * back to none with a warning message, so no offer is created until the ean is updated.
     * Listings whose message class is error or fatal are left alone. Ids are checked in batches of
     * 5,000, and each hit is then loaded and written one row at a time.
     */
    private void resetInsertActionForListingWithEanNew(UpdateListingActionCtx ctx, Shop_catalog shop_catalog) {
        try {
            coreTimer.start("reset insert action for listing with ean_new");
            Set<Long> allIds = getAllListingIds(ctx, shop_catalog);
            if (allIds.isEmpty()) {
                return;
            }
            coreTimer.addMessage("Total listing id count: {}", allIds.size());

            // List.copyOf gives the set a fixed order, so it can be split into batches.
            for (List<Long> partitionedIds : Lists.partition(List.copyOf(allIds), LISTING_ACTION_PARTITION_SIZE)) {
                try {
                    coreTimer.start("Check for {} listing id", partitionedIds.size());
                    MapSqlParameterSource params = new MapSqlParameterSource();
                    params.addValue("allIds", partitionedIds);
                    params.addValue("action", "insert");
                    Set<Long> _ids = new HashSet<>(
                            dbDao.getNamedJdbcTemplate().queryForLongList(" select l.id "
                                    + " from listing l "
                                    + " inner join product p on l.product=p.id "
                                    + " where l.id in (:allIds) "
                                    + "   and p.ean_new is not null "
                                    + "   and p.ean_new != ''  "
                                    + "   and l.action = :action "
                                    + "   and l.message_class not in ('error', 'fatal') "
                                    , params)
                    );
                    coreTimer.addMessage("Found {} listing with ean_new and action insert", _ids);
                    for (Long listingId : _ids) {
                        // Only the id and product columns are loaded, and updateItem is given just
                        // the three column names it writes.
                        Listing l = dbDao.getItem(listingId, Listing.class, List.of("id", "product"));
                        Product p = dbDao.getItem(l.getProduct(), Product.class, List.of("id", "sku", "ean", "ean_new"));
                        coreTimer.addMessage("reset action to none for listing {} sku {} cause we are wating ean update from {} to {}",
                                l.getId(),
                                p.getSku(),
                                p.getEan(),
                                p.getEan_new()
                        );
                        l.setAction("none");
                        l.setMessage_class("warning");
                        l.setMessage_content("Offer not inserted cause we are waiting for ean to be updated");
                        dbDao.updateItem(l, List.of("action", "message_class", "message_content"));
                    }
                } finally {
                    coreTimer.stop();
                }
            }
        } finally {
            coreTimer.stop();
        }
    }

    /**
     * Final holder of string constants, visible only within the package; it has no behavior.
     */
    static final class COMPANY_ACCESS_STATUS {

        static final String NONE = "none";
        static final String OK = "ok";
        static final String PAYMENT_ALLOWED = "payment_allowed";
        static final String PAYMENT_REQUIRED = "payment_required";
        static final String KO = "ko";
        static final String AGREEMENTS_CONFIRMATION_REQUIRED = "agreements_confirmation_required";
    }

    /**
     * Sets skip flags in three passes and then a default pass. Listings whose product has
     * to_include 1 are unskipped, listings whose product blacklists the shop's channel are
     * skipped, and listings whose product matched an exclusive rule are skipped. Each pass removes
     * its ids from idToSetSkippedAtEnd, and the remainder gets the default exclusion. Example: of
     * {1,2,3,4}, with 1 included, 2 blacklisted and 3 excluded, only 4 is defaulted. The passes
     * run in this order, so a later pass overwrites an earlier one for an id that both match.
     */
    private void setSkipForExistingListings(UpdateListingActionCtx ctx, Shop_catalog shop_catalog) {
        try {
            coreTimer.start("set skip for existing listings");
            Set<Long> allIds = getAllListingIds(ctx, shop_catalog);
            Set<Long> idToSetSkippedAtEnd = new HashSet<>(allIds);

            // With no listings in scope all passes are skipped, and the default pass finds nothing
            // either, since idToSetSkippedAtEnd starts as a copy of the empty set.
            if (allIds.size() > 0) {
                // applico i filtri INCLUSIVE
                try {
                    coreTimer.start("inclusion calculation");
                    MapSqlParameterSource params = new MapSqlParameterSource();
                    params.addValue("allIds", allIds);
                    Set<Long> _ids = new HashSet<>(
                            dbDao.getNamedJdbcTemplate().queryForLongList(" select l.id "
                                    + " from listing l "
                                    + " inner join " + pIdxTbl + " p on l.product=p.id "
                                    + " where l.id in (:allIds) "
                                    + "   and to_include = 1 "
                                    , params)
                    );
                    if (_ids.size() > 0) {
                        coreTimer.addMessage("Apply all inclusive filter by calculated listing.id, final listing.id count={}",
                                _ids.size()
                        );
                        String skipReason = CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "rule");

                        // skip 0 empties skip_reason and can turn a pending close back into an
                        // update, or an inactive listing into an insert; see applyShopListingSkip.
                        applyShopListingSkip(dbDao, 0, _ids, shop_catalog, skipReason, coreTimer);
                        idToSetSkippedAtEnd.removeAll(_ids);
                        coreTimer.addMessage("Removed all included listing.id={} from all available listing.id. All listing.id left={}",
                                _ids.size(),
                                idToSetSkippedAtEnd.size()
                        );
                    }
                } finally {
                    coreTimer.stop();
                }

                // applico il filtro calcolato sul channel blacklist
                try {
                    coreTimer.start("exclusion from blacklist for shop: {}", shop_catalog.getShop());
                    MapSqlParameterSource params = new MapSqlParameterSource();
                    params.addValue("shopId", shop_catalog.getShop());
                    params.addValue("catalogId", shop_catalog.getCatalog());

                    // The blacklist is kept per channel, so the shop's channel id is looked up and
                    // bound for JSON_CONTAINS, which reads it as a JSON number: channel 5 matches
                    // an element 5 in channel_black_list.
                    Long channelId = dbDao.getNamedJdbcTemplate().queryForLong("select channel from shop where id = :shopId ", params);
                    params.addValue("channelId", channelId);

                    // Unlike the other passes, this query is not limited to allIds, only to the
                    // shop, the catalog and the listing filter; applyShopListingSkip then updates
                    // only listings in status none or done.
                    String query = " SELECT l.id "
                            + " from listing l "
                            + "   inner join product p on l.product = p.id "
                            + " where 1 = 1 "
                            + "   and l.catalog = :catalogId "
                            + "   and l.shop= :shopId "
                            + "   and p.catalog = :catalogId "
                            + "   and JSON_CONTAINS(p.extra_info, :channelId, '$.channel_black_list')";

                    query = ctx.getListingIdsWhereCondition().addAsAnd(query, params);
                    Set<Long> allListingIdsOnBlackList = new HashSet<>();

                    try {
                        coreTimer.start("find all product on blacklist");
                        allListingIdsOnBlackList.addAll(dbDao.getNamedJdbcTemplate().queryForLongList(query, params));
                        coreTimer.addMessage("Found {} listing to exclude cause product is in blackList on channel {} of shop_catalog {} shop {} catalog {}",
                                allListingIdsOnBlackList.size(),
                                channelId,
                                shop_catalog.getId(),
                                shop_catalog.getShop(),
                                shop_catalog.getCatalog()
                        );
                    } finally {
                        coreTimer.stop();
                    }

                    if (allListingIdsOnBlackList.size() > 0) {
                        coreTimer.addMessage("Apply all exclusion filter by blacklist: {}",
                                allListingIdsOnBlackList.size()
                        );

                        String skipReason = CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "channel_blacklist");

                        applyShopListingSkip(dbDao, 1, allListingIdsOnBlackList, shop_catalog, skipReason, coreTimer);
                        idToSetSkippedAtEnd.removeAll(allListingIdsOnBlackList);
                        coreTimer.addMessage("Removed all blacklisted listing.id= {} from all available listing.id. All listing.id left={}",
                                allListingIdsOnBlackList.size(),
                                idToSetSkippedAtEnd.size()
                        );
                    }
                } finally {
                    coreTimer.stop();
                }

                // applica tutti i filtri EXCLUSIVE
                try {
                    coreTimer.start("exclusion calculation");
                    MapSqlParameterSource params = new MapSqlParameterSource();
                    params.addValue("allIds", allIds);
                    // Products that matched an exclusive rule and products that matched no rule
                    // both have to_include 0; no_rule_matching = 0 selects only the first group,
                    // while the second falls to the default pass.
                    Set<Long> _allExIds = new HashSet<>(
                            dbDao.getNamedJdbcTemplate().queryForLongList(" select l.id "
                                    + " from listing l "
                                    + " inner join " + pIdxTbl + " p on l.product=p.id "
                                    + " where l.id in (:allIds) "
                                    + "   and to_include = 0 "
                                    + "   and no_rule_matching = 0 "
                                    , params)
                    );
                    if (_allExIds.size() > 0) {
                        coreTimer.addMessage("Apply all exclusion filter by calculated listing.id, final listing.id count={}",
                                _allExIds.size()
                        );

                        String skipReason = CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "rule");

                        applyShopListingSkip(dbDao, 1, _allExIds, shop_catalog, skipReason, coreTimer);
                        idToSetSkippedAtEnd.removeAll(_allExIds);
                        coreTimer.addMessage("Removed all excluded listing.id={} from all available listing.id. All listing.id left={}",
                                _allExIds.size(),
                                idToSetSkippedAtEnd.size()
                        );
                    }
                } finally {
                    coreTimer.stop();
                }
            }

            // imponi un comportamento di default per tutto quello che non ha verificato un filtro specifico EXCLUSIVE
            if (idToSetSkippedAtEnd.size() > 0) {
                try {
                    coreTimer.start("esclude tutto quello che è rimasto");
                    String skipReason = CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "Excluded by default filter");

                    MapSqlParameterSource params = new MapSqlParameterSource();
                    params.addValue("shop", shop_catalog.getShop());
                    params.addValue("listing_status", Arrays.asList("none", "done"));
                    params.addValue("exclude_listing_id", idToSetSkippedAtEnd);
                    // For the remaining listings, active ones get action close and skip 0 so the
                    // close can still be sent. Inactive ones waiting for insert fall back to none
                    // and skip 1. Other inactive rows keep their action and are skipped unless
                    // that action is close or delete. MySQL applies single-table SET assignments
                    // left to right, so the skip case sees the action just written.
                    String query = " update listing l "
                            + " set "
                            + "   l.skip_reason='" + skipReason + "', "
                            + "   l.action=(case when l.active=1 then 'close' when l.action='insert' then 'none' else action end), "
                            + "   l.skip=(case when action in('close','delete') or l.active=1 then 0 else 1 end) "
                            + " where l.shop=:shop "
                            + "   and l.status in(:listing_status) "
                            + "   and l.id in(:exclude_listing_id)";
                    Integer n = dbDao.retryUpdateQuery(query, params, RetryDto.getDefault());
                    coreTimer.addMessage("Apply default filter to exclude all listing, shop_catalog={} shop={} catalog={}. Affected: {}",
                            shop_catalog.getId(),
                            shop_catalog.getShop(),
                            shop_catalog.getCatalog(),
                            n
                    );
                } finally {
                    coreTimer.stop();
                }
            }
        } finally {
            coreTimer.stop();
        }
    }

    /**
     * Turns each product's import state in the temporary table into a listing action or
     * next_action through eight updates. Every update is limited to the shop_catalog's shop and
     * catalog and to the context's listing filter. Rows in status none or done get a new action
     * and status none, while rows in status pending or waiting keep their action and get a
     * next_action instead. Later updates overwrite earlier ones on rows both match, so the delete
     * and ean-change steps take precedence over the insert and update steps.
     */
    private void updateListingsAction(UpdateListingActionCtx ctx, Shop_catalog shop_catalog) {
        /*
        #INSERT
            listing non attivi con prodotto disponibile e product.import_action in(insert, none)
         */
        try {
            coreTimer.start("IMPORT_ACTION.INSERT/NONE");
            MapSqlParameterSource params = new MapSqlParameterSource();
            params.addValue("product_action", Arrays.asList("insert", "none"));
            params.addValue("listing_status", Arrays.asList("none", "done"));
            params.addValue("catalog", shop_catalog.getCatalog());
            params.addValue("shop", shop_catalog.getShop());
            // Only inactive listings of available products are sent as inserts with description;
            // active listings are left to the following steps.
            String sql = " update " + listingTable + " l "
                    + " inner join " + pIdxTbl + " p on l.product=p.id "
                    + " set "
                    + "   l.modified=now(5), "
                    + "   l.status='none', "
                    + "   l.action='insert', "
                    + "   l.priority=0, "
                    + "   l.update_description=1 "
                    + " where l.status in(:listing_status) "
                    + "   and l.active=0 "
                    + "   and p.availability>0 "
                    + "   and p.import_action in(:product_action) "
                    + "   and l.shop = :shop "
                    + "   and l.catalog = :catalog ";
            sql = ctx.getListingIdsWhereCondition().addAsAnd(sql, params);
            int n = dbDao.retryUpdateQuery(sql, params, RetryDto.retryDefault);
            coreTimer.addMessage("Set listing.action=insert for product.import_action in(insert,none), shop={} catalog={}. Affected: {}",
                    shop_catalog.getShop(),
                    shop_catalog.getCatalog(),
                    n
            );
            coreTimer.addMessage("-- QUERY: {} [{}]", sql, params.getValues());
        } finally {
            coreTimer.stop();
        }

 /*
        #UPDATE_DESCRIPTION
            per product.import_action=update: update se il listing è attivo, altrimenti insert
         */
        try {
            coreTimer.start("IMPORT_ACTION.UPDATE for product.description_changed=1");
            MapSqlParameterSource params = new MapSqlParameterSource();
            params.addValue("product_action", "update");
            params.addValue("listing_status", Arrays.asList("none", "done"));
            params.addValue("catalog", shop_catalog.getCatalog());
            params.addValue("shop", shop_catalog.getShop());
            // An active listing becomes update and an inactive one insert; update_description
            // copies the product's description_changed, so a stock-only change does not resend the
            // description.
            String sql = " update " + listingTable + " l "
                    + " inner join " + pIdxTbl + " p on l.product=p.id "
                    + " set "
                    + "   l.modified=now(5), "
                    + "   l.status='none', "
                    + "   l.update_description=p.description_changed, "
                    + "   l.action=(case when l.active=1 then 'update' else 'insert' end), "
                    + "   l.priority=0 "
                    + " where l.status in(:listing_status) "
                    + "   and p.import_action=:product_action "
                    + "   and l.shop = :shop "
                    + "   and l.catalog = :catalog ";
            sql = ctx.getListingIdsWhereCondition().addAsAnd(sql, params);
            int n = dbDao.retryUpdateQuery(sql, params, RetryDto.retryDefault);
            coreTimer.addMessage("Set listing.action=update for product.import_action=update, shop={} catalog={}. Affected: {}",
                    shop_catalog.getShop(),
                    shop_catalog.getCatalog(),
                    n
            );
            coreTimer.addMessage("-- QUERY: {} [{}]", sql, params.getValues());
        } finally {
            coreTimer.stop();
        }

 /*
        #UPDATE-STOCK-CHANGES
            per i listing attivi con quantity=0 il cui product non è mutato (import_action=none) ma è di nuovo disponibile, l'action torna a update
         */
        try {
            coreTimer.start("IMPORT_ACTION.UPDATE for product.quantity>0, product.import_action='none'");
            MapSqlParameterSource params = new MapSqlParameterSource();
            params.addValue("product_action", "none");
            params.addValue("listing_status", Arrays.asList("none", "done"));
            params.addValue("catalog", shop_catalog.getCatalog());
            params.addValue("shop", shop_catalog.getShop());
            // Joins the real product table instead of the temporary one, so the modifiedFrom limit
            // of the fill does not apply here. Example: an active, unskipped listing at quantity 0
            // whose unchanged product is back to quantity 4 gets action update without
            // description.
            String sql = " update " + listingTable + " l "
                    + " inner join product p on l.product=p.id "
                    + " set "
                    + "   l.modified=now(5), "
                    + "   l.status='none', "
                    + "   l.update_description=0, "
                    + "   l.action='update', "
                    + "   l.priority=0 "
                    + " where l.status in(:listing_status) "
                    + "   and p.import_action=:product_action "
                    + "   and p.quantity>0 "
                    + "   and l.skip=0 "
                    + "   and l.active=1 "
                    + "   and l.quantity=0 "
                    + "   and l.shop = :shop "
                    + "   and l.catalog = :catalog ";
            sql = ctx.getListingIdsWhereCondition().addAsAnd(sql, params);
            int n = dbDao.retryUpdateQuery(sql, params, RetryDto.retryDefault);
            coreTimer.addMessage("Set listing.action=update to update available but unchanged product: product.import_action=none, listing.active=1, listing.skip=0, "
                    + "listing.quantity=0, product.quantity>0, shop={} catalog={}. Affected: {}",
                    shop_catalog.getShop(),
                    shop_catalog.getCatalog(),
                    n
            );
            coreTimer.addMessage("-- QUERY: {} [{}]", sql, params.getValues());
        } finally {
            coreTimer.stop();
        }

 /*
        #UPDATE-RETURN
            per i listing in coda (pending/waiting) imposta next_action=update
         */
        try {
            coreTimer.start("IMPORT_ACTION.UPDATE for next_action=update");
            MapSqlParameterSource params = new MapSqlParameterSource();
            params.addValue("product_action", "update");
            params.addValue("not_listing_status", Arrays.asList("pending", "waiting"));
            params.addValue("catalog", shop_catalog.getCatalog());
            params.addValue("shop", shop_catalog.getShop());
            // For listings already in flight (pending or waiting) that still have stock, an
            // updated product schedules an update through next_action; listings already closing
            // are left alone.
            String sql = " update " + listingTable + " l "
                    + " inner join " + pIdxTbl + " p on l.product=p.id "
                    + " set "
                    + "   l.modified=now(5), "
                    + "   l.next_action='update', "
                    + "   l.priority=0 "
                    + " where l.quantity > 0 "
                    + "   and p.availability>0 "
                    + "   and l.active=1 "
                    + "   and l.status in(:not_listing_status) "
                    + "   and l.action<>'close' "
                    + "   and p.import_action=:product_action "
                    + "   and l.shop = :shop "
                    + "   and l.catalog = :catalog ";
            sql = ctx.getListingIdsWhereCondition().addAsAnd(sql, params);
            int n = dbDao.retryUpdateQuery(sql, params, RetryDto.retryDefault);
            coreTimer.addMessage("Set listing.next_action=update for product.import_action=update, shop={} catalog={}. Affected: {}",
                    shop_catalog.getShop(),
                    shop_catalog.getCatalog(),
                    n
            );
            coreTimer.addMessage("-- QUERY: {} [{}]", sql, params.getValues());
        } finally {
            coreTimer.stop();
        }

 /*
        #DELETE-AVAILABILITY
            listing in stato none/done con product eliminato/esaurito o non disponibile, senza condizione su to_include
         */
        try {
            coreTimer.start("IMPORT_ACTION.DELETE/DEPLETE for action=close/none");
            MapSqlParameterSource params = new MapSqlParameterSource();
            params.addValue("product_action", Arrays.asList("delete", "deplete"));
            params.addValue("listing_status", Arrays.asList("none", "done"));
            params.addValue("catalog", shop_catalog.getCatalog());
            params.addValue("shop", shop_catalog.getShop());
            // Deleted or depleted products, and any product with availability 0, close active
            // listings and cancel the action of inactive ones, whatever their to_include flag.
            String sql = " update " + listingTable + " l "
                    + " inner join " + pIdxTbl + " p on l.product=p.id "
                    + " set "
                    + "   l.modified=now(5), "
                    + "   l.status='none', ";
            // With force_update_on_close set, an active listing already at quantity 0 gets none
            // instead of close.
            if (new ShopCatalogSetting(shop_catalog).getForce_update_on_close()) {
                sql += "   l.action=(case when l.active=1 and l.quantity > 0 then 'close' else 'none' end), ";
            } else {
                sql += "   l.action=(case when l.active=1 then 'close' else 'none' end), ";
            }
            sql += "   l.priority=0 "
                    + " where l.status in(:listing_status) "
                    + "   and (p.import_action in(:product_action) or p.availability=0) "
                    + "   and l.shop = :shop "
                    + "   and l.catalog = :catalog ";
            sql = ctx.getListingIdsWhereCondition().addAsAnd(sql, params);
            int n = dbDao.retryUpdateQuery(sql, params, RetryDto.retryDefault);
            coreTimer.addMessage("Set listing.action=delete for product.import_action=delete/deplete, shop={} catalog={}. Affected: {}",
                    shop_catalog.getShop(),
                    shop_catalog.getCatalog(),
                    n
            );
            coreTimer.addMessage("-- QUERY: {} [{}]", sql, params.getValues());
        } finally {
            coreTimer.stop();
        }

 /*
        #DELETE_AVAILABILITY (next action)
        */
        try {
            coreTimer.start("IMPORT_ACTION.DELETE/DEPLETE for next_action=close");
            MapSqlParameterSource params = new MapSqlParameterSource();
            params.addValue("product_action", Arrays.asList("delete", "deplete"));
            params.addValue("not_listing_status", Arrays.asList("pending", "waiting"));
            params.addValue("catalog", shop_catalog.getCatalog());
            params.addValue("shop", shop_catalog.getShop());
            // For in-flight active listings that still have stock, deletion or zero availability
            // schedules a close through next_action; listings already closing are left alone.
            String sql = " update " + listingTable + " l "
                    + " inner join " + pIdxTbl + " p on l.product=p.id "
                    + " set "
                    + "   l.modified=now(5), "
                    + "   l.next_action='close', "
                    + "   l.priority=0 "
                    + " where l.active=1 "
                    + "   and l.quantity > 0 "
                    + "   and l.status in(:not_listing_status) "
                    + "   and l.action<>'close' "
                    + "   and (p.import_action in(:product_action) or p.availability=0) "
                    + "   and l.shop = :shop "
                    + "   and l.catalog = :catalog ";
            sql = ctx.getListingIdsWhereCondition().addAsAnd(sql, params);
            int n = dbDao.retryUpdateQuery(sql, params, RetryDto.retryDefault);
            coreTimer.addMessage("Set listing.next_action=delete for product.import_action=delete/deplete, shop={} catalog={}. Affected: {}",
                    shop_catalog.getShop(),
                    shop_catalog.getCatalog(),
                    n
            );
            coreTimer.addMessage("-- QUERY: {} [{}]", sql, params.getValues());
        } finally {
            coreTimer.stop();
        }

 /*
        #DELETE-EAN-CHANGED
            chiude i listing attivi associati a product con ean variato/rimosso
         */
        try {
            coreTimer.start("cambio EAN: CHIUDE i listing associati a product con ean");
            MapSqlParameterSource params = new MapSqlParameterSource();
            params.addValue("listing_status", Arrays.asList("none", "done"));
            params.addValue("catalog", shop_catalog.getCatalog());
            params.addValue("shop", shop_catalog.getShop());
            // ean_changed comes from the temporary table fill; active listings of such products
            // are closed, regardless of product availability.
            String sql = " update " + listingTable + " l "
                    + " inner join " + pIdxTbl + " p on l.product=p.id "
                    + " set "
                    + "   l.modified=now(5), "
                    + "   l.action='close', "
                    + "   l.priority=0 "
                    + " where l.active=1 "
                    + "   and l.status in(:listing_status) "
                    + "   and p.ean_changed=1 "
                    + "   and l.shop = :shop "
                    + "   and l.catalog = :catalog ";
            sql = ctx.getListingIdsWhereCondition().addAsAnd(sql, params);
            int n = dbDao.retryUpdateQuery(sql, params, RetryDto.retryDefault);
            coreTimer.addMessage("Set listing.action=close for active listing with ean changed or removed, shop={} catalog={}. Affected: {}",
                    shop_catalog.getShop(),
                    shop_catalog.getCatalog(),
                    n
            );
            coreTimer.addMessage("-- QUERY: {} [{}]", sql, params.getValues());
        } finally {
            coreTimer.stop();
        }

 /*
        #DELETE-EAN-CHANGED (next action)
         */
        try {
            coreTimer.start("impone la next_action se il listing è in coda");
            MapSqlParameterSource params = new MapSqlParameterSource();
            params.addValue("not_listing_status", Arrays.asList("pending", "waiting"));
            params.addValue("catalog", shop_catalog.getCatalog());
            params.addValue("shop", shop_catalog.getShop());
            // The same ean change on an in-flight active listing is recorded as next_action close,
            // since its action cannot be changed while it is pending or waiting.
            String sql = " update " + listingTable + " l "
                    + " inner join " + pIdxTbl + " p on l.product=p.id "
                    + " set "
                    + "   l.modified=now(5), "
                    + "   l.next_action='close', "
                    + "   l.priority=0 "
                    + " where l.active=1 "
                    + "   and l.status in(:not_listing_status) "
                    + "   and p.ean_changed=1 "
                    + "   and l.shop = :shop "
                    + "   and l.catalog = :catalog ";
            sql = ctx.getListingIdsWhereCondition().addAsAnd(sql, params);
            int n = dbDao.retryUpdateQuery(sql, params, RetryDto.retryDefault);
            coreTimer.addMessage("Set listing.next_action=close for active listing with ean changed or removed, shop={} catalog={}. Affected: {}",
                    shop_catalog.getShop(),
                    shop_catalog.getCatalog(),
                    n
            );
            coreTimer.addMessage("-- QUERY: {} [{}]", sql, params.getValues());
        } finally {
            coreTimer.stop();
        }

 /*
        #INSERT-EAN-CHANGED - DELETE
            annulla le insert sui listing non attivi associati a product con ean variato/rimosso
         */
        try {
            coreTimer.start("cambio EAN: ANNULLA le insert sui listing (non caricati) associati a product con ean variato/rimosso");
            MapSqlParameterSource params = new MapSqlParameterSource();
            params.addValue("listing_status", Arrays.asList("none", "done"));
            params.addValue("catalog", shop_catalog.getCatalog());
            params.addValue("shop", shop_catalog.getShop());
            // Inactive listings waiting for insert are cancelled instead, so no offer is created
            // with the old ean.
            String sql = " update " + listingTable + " l "
                    + " inner join " + pIdxTbl + " p on l.product=p.id "
                    + " set "
                    + "   l.modified=now(5), "
                    + "   l.action='none', "
                    + "   l.priority=0 "
                    + " where l.active=0 "
                    + "   and l.action='insert' "
                    + "   and l.status in(:listing_status) "
                    + "   and p.ean_changed=1 "
                    + "   and l.shop = :shop "
                    + "   and l.catalog = :catalog ";
            sql = ctx.getListingIdsWhereCondition().addAsAnd(sql, params);
            int n = dbDao.retryUpdateQuery(sql, params, RetryDto.retryDefault);
            coreTimer.addMessage("Set listing.action=none for new listing with ean changed or removed, shop={} catalog={}. Affected: {}",
                    shop_catalog.getShop(),
                    shop_catalog.getCatalog(),
                    n
            );
            coreTimer.addMessage("-- QUERY: {} [{}]", sql, params.getValues());
        } finally {
            coreTimer.stop();
        }
    }

    /**
     * Adds a listing row with action insert and description for each product in the temporary
     * table with availability 1 that has no listing on this shop yet; with the predicate enabled,
     * only products with to_include 1 qualify. The existence check looks at the shop across all
     * catalogs. The context's listing filter is not applied here, but with listing ids the
     * temporary table already holds only their products.
     */
    private void insertNewListings(Shop_catalog shop_catalog) {
        /*
        Inserting missing offers.
        In this case we are only doing this for products that are not sold-out, including those with only availability > 0 and quantity = 0
         */
        try {
            coreTimer.start("insert into listing for all product not sold out for shop_catalog {} shop {} catalog {}",
                    shop_catalog.getId(),
                    shop_catalog.getShop(),
                    shop_catalog.getCatalog()
            );
            MapSqlParameterSource params = new MapSqlParameterSource();
            params.addValue("shop_id", shop_catalog.getShop());
            String sql = " insert into " + listingTable
                    + "(product, shop, catalog, status, action, next_action, created, modified, priority, update_description) "
                    + " select p.id, :shop_id, p.catalog, 'none', 'insert', 'none', now(5), now(5), 0, 1 "
                    + " from " + pIdxTbl + " p "
                    + " where p.availability>0 "
                    + "   and p.id not in(select product from (select product from " + listingTable + " where shop=:shop_id) l)";

            // The predicate receives the company and this shop_catalog, so a replacement can
            // decide per shop_catalog.
            if (isSkipListingNotInsertedEnabled.test(company, Optional.of(shop_catalog))) {
                sql += "   and (p.to_include = 1) ";
            }
            int n = dbDao.retryUpdateQuery(sql, params, RetryDto.retryDefault);
            coreTimer.addMessage("Add missing listing, shop={} catalog={}. Affected: {}",
                    shop_catalog.getShop(),
                    shop_catalog.getCatalog(),
                    n
            );
            coreTimer.addMessage("-- QUERY: {} [{}]", sql, params.getValues());
        } finally {
            coreTimer.stop();
        }
    }

    /**
     * Recomputes to_include and no_rule_matching in the temporary table for one shop_catalog. All
     * rows are first reset to (0,1), products matched by inclusive rules then become (1,0), and
     * products matched by exclusive rules become (0,0). Exclusion runs second, so a product
     * matched by both ends up excluded.
     */
    private void updateIdxProductTable_toInclude(Shop_catalog shop_catalog) {
        try {
            coreTimer.start("Calculation of product for shop_catalog={} shop={} catalog={}",
                    shop_catalog.getId(),
                    shop_catalog.getShop(),
                    shop_catalog.getCatalog()
            );

            List<Shop_rule> rules = cacheShopRulesFilter.getUnchecked(shop_catalog);
            // The rule service receives this SQL text as the set of candidate products rather than
            // a list of ids.
            String allIdsQuery = "select id from " + pIdxTbl;
            coreTimer.addMessage("Product to check for rules are {}",
                    dbDao.getNamedJdbcTemplate().queryForLong("select count(1) from " + pIdxTbl, new MapSqlParameterSource())
            );
            // The reset is required because the table is shared by every shop_catalog of the
            // catalog and still holds the previous shop_catalog's flags.
            int n = dbDao.retryUpdateQuery("update " + pIdxTbl + " set to_include = 0, no_rule_matching = 1", new MapSqlParameterSource(), RetryDto.retryDefault);
            coreTimer.addMessage("Resetted pIdxTbl to_include to 0 before rule calculation");

            try {
                coreTimer.start("product inclusion calculation");
                Set<Long> _ids = shopRuleOnListingService.calculateProductIdMatching(rules.stream().filter(r -> r.getInclusive() == 1).collect(Collectors.toList()), allIdsQuery);
                if (_ids.size() > 0) {
                    coreTimer.addMessage("Total Product included {} will be partitioned by {}", _ids.size(), LISTING_ACTION_PARTITION_SIZE);
                    //aggiorno i prodotti con inclusivo a 1
                    for (List<Long> idToUpdate : Lists.partition(List.copyOf(_ids), LISTING_ACTION_PARTITION_SIZE)) {
                        MapSqlParameterSource params = new MapSqlParameterSource();
                        params.addValue("ids", idToUpdate);
                        // Included products become (1,0); batches of 5,000 keep each IN list
                        // bounded.
                        n = dbDao.retryUpdateQuery("update " + pIdxTbl + " set to_include = 1, no_rule_matching = 0 where id in (:ids)", params, RetryDto.retryDefault);
                        coreTimer.addMessage("Product included {}. Affected {}", idToUpdate.size(), n);
                    }
                }
            } finally {
                coreTimer.stop();
            }

            try {
                coreTimer.start("product exclusion calculation");
                Set<Long> _allExIds = shopRuleOnListingService.calculateProductIdMatching(rules.stream().filter(r -> r.getInclusive() == 0).collect(Collectors.toList()), allIdsQuery);
                if (_allExIds.size() > 0) {
                    coreTimer.addMessage("Total Product to exclude {} will be partitioned by {}", _allExIds.size(), LISTING_ACTION_PARTITION_SIZE);
                    for (List<Long> idToUpdate : Lists.partition(List.copyOf(_allExIds), LISTING_ACTION_PARTITION_SIZE)) {
                        MapSqlParameterSource params = new MapSqlParameterSource();
                        params.addValue("ids", idToUpdate);
                        // Excluded products become (0,0), which setSkipForExistingListings reads
                        // as matched by an exclusive rule.
                        n = dbDao.retryUpdateQuery("update " + pIdxTbl + " set to_include = 0, no_rule_matching = 0 where id in (:ids)", params, RetryDto.retryDefault);
                        coreTimer.addMessage("Product excluded {}. Affected {}", idToUpdate.size(), n);
                    }
                }
            } finally {
                coreTimer.stop();
            }
        } finally {
            coreTimer.stop();
        }
    }

    /**
     * Sets or clears skip on the given listings of one shop_catalog in two statements: the first
     * rewrites skip_reason, messages and action, and the second writes skip. Order matters,
     * because the second statement reads the action the first one just set. Only rows in status
     * none or done that belong to the shop_catalog's shop and catalog change.
     */
    private static void applyShopListingSkip(CompanyBaseDao dbDao, Integer skip, Set<Long> listingIds, Shop_catalog shop_catalog, String skipReason, CoreTimer coreTimer) {
        try {
            coreTimer.start("applyShopListingSkip");
            // Returns before building any query, because an empty IN list is not valid SQL.
            if (listingIds.isEmpty()) {
                coreTimer.addMessage("No listing to set with skip {}", skip);
                return;
            }
            List<String> allowedStatus = Arrays.asList("none", "done");

            MapSqlParameterSource params = new MapSqlParameterSource();
            params.addValue("listing_status", allowedStatus);
            params.addValue("skip", skip);
            params.addValue("skipReason", skipReason);
            params.addValue("shop", shop_catalog.getShop());
            params.addValue("catalog", shop_catalog.getCatalog());

            // With skip 1, messages are cleared, an active listing turns to close (with
            // force_update_on_close, only when its quantity is above 0) and an inactive one to
            // none. With skip 0, skip_reason is emptied. An active listing being closed or deleted
            // returns to update when its product has stock and no pending ean_new. An inactive
            // listing whose product has stock or availability becomes insert.
            String query = "update listing l "
                    + " inner join product prd on l.product=prd.id "
                    + " set "
                    + "   l.skip_reason=(case when 1=:skip then :skipReason else '' end), "
                    + "   l.message_code=(case when 1=:skip then '' else message_code end), "
                    + "   l.message_content=(case when 1=:skip then '' else message_content end), "
                    + "   l.message_class=(case when 1=:skip then 'none' else message_class end), "
                    + "   l.action=(case ";
            if (new ShopCatalogSetting(shop_catalog).getForce_update_on_close()) {
                query += "    when 1=:skip and l.active=1 and l.quantity > 0 then 'close' ";
            } else {
                query += "    when 1=:skip and l.active=1 then 'close' ";
            }
            query += "    when 0=:skip and l.active=1 and prd.quantity > 0 and ifnull(prd.ean_new,'')='' and l.action in('close', 'delete') then 'update' "
                    + "    when 0=:skip and l.active=0 and (prd.quantity>0 or prd.availability>0) then 'insert' "
                    + "    when 1=:skip and l.active=0 then 'none' "
                    + "   else l.action end "
                    + " ) "
                    + " where l.status in(:listing_status) "
                    + "   and l.id in(:listing_id)"
                    + "  and l.shop = :shop"
                    + "  and l.catalog = :catalog";
            coreTimer.addMessage("-- QUERY: {} [{}]. ListingIds size is: {}", query, params.getValues(), listingIds.size());

            // Fewer than 5,000 ids go in a single statement; otherwise they are sent in batches,
            // so 7,500 ids give statements of 5,000 and 2,500.
            if (listingIds.size() < LISTING_ACTION_PARTITION_SIZE) {
                params.addValue("listing_id", listingIds);
                int n = dbDao.retryUpdateQuery(query, params, RetryDto.of(10, 10));
                coreTimer.addMessage("Affected = {}", n);
            } else {
                final List<List<Long>> partitions = Lists.partition(new ArrayList<>(listingIds), LISTING_ACTION_PARTITION_SIZE);
                coreTimer.addMessage("Listings will be partitioned into {} bucket of {} ids", partitions.size(), LISTING_ACTION_PARTITION_SIZE);
                int i = 0;
                for (List<Long> partition : partitions) {
                    params.addValue("listing_id", partition);
                    int n = dbDao.retryUpdateQuery(query, params, RetryDto.of(10, 10));
                    coreTimer.addMessage("For bucket {} Affected = {} ", i++, n);
                }
            }

            // secondo update: imposta skip, mantenendo a 0 i listing attivi in chiusura
            MapSqlParameterSource params1 = new MapSqlParameterSource();
            params1.addValue("listing_status", allowedStatus);
            params1.addValue("skip", skip);
            params1.addValue("shop", shop_catalog.getShop());
            params1.addValue("catalog", shop_catalog.getCatalog());

            // An active listing whose action is now close or delete keeps skip 0 so the close is
            // still processed; every other row takes the given skip value.
            String query1 = " update listing l "
                    + " set "
                    + "   l.skip=(case when l.active=1 and l.action in('close', 'delete') then 0 else :skip end) "
                    + " where l.status in(:listing_status) "
                    + "   and l.id in(:listing_id)"
                    + "  and l.shop = :shop"
                    + "  and l.catalog = :catalog";
            coreTimer.addMessage("-- QUERY: {} [{}]. ListingIds size is: {}", query1, params1.getValues(), listingIds.size());

            // Here the single-statement threshold is 100 ids while batches stay at 5,000, so 250
            // ids go as one batch of 250.
            if (listingIds.size() < 100) {
                params1.addValue("listing_id", listingIds);
                Integer n = dbDao.retryUpdateQuery(query1, params1, RetryDto.of(10, 10));
                coreTimer.addMessage("Affected = {}", n);
            } else {
                final List<List<Long>> partitions = Lists.partition(new ArrayList<>(listingIds), LISTING_ACTION_PARTITION_SIZE);
                coreTimer.addMessage("Listings will be partitioned into {} bucket of {} ids", partitions.size(), LISTING_ACTION_PARTITION_SIZE);
                int i = 0;
                for (List<Long> partition : partitions) {
                    params1.addValue("listing_id", partition);
                    Integer n = dbDao.retryUpdateQuery(query1, params1, RetryDto.of(10, 10));
                    coreTimer.addMessage("For bucket {} Affected = {} ", i++, n);
                }
            }
        } finally {
            coreTimer.stop();
        }
    }

    /**
     * For each shop_catalog in the context, marks active, published listings (non-empty
     * listing_id, action none or update) for an update and returns the total number of rows
     * updated. Listings tied to a run request only get next_action update. The others, when in
     * status done or none, get action update, status none and cleared messages. When the context
     * has listing ids, they are bound in batches of 5,000.
     */
    public Long forceListingToUpdate(UpdateListingActionCtx ctx) {
        long res = 0;
        for (Long shop_catalog_id : ctx.getShopCatalogIds()) {
            try {
                coreTimer.start("forceAllListingToUpdate for shop_catalog {}",
                        shop_catalog_id
                );
                MapSqlParameterSource params = new MapSqlParameterSource();
                params.addValue("status", Arrays.asList("done", "none"));
                params.addValue("action", "update");
                params.addValue("message_class", "none");

                String idListCond = "";
                if (ctx.getListingIds().size() > 0) {
                    idListCond = " and id in(:ids)";
                }

                String shopCatalogCond = "";
                Shop_catalog sc = cacheShopCatalog.getUnchecked(shop_catalog_id);
                if (sc == null) {
                    throw new RuntimeException("Unable to find shop_catalog, id=" + shop_catalog_id);
                }
                params.addValue("catalog", sc.getCatalog());
                params.addValue("shop", sc.getShop());
                shopCatalogCond = " and shop=:shop and catalog=:catalog";

                // The marketplace is found through the shop's channel in the master database and
                // decides the driver_data edit below.
                Shop shop = cacheShop.getUnchecked(sc.getShop());
                Marketplace marketplace = masterBaseDao.getQueryItem(" select m.* "
                        + " from marketplace m "
                        + " join channel c on c.marketplace = m.id "
                        + " where c.id = :id_channel ",
                        Marketplace.class,
                        new MapSqlParameterSource("id_channel", shop.getChannel())
                );

                String updateMpRelatedField;
                // For the first marketplace code, the last_full_update key under its section is
                // removed when present, and null, empty or invalid driver_data is left untouched.
                // For the second code, an image info key is removed, but only when the context's
                // cleanImages is set.
                if (marketplace.getCode().equals("Scaboo")) {
                    coreTimer.addMessage("shop_catalog belong to Scaboo marketplace, so we reset listing.driver_data.scaboo.last_full_update properties");
                    updateMpRelatedField = " , driver_data = CASE "
                            + "   WHEN driver_data is null THEN driver_data "
                            + "   WHEN driver_data = '' THEN driver_data "
                            + "   WHEN JSON_VALID(driver_data) AND JSON_EXISTS(listing.driver_data, '$.scaboo.last_full_update') THEN JSON_REMOVE(listing.driver_data, '$.scaboo.last_full_update') "
                            + "   ELSE driver_data "
                            + " END ";
                } else if (marketplace.getCode().equals("Ebay") && ctx.isCleanImages()) {
                    updateMpRelatedField = " , driver_data = JSON_REMOVE(listing.driver_data, '$.ebay_eps_info') ";
                } else {
                    updateMpRelatedField = "";
                }

                // coalesce treats a null run_request as 0, that is, a listing not tied to a run
                // request.
                String query = " update listing "
                        + " set "
                        + "   next_action = case when coalesce(run_request,0) <> 0 then :action else next_action end, "
                        + "   action = case when coalesce(run_request,0) = 0 and status in(:status) then :action else action end, "
                        + "   status = case when coalesce(run_request,0) = 0 and status in(:status) then 'none' else status end, "
                        + "   message_code= case when coalesce(run_request,0) = 0 and status in(:status) then '' else message_code end, "
                        + "   message_class= case when coalesce(run_request,0) = 0 and status in(:status) then :message_class else message_class end, "
                        + "   message_content=case when coalesce(run_request,0) = 0 and status in(:status) then '' else message_content end, "
                        + "   modified=now(5) "
                        + updateMpRelatedField
                        + " where listing_id <> '' "
                        + "   and action in('none','update') "
                        + "   and active = 1 "
                        + idListCond
                        + shopCatalogCond;

                if (ctx.getListingIds().isEmpty()) {
                    long rowsUpdated = dbDao.retryUpdateQuery(query, params, RetryDto.getDefault());
                    coreTimer.addMessage("updated {} active listing with action UPDATE", rowsUpdated);
                    res += rowsUpdated;
                } else {
                    coreTimer.start("Total listing id count: {}. Will be partitioned by 5000", ctx.getListingIds().size());
                    for (List<Long> allIds : Lists.partition(new ArrayList<>(ctx.getListingIds()), LISTING_ACTION_PARTITION_SIZE)) {
                        params.addValue("ids", allIds);
                        long rowsUpdated = dbDao.retryUpdateQuery(query, params, RetryDto.getDefault());
                        coreTimer.addMessage("updated {}(from {}) active listing with action UPDATE", rowsUpdated, allIds.size());
                        res += rowsUpdated;
                    }
                }
            } finally {
                coreTimer.stop();
            }
        }
        return res;
    }

    /**
     * Builds a context for exactly one shop and one catalog; its shop_catalog ids are the rows
     * that link that pair.
     */
    public UpdateListingActionCtx buildCtxByShopCatalog(Shop_catalog shop_catalog) {
        return buildCtxByCatalogIdsAndShopIds(List.of(shop_catalog.getCatalog()), List.of(shop_catalog.getShop()));
    }

    /**
     * Non-static inner class: its constructor queries shop_catalog through the outer instance's
     * dbDao, so it can only be created from an UpdateListingAction. Null arguments become empty
     * collections, and all three lists are wrapped as read-only views.
     */
    public class UpdateListingActionCtx {

        private final Collection<Long> catalogIds;
        private final Collection<Long> shopIds;
        /**
         * Resolved once in the constructor; empty without a query when either the catalog ids or
         * the shop ids are empty.
         */
        private final Collection<Long> catalogShopIds;
        private final Collection<Long> listingIds;
        /**
         * Every builder here passes null; when set, only products modified since then enter the
         * temporary table.
         */
        private final Date modifiedFrom;
        /**
         * The only mutable field; forceListingToUpdate reads it to decide one marketplace's
         * driver_data edit.
         */
        private boolean cleanImages;

        public UpdateListingActionCtx(Collection<Long> catalogIds, Collection<Long> shopIds, Collection<Long> listingIds, Date modifiedFrom) {
            this(catalogIds, shopIds, listingIds, modifiedFrom, false);
        }

        public UpdateListingActionCtx(Collection<Long> catalogIds, Collection<Long> shopIds, Collection<Long> listingIds, Date modifiedFrom, boolean cleanImages) {
            this.modifiedFrom = modifiedFrom;
            this.catalogIds = Collections.unmodifiableCollection(catalogIds != null ? catalogIds : new ArrayList<>());
            this.shopIds = Collections.unmodifiableCollection(shopIds != null ? shopIds : new ArrayList<>());
            this.listingIds = Collections.unmodifiableCollection(listingIds != null ? listingIds : new ArrayList<>());
            this.cleanImages = cleanImages;

            if (this.catalogIds.isEmpty()) {
                catalogShopIds = Collections.emptyList();
            } else if (this.shopIds.isEmpty()) {
                catalogShopIds = Collections.emptyList();
            } else {
                String sql = " select distinct sc.id "
                        + " from shop_catalog sc"
                        + " where catalog in(:catalog_ids) "
                        + "  and shop in (:shop_ids) ";
                MapSqlParameterSource params = new MapSqlParameterSource();
                params.addValue("catalog_ids", catalogIds);
                params.addValue("shop_ids", shopIds);
                catalogShopIds = dbDao.getNamedJdbcTemplate().queryForLongList(sql, params);
            }
        }

        public Collection<Long> getShopIds() {
            return shopIds;
        }

        public Collection<Long> getShopCatalogIds() {
            return catalogShopIds;
        }

        public Date getModifiedFrom() {
            return modifiedFrom;
        }

        /**
         * The returned condition is written on l.id, so it suits only queries that alias listing
         * as l.
         */
        public WhereCondition getListingIdsWhereCondition() {
            if (listingIds.isEmpty()) {
                return WhereCondition.empty();
            }
            return WhereCondition.of("l.id in(:listing_ids)", "listing_ids", listingIds);
        }

        public Collection<Long> getCatalogIds() {
            return catalogIds;
        }

        public Collection<Long> getListingIds() {
            return listingIds;
        }

        public boolean isCleanImages() {
            return cleanImages;
        }

        public void setCleanImages(boolean cleanImages) {
            this.cleanImages = cleanImages;
        }
    }
}
