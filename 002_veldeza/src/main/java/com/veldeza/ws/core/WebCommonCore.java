/*
 * Serves the web layer as a facade over shared static helpers, mostly CommonCore, PaymentUtils and
 * CommonUtils. Each call is handed the right master or company DAO and, where needed, the
 * session's company and account plus a creation context built from the current request. Beyond
 * delegation it holds its own logic for three areas. It recomputes listing actions and filter
 * skips after product changes, then queues upload requests for the affected listings. It builds
 * readable price-simulation traces for a listing, and it runs a payment count that decides whether
 * a company service may be changed. Run requests created here are tied to listings by direct SQL
 * updates, and a request that ends up tied to no listing is deleted again.
 */
package com.veldeza.ws.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Preconditions;
import com.veldeza.boot.ResponseFilter;
import com.veldeza.common.CommonCore;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.ShopCatalogChanges;
import com.veldeza.common.core.BaseRunRequestBuilder;
import com.veldeza.common.core.GpsrContainerRuleEngine;
import com.veldeza.common.core.ListingActionUpdateBuilder;
import com.veldeza.common.core.ListingUploadQueueBuilder;
import com.veldeza.common.core.ListingUploadSendBuilder;
import com.veldeza.common.core.QueueRequestDto;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.dao.TransactionsUtils;
import com.veldeza.common.enums.PartnerTargetEnum;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.gpsr.GpsrContainer;
import com.veldeza.common.listing.ListingEntity;
import com.veldeza.common.listing.ListingService;
import com.veldeza.common.listing.TracePrice;
import com.veldeza.common.listing.TracePriceImpl;
import com.veldeza.common.listing.UpdateListingAction;
import com.veldeza.common.model.SmtpConfig;
import com.veldeza.common.model.db.company.Catalog;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Run_request;
import com.veldeza.common.model.db.company.Shop;
import com.veldeza.common.model.db.company.Shop_catalog;
import com.veldeza.common.model.db.company.Shop_rule;
import com.veldeza.common.model.db.core.Company_qm_sync;
import com.veldeza.common.model.db.master.Account;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Channel_category;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Company_sr_service;
import com.veldeza.common.model.db.master.Payment;
import com.veldeza.common.model.db.master.Payment_transaction;
import com.veldeza.common.model.db.master.Server;
import com.veldeza.common.model.db.master.Sr_service;
import com.veldeza.common.model.json.MarkupB2bSetting;
import com.veldeza.common.model.json.MarkupSetting;
import com.veldeza.common.model.json.ProductVariation;
import com.veldeza.common.model.json.ShippingSetting;
import com.veldeza.common.model.json.ShopCatalogSetting;
import com.veldeza.common.model.json.ShopRule;
import com.veldeza.common.pricing.ListingException;
import com.veldeza.common.pricing.ListingPriceCalculatorService;
import com.veldeza.common.product.ProductEntity;
import com.veldeza.common.timer.CoreTimer;
import com.veldeza.common.timer.CoreTimerImpl;
import com.veldeza.common.timer.MessagesContainer;
import com.veldeza.company.data.repository.CompanyDataRepositorySupplier;
import com.veldeza.company.ws.view.ListingView;
import com.veldeza.dao.master.TranslationDao;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.dto.mapper.Company_sr_serviceMapper;
import com.veldeza.master.ws.view.Company_sr_serviceView;
import com.veldeza.payments.PaymentUtils;
import com.veldeza.payments.pricing.PricingContextBuilder;
import com.veldeza.webcommon.WebCommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * The class-level transaction is read-only on the master transaction manager and joins or opens a
 * transaction for every public method without its own annotation. Because noRollbackFor lists
 * Exception, an exception thrown from these methods does not by itself mark the transaction for
 * rollback. Methods that write to the master database override readOnly, and most of them also
 * verify at runtime that the joined transaction is writable.
 */
@Component
@Transactional(value = "sr_master_txManager", readOnly = true, noRollbackFor = {Exception.class})
public class WebCommonCore {

    private static final Logger logger = LoggerFactory.getLogger(WebCommonCore.class);

    @Autowired
    private TranslationDao translationDao;

    @Autowired
    private SessionManager sessionManager;

    // Read-only master DAO, used for lookups such as marketplace codes, channels, payments and
    // servers.
    @Autowired
    @Qualifier("sr_master_baseDao_ro")
    private MasterBaseDao masterBaseDao_ro;

    // Read-write master DAO, used by the payment, tracking and pricing paths that must write or
    // need a writable connection.
    @Autowired
    @Qualifier("sr_master_baseDao")
    private MasterRWBaseDao srMasterBaseDao_rw;

    // Company-schema DAO, used for listings, products, shops, catalogs and run requests. Several
    // helpers receive its toBaseDAO() form instead of the DAO itself.
    @Autowired
    @Qualifier("sr_company_baseDao")
    protected CompanyBaseDao companyBaseDAO;

    @Autowired
    protected WebCommonUtils webCommonUtils;

    @Autowired
    private CompanyDataRepositorySupplier companyDataRepositorySupplier;

    // Overrides the class default to a writable master transaction. It reads one row from the
    // sr_core_sync schema by id, through the read-write DAO.
    @Transactional(value = "sr_master_txManager", readOnly = false, noRollbackFor = {Exception.class})
    public Company_qm_sync getCompany_qm_sync(Long id) {
        return srMasterBaseDao_rw.getQueryItem("select * from sr_core_sync.company_qm_sync where id = :id", Company_qm_sync.class, new MapSqlParameterSource("id", id));
    }


    // This and the next few methods pass the company DAO and their arguments straight to
    // CommonCore, adding no logic of their own.
    public void createCatalogEmptyRequest(Company company, Long catalogId, Long accountId) {
        CommonCore.createCatalogEmptyRequest(this.companyBaseDAO, company, catalogId, accountId);
    }

    public void createCatalogDeleteRequest(Company company, int priority, Long catalogId, Long accountId) {
        CommonCore.createCatalogDeleteRequest(this.companyBaseDAO, company, priority, catalogId, accountId);
    }

    public void rebuildCompanySchedule(Company company, String context) {
        CommonCore.rebuildCompanySchedule(this.companyBaseDAO, company, context);
    }

    // The coreTimer argument is not passed on; buildUpdateListingAction creates its own timer. The
    // company comes from the session, so the context is built for the session company, whatever
    // catalogs and shops are named. Both the queue flag and filterOnly are forwarded to the update
    // run.
    public void updateListingActions(List<Long> catalogIds, List<Long> shopIds, CoreTimer coreTimer, Boolean queueListings, Boolean filterOnly) {
        QueueRequestDto queueRequestDto = new QueueRequestDto(queueListings);
        Company company = this.sessionManager.getCompany();
        UpdateListingAction updateListingAction = buildUpdateListingAction(company);
        UpdateListingAction.UpdateListingActionCtx ctx = updateListingAction.buildCtxByCatalogIdsAndShopIds(catalogIds, shopIds);
        updateListingAction.updateListingActions(ctx, queueRequestDto, filterOnly);
    }

    // Wires an UpdateListingAction to the company DAO and read-only master DAO, the session
    // account and a fresh creation context. It has no parent run request. The session must carry
    // an account, because its id is read without a null check.
    public UpdateListingAction buildUpdateListingAction(Company company) {
        MessagesContainer messageContainer = new MessagesContainer() {

            // Messages are logged under the UpdateListingAction logger name, so they appear with
            // that class's log settings rather than this one's.
            Logger _logger = LoggerFactory.getLogger(UpdateListingAction.class);

            @Override
            public void add(String message) {

                this._logger.info(message);

            }

            // Intentionally empty: messages were already written to the log in add, so there is
            // nothing buffered to drain.
            @Override
            public void drainToWriter() {

            }
        };
        CoreTimer coreTimer = new CoreTimerImpl(messageContainer);
        Long accountId = this.sessionManager.getAccount().getId();
        Long parentRunRequestId = null;
        // The same context-building step is used by every request-creating method here, so run
        // requests carry the caller's request identity.
        ObjectNode creationContext = buildCreationContext();

        UpdateListingAction updateListingAction = new UpdateListingAction(this.companyBaseDAO, this.masterBaseDao_ro, company, accountId, parentRunRequestId, creationContext, coreTimer);
        return updateListingAction;
    }

    // Builds the JSON context stored on run requests to show who or what created them. The user
    // e-mail is added only when a session account exists, so background calls without an account
    // still get a context.
    private ObjectNode buildCreationContext() {
        ResponseFilter.SroRequestIdentifier sroRequestIdentifier = new ResponseFilter.SroRequestIdentifier(this.sessionManager, this.sessionManager.getRequest());
        // Jackson turns the identifier's serializable properties into a tree. The cast assumes it
        // serializes as a JSON object, which holds for a bean.
        ObjectNode creationContext = (ObjectNode) new ObjectMapper().valueToTree(sroRequestIdentifier);
        if (this.sessionManager.getAccount() != null) {
            creationContext.put("user_email", this.sessionManager.getAccount().getEmail());
        }
        return creationContext;
    }

    // Convenience overload with tracing off and normal priority.
    public Optional<Run_request> createListingQueueRequest(Collection<Long> idList, String objectType) {
        return createListingQueueRequest(idList, objectType, false, false);
    }

    // Builds a listing upload queue request scoped by shop catalogs, shops or single listings. The
    // choice depends on objectType, and the session supplies the account and company.
    // CommonCore.createRequest may return an empty Optional, which is passed back unchanged.
    public Optional<Run_request> createListingQueueRequest(Collection<Long> idList, String objectType, boolean trace, boolean increasePriority) {
        Long accountId = this.sessionManager.getAccountId();
        Company company = this.sessionManager.getCompany();
        ListingUploadQueueBuilder runRequestBuilder;
        if (objectType.equals("shop_catalog")) {
            runRequestBuilder = ListingUploadQueueBuilder.createForShopCatalogIds(company, idList).idAccount(accountId);
        } else if (objectType.equals("shop")) {
            runRequestBuilder = ListingUploadQueueBuilder.createForShops(company, idList).idAccount(accountId);
        } else if (objectType.equals("listing")) {
            runRequestBuilder = ListingUploadQueueBuilder.createForListing(company, idList).idAccount(accountId);
        } else {
            // Any other objectType, including a different spelling or case, is rejected with an
            // IllegalArgumentException. A null objectType fails earlier with a
            // NullPointerException from equals.
            throw new IllegalArgumentException();
        }
        runRequestBuilder.trace(trace);
        // A traced request is always raised to the fixed priority 99999999, as is an explicitly
        // prioritised one. Otherwise the builder's own default priority stays.
        if (trace || increasePriority) {
            runRequestBuilder.priority(99999999);
        }
        runRequestBuilder.setCreationContext(buildCreationContext());
        return CommonCore.createRequest(this.companyBaseDAO, company, runRequestBuilder);
    }

    public void updateShopCategoryMap(Company company, Long catalogId, List<Long> shopIds) {
        CommonCore.updateShopCategoryMap(this.companyBaseDAO.toBaseDAO(), company, catalogId, shopIds);
    }


    public void updateCatalogCategories(Company company, Long idCatalog) {
        CommonCore.updateCatalogCategories(this.companyBaseDAO.toBaseDAO(), company, idCatalog);
    }

    // Returns the helper's Long result unchanged, as computed by CommonCore.
    public Long resetErrorForListings(Company company, Set<Long> listingIds) {
        return CommonCore.resetErrorForListings(this.companyBaseDAO.toBaseDAO(), company, listingIds);
    }

    public String getShopFeedUrl(Company company, Shop shop) {
        return CommonCore.getShopFeedUrl(this.masterBaseDao_ro, company, shop);
    }

    // Generic entry point for any prepared builder. Unlike the specialised creators, it respects a
    // creation context the caller already set.
    public Optional<Run_request> createRunRequest(BaseRunRequestBuilder<?> rqBuilder) {
        // When no session company is available, the company stored on the builder is used instead,
        // so this also works outside a logged-in request.
        Company company = this.sessionManager.getCompany() == null ? rqBuilder.getCompany() : this.sessionManager.getCompany();

        if (!rqBuilder.hasCreationContext()) {
            rqBuilder.setCreationContext(buildCreationContext());
        }
        return CommonCore.createRequest(this.companyBaseDAO, company, rqBuilder);
    }

    // Requests a recompute of listing actions for the given shop catalogs, with queueListings
    // forced to true. The changes object describes what changed on the shop catalogs, and the
    // account is passed explicitly rather than read from the session.
    public Optional<Run_request> createUpdateListingActionsRequest(Company company, List<Long> shopCatalogIds, ShopCatalogChanges shopCatalogChanges, Long idAccount) {

        ListingActionUpdateBuilder runRequestBuilder = ListingActionUpdateBuilder
                .createForShopCatalogIds(company, shopCatalogIds)
                .queueListings(true)
                .shopCatalogChanges(shopCatalogChanges)
                .idAccount(idAccount);
        runRequestBuilder.setCreationContext(buildCreationContext());
        return CommonCore.createRequest(this.companyBaseDAO, company, runRequestBuilder);
    }

    public void saveProduct(Company company, Product product) {
        CommonCore.saveProduct(this.companyBaseDAO.toBaseDAO(), company, product);
    }

    // Returns the distinct shops linked to the product's catalog through shop_catalog, not shops
    // that already hold a listing for this product. The list is empty when the catalog is linked
    // to no shop.
    public List<Long> getProductShopIds(Product p) throws BaseException {
        List<Long> shops = new ArrayList<>();
        try {
            MapSqlParameterSource args = new MapSqlParameterSource();
            args.addValue("catalog", p.getCatalog());

            String query = "SELECT DISTINCT shop";
            query += " FROM shop_catalog";
            query += " WHERE catalog = :catalog";
            shops = this.companyBaseDAO.getNamedJdbcTemplate().queryForLongList(query, args);
        } catch (DataAccessException e) {
            throw new BaseException("PRODUCT_GET_SHOP_LIST_ERROR", "sr_company_ws.error.products", e.getLocalizedMessage(), e);
        }
        return shops;
    }

    // With forceUpdate, every shop of the product's catalog is recomputed. Without it, only the
    // listings the caller names are recomputed, and a null or empty list does nothing. The company
    // argument is not used; the session company drives later steps.
    public void updateProductListings(Company company, Product p, boolean forceUpdate, List<Long> idListingModified) {

        List<Long> listingIds = new ArrayList<>();
        if (forceUpdate) {
            List<Long> shopIds = getProductShopIds(p);
            listingIds = updateProductListingAction(p.getId(), shopIds);
        } else if (CollectionUtils.isNotEmpty(idListingModified)) {
            listingIds = updateProductListingActionByListingId(p.getId(), idListingModified);
        }
        // Each listing id returned by the recompute is handled on its own, so n listings produce n
        // separate upload requests.
        if (listingIds.size() > 0) {
            for (Long idListing : listingIds) {
                // Reloads only id, shop, driver_data and modified, which are the fields the
                // marketplace check and update below need.
                Listing l = this.companyBaseDAO.getItem(idListing, Listing.class, List.of("id", "shop", "driver_data", "modified"));

                // Shop, then channel, then marketplace code: this takes one company query and one
                // master query per listing.
                Long idChannel = this.companyBaseDAO.getQueryLongItem("select channel from shop where id = :shop", new MapSqlParameterSource("shop", l.getShop()));
                String marketplaceCode = this.masterBaseDao_ro.getQueryStringItem("select m.code from marketplace m join channel c on c.marketplace = m.id where c.id = :channel", new MapSqlParameterSource("channel", idChannel));

                // For one marketplace code only, a last_full_update marker under the marketplace's
                // driver_data object is removed when present. withObjectProperty creates the
                // nested object if it is missing, so the has check is safe on listings without it.
                if ("Scaboo".equals(marketplaceCode) && l.getDriver_data().withObjectProperty("scaboo").has("last_full_update")) {
                    // A fresh Listing holding only id and a copy of driver_data is written with
                    // driver_data as the only column. This keeps the update from overwriting other
                    // listing fields with the partially loaded values.
                    Listing lToUpdate = new Listing();
                    lToUpdate.setId(l.getId());
                    lToUpdate.setDriver_data(l.getDriver_data().toString());
                    lToUpdate.getDriver_data().withObjectProperty("scaboo").remove("last_full_update");
                    this.companyBaseDAO.updateItem(lToUpdate, List.of("driver_data"));
                }

                // Upload requests are only created for listings returned by the recompute, that
                // is, listings in active shops and catalogs, not skipped and not pending or
                // waiting.
                createListingUploadRequest(List.of(l.getId()), "listing");
            }
        }
    }

    // Batch form: every product is recomputed against all shops of its catalog. The collected
    // listing ids go into a set, so a listing reached through two products is handled once.
    public void updateProductListings(Company company, List<Product> products) {
        Set<Long> listingIds = new HashSet<>();
        products.forEach(p -> {
            List<Long> shopIds = getProductShopIds(p);
            listingIds.addAll(updateProductListingAction(p.getId(), shopIds));
        });

        // Listings are grouped by shop so that each shop gets a single upload request carrying its
        // listings. For example, listings 10 and 11 in shop 1 and 12 in shop 2 give two requests,
        // [10,11] with shop 1 and [12] with shop 2.
        if (listingIds.size() > 0) {
            Map<Long, Set<Listing>> shopListingMap = new HashMap<>();
            for (Long idListing : listingIds) {
                Listing l = this.companyBaseDAO.getItem(idListing, Listing.class, List.of("id", "shop", "driver_data", "modified"));

                Long idChannel = this.companyBaseDAO.getQueryLongItem("select channel from shop where id = :shop", new MapSqlParameterSource("shop", l.getShop()));
                String marketplaceCode = this.masterBaseDao_ro.getQueryStringItem("select m.code from marketplace m join channel c on c.marketplace = m.id where c.id = :channel", new MapSqlParameterSource("channel", idChannel));

                if ("Scaboo".equals(marketplaceCode) && l.getDriver_data().withObjectProperty("scaboo").has("last_full_update")) {
                    Listing lToUpdate = new Listing();
                    lToUpdate.setId(l.getId());
                    lToUpdate.setDriver_data(l.getDriver_data().toString());
                    lToUpdate.getDriver_data().withObjectProperty("scaboo").remove("last_full_update");
                    this.companyBaseDAO.updateItem(lToUpdate, List.of("driver_data"));
                }
                // Grouping holds Listing objects in a HashSet, relying on Listing equality; the
                // ids are extracted again when the requests are built.
                shopListingMap.computeIfAbsent(l.getShop(), g -> new HashSet<>()).add(l);
            }

            shopListingMap.forEach((shopId, listing) -> {
                List<Long> idListings = listing.stream().map(Listing::getId).collect(Collectors.toList());
                createListingUploadRequest(idListings, "listing", shopId);
            });
        }
    }

    // Overload with no shop argument attached to the request.
    public Optional<Run_request> createListingUploadRequest(List<Long> idList, String objectType) {
        return createListingUploadRequest(idList, objectType, null);
    }

    // Creates a listing_upload send request and ties it to the given listings. It starts in status
    // none, and listings are then linked by SQL. The request moves to pending only if at least one
    // listing was linked, and is deleted otherwise. As a result, a request with no linked listing
    // is never left pending.
    public Optional<Run_request> createListingUploadRequest(List<Long> idList, String objectType, Long shopId) {
        logger.info("try to insert new run_request listing_upload send for listing {}", idList);

        Long accountId = this.sessionManager.getAccountId();
        // The same RuntimeException is thrown for an objectType other than listing and for a null
        // or empty id list.
        if (!objectType.equals("listing") || idList == null || idList.size() == 0) {
            throw new RuntimeException(CommonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, "Invalid objectType, allowed values=listing"));
        }

        Company company = this.sessionManager.getCompany();

        ListingUploadSendBuilder runRequestBuilder = new ListingUploadSendBuilder(company, "listing", idList);

        // The description embeds the ids but is capped. A joined string longer than 500 characters
        // is cut to its first 450 plus "...", so a 600-character list becomes 453 characters.
        String listingIdsAsString = idList.stream().map(Object::toString).collect(Collectors.joining(","));

        runRequestBuilder
                .description(CommonUtils.jsonLocalizedMessage(
                        "CommonCore",
                        "Send listing for type=listing due to api updating, list=_idList_",
                        "_idList_", listingIdsAsString.length() > 500 ? listingIdsAsString.substring(0, 450) + "..." : listingIdsAsString
                ))
                .idAccount(accountId);

        runRequestBuilder.setCreationContext(buildCreationContext());
        // The shop argument is only set by the per-shop batch path.
        if (shopId != null) {
            runRequestBuilder.addArgument("shop", shopId);
        }
        // Created as none first; it is switched to pending below only after at least one listing
        // has been linked.
        runRequestBuilder.status("none");
        Optional<Run_request> optRet = CommonCore.createRequest(this.companyBaseDAO, company, runRequestBuilder);

        // An empty or null result from createRequest means no request was inserted, and the log
        // line below reports it as already existing.
        if (optRet != null && optRet.isPresent()) {

            Run_request ret = optRet.get();
            logger.info("Run_request created with id {}", ret.getId());
            MapSqlParameterSource params = new MapSqlParameterSource();
            params.addValue("run_request", ret.getId());
            params.addValue("status", Arrays.asList("done", "none"));
            params.addValue("ids", idList);
            params.addValue("action", "none");
            // Only listings whose status is done or none and whose action is not none are linked.
            // For ids [1,2,3], where 2 is pending and 3 has action none, only listing 1 is linked
            // and the count is 1. The schema name comes from the company so the update hits that
            // company's database.
            int listingUpdated = this.companyBaseDAO.getNamedJdbcTemplate()
                    .update("update " + company.getDb_sr_company() + ".listing set run_request=:run_request" +
                            " where status in(:status) and action<>:action and id in(:ids)", params);
            logger.info("Update listings {} to be linked to rq {}. Updated {}", idList, ret.getId(), listingUpdated);

            // If nothing was linked, the request row is removed and an empty Optional is returned,
            // so callers see the same result as when no request was created.
            if (listingUpdated == 0) {
                logger.info("No listing updated so we delete the run_request {}", ret.getId());
                this.companyBaseDAO.deleteItem(ret.getId(), Run_request.class);
                return Optional.empty();
            }

            MapSqlParameterSource params1 = new MapSqlParameterSource();
            // The status is set on the returned object first so that the value written and the
            // value returned agree. Modified is stamped by the database's now(5).
            ret.setStatus("pending");
            params1.addValue("run_request", ret.getId());
            this.companyBaseDAO.getNamedJdbcTemplate()
                    .update(
                            " update " + company.getDb_sr_company() + ".run_request " +
                                    " set  status = '" + ret.getStatus() + "', modified = now(5) " +
                                    " where id = :run_request ",
                            params1
                    );
            logger.info("Update rq {} to be pending", ret.getId());

            return Optional.of(ret);
        } else {
            logger.info("Unable to create request cause one alreay exists");
        }

        return Optional.empty();
    }

    // Recomputes one product's listing in each given shop and returns the ids ready to upload. A
    // shop without a listing gets a new row, unless the skip-not-inserted setting applies. Each
    // shop costs several single-row queries, so a long shop list means many round trips.
    public List<Long> updateProductListingAction(Long idProduct, List<Long> shops) {
        CompanyBaseDao dbDao = this.companyBaseDAO;
        ArrayList<Long> ret = new ArrayList<>();
        Product p = dbDao.getItem(idProduct, Product.class);
        // A missing product, or one loaded with id 0, aborts the whole call with a localized
        // RuntimeException before any shop is touched.
        if (p == null || p.getId() == 0L) {
            throw new RuntimeException(CommonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, "Unable to find product, id=_id_", "_id_", idProduct.toString()));
        }

        Catalog catalog = dbDao.getQueryItem("select * from catalog where id=:catalog", Catalog.class, new MapSqlParameterSource("catalog", p.getCatalog()));
        for (Long shopId : shops) {
            Shop shop = dbDao.getQueryItem("select * from shop where id=:shop", Shop.class, new MapSqlParameterSource("shop", shopId));
            Shop_catalog shopCatalog = dbDao.getQueryItem("select * from shop_catalog where shop=:shop and catalog=:catalog", Shop_catalog.class, new MapSqlParameterSource(Map.of("shop", shopId, "catalog", p.getCatalog())));
            // The listing is looked up by product and shop. The product is assumed to have at most
            // one listing per shop.
            Listing l = dbDao.getQueryItem("select * from listing where product=:product and shop=:shop",
                    Listing.class, new MapSqlParameterSource(Map.of("shop", shopId, "product", p.getId())));
            if (l == null || l.getId() <= 0) {
                Company company = this.sessionManager.getCompany();
                // For catalogs other than data_entry, the skip-not-inserted predicate can suppress
                // creating the listing. That shop then gets no row and contributes no id.
                if (!catalog.getCatalog_type().equals("data_entry") && UpdateListingAction.isSkipListingNotInsertedEnabled.test(company, Optional.of(shopCatalog))) {
                    continue;
                }
                // A new listing starts with neutral defaults: priority 0, status none, next_action
                // none and empty message fields. Creation and modification times are set to now.
                l = new Listing();
                l.setProduct(p.getId());
                l.setCatalog(p.getCatalog());
                l.setShop(shopId);
                l.setPriority(0);
                l.setMessage_class("none");
                l.setMessage_code("");
                l.setMessage_content("");
                l.setNext_action("none");
                l.setStatus("none");
                l.setModified(new Date());
                l.setCreated(new Date());
                // Only an in-stock product (quantity or availability above zero) gets action
                // insert here. An out-of-stock one keeps the entity's default action.
                if (p.getQuantity() > 0 || p.getAvailability() > 0) {
                    l.setAction("insert");
                }
                dbDao.insertItem(l, Listing.class);
            }
            // The shared private pass sets action, skip and filter state and saves them. It only
            // acts on a listing with a positive id.
            updateProductListingAction(p, shopCatalog, l);
            // An id is returned only when shop, shop catalog and catalog are all active, the
            // listing is not skipped after the filter pass, and its status is neither pending nor
            // waiting.
            if (shop.getStatus().equals("active") && shopCatalog.getStatus().equals("active") && catalog.getStatus().equals("active") && l.getSkip() == 0 && !l.getStatus().equals("pending") && !l.getStatus().equals("waiting")) {
                ret.add(l.getId());
            }
        }
        return ret;
    }

    // Same as the shop-based variant, but it starts from existing listing ids and never creates
    // rows. It returns the ids ready for upload under the same activity and status conditions.
    public List<Long> updateProductListingActionByListingId(Long idProduct, List<Long> listingIds) {
        CompanyBaseDao dbDao = this.companyBaseDAO;
        ArrayList<Long> ret = new ArrayList<>();
        Product p = dbDao.getItem(idProduct, Product.class);
        if (p == null || p.getId() == 0L) {
            throw new RuntimeException(CommonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, "Unable to find product, id=_id_", "_id_", idProduct.toString()));
        }

        Catalog catalog = dbDao.getQueryItem("select * from catalog where id=:catalog", Catalog.class, new MapSqlParameterSource("catalog", p.getCatalog()));
        for (Long listingId : listingIds) {

            Listing l = dbDao.getItem(listingId, Listing.class);
            // Ids that no longer resolve to a listing are skipped silently.
            if (l == null) {
                continue;
            }
            // Guava checks throw IllegalArgumentException when a listing belongs to a different
            // product or catalog. This stops the whole loop, including listings that were already
            // recomputed.
            Preconditions.checkArgument(l.getProduct().equals(idProduct));
            Preconditions.checkArgument(l.getCatalog().equals(p.getCatalog()));

            Shop shop = dbDao.getQueryItem("select * from shop where id=:shop", Shop.class, new MapSqlParameterSource("shop", l.getShop()));
            Shop_catalog shopCatalog = dbDao.getQueryItem("select * from shop_catalog where shop=:shop and catalog=:catalog", Shop_catalog.class, new MapSqlParameterSource(Map.of("shop", l.getShop(), "catalog", p.getCatalog())));
            updateProductListingAction(p, shopCatalog, l);
            if (shop.getStatus().equals("active") && shopCatalog.getStatus().equals("active") && catalog.getStatus().equals("active") && l.getSkip() == 0 && !l.getStatus().equals("pending") && !l.getStatus().equals("waiting")) {
                ret.add(l.getId());
            }

        }
        return ret;
    }

    // Core state machine: it derives action and next_action from stock and publication state, then
    // re-evaluates filter rules into skip and skip_reason. A listing counts as published when
    // listing_id is not empty. A listing that is pending or waiting gets a deferred next_action
    // instead of a new action. The row is saved twice, once after the action step and once after
    // the filter step.
    private void updateProductListingAction(Product p, Shop_catalog shopCatalog, Listing l) {
        CompanyBaseDao dbDao = this.companyBaseDAO;
        if (l != null && l.getId() > 0) {
            // A listing that is both skipped and inactive has its action and messages cleared and
            // update_description reset. It is saved and left without any filter evaluation.
            if (l.getSkip() == 1 && l.getActive() == 0) {
                l.setAction("none");
                l.setNext_action("none");
                l.setMessage_class("none");
                l.setMessage_code("");
                l.setMessage_content("");
                l.setUpdate_description(0);
                dbDao.updateItem(l.getId(), l, Listing.class);
                return;
            }

            // In stock means quantity or availability above zero. Either alone is enough.
            if (p.getQuantity() > 0 || p.getAvailability() > 0) {
                if (!l.getListing_id().equals("")) {
                    // A published, idle listing that is not being closed or deleted becomes an
                    // update with cleared messages and update_description 1. While it is pending
                    // or waiting, the update is instead queued in next_action.
                    if (!l.getStatus().equals("pending") && !l.getStatus().equals("waiting") && !l.getAction().equals("close") && !l.getAction().equals("delete")) {
                        l.setAction("update");
                        l.setNext_action("none");
                        l.setMessage_class("none");
                        l.setMessage_code("");
                        l.setMessage_content("");
                        l.setUpdate_description(1);
                    } else if (!l.getAction().equals("close") && !l.getAction().equals("delete")) {
                        l.setNext_action("update");
                    }
                } else {
                    // An unpublished listing that is pending or waiting returns here before any
                    // save. Its action, skip flags and filters stay exactly as they were.
                    if ((l.getStatus().equals("pending") || l.getStatus().equals("waiting"))) {
                        return;
                    }
                    l.setAction("insert");
                    l.setNext_action("none");
                    l.setMessage_class("none");
                    l.setMessage_code("");
                    l.setMessage_content("");
                }
            } else {
                // Out of stock and published: an idle listing is closed at once, while a busy one
                // gets close as next_action unless it is already closing or deleting.
                if (!l.getListing_id().equals("")) {
                    if (!l.getStatus().equals("pending") && !l.getStatus().equals("waiting")) {
                        l.setAction("close");
                        l.setNext_action("none");
                        l.setMessage_class("none");
                        l.setMessage_code("");
                        l.setMessage_content("");
                    } else if (!l.getAction().equals("close") && !l.getAction().equals("delete")) {
                        l.setNext_action("close");
                    }
                } else {
                    if (!l.getStatus().equals("pending") && !l.getStatus().equals("waiting")) {
                        l.setAction("none");
                        l.setNext_action("none");
                    }
                }
            }

            if (l != null && l.getId() > 0) {
                // A finished listing (status done) is reset to none so it can be picked up again
                // with the new action.
                if (l.getStatus().equals("done")) {
                    l.setStatus("none");
                }

                // Skip is cleared here and decided again by the filter pass below, so a previous
                // skip never survives a recompute by itself.
                l.setModified(new Date());
                l.setSkip(0);
                l.setSkip_reason("");
                // an EAN that really changed closes the published listing
                if (!p.getEan().equals("") && !p.getEan_new().equals("") && !p.getEan().equals(p.getEan_new()) && !p.getEan().startsWith(p.getEan_new()) && !p.getEan_new().startsWith(p.getEan()) && !l.getListing_id().equals("")) {
                    l.setAction("close");
                }
                // First save, holding the action, status and EAN outcome before filters are
                // applied.
                dbDao.updateItem(l.getId(), l, Listing.class);
            }

            if (l != null) {
                Shop_rule matchRule = null;
                // Filter rules come ordered with inclusive rules first, then by priority. Every
                // matching rule overwrites the previous match, so the last match in this order
                // wins. An exclusive match therefore beats any inclusive match, and within each
                // group the highest priority value wins.
                List<Shop_rule> rules = dbDao.getQueryItems(" select *  from shop_rule  where rule_type='filter'  and shop_catalog=:shop_catalog  order by inclusive desc, priority", Shop_rule.class, new MapSqlParameterSource("shop_catalog", shopCatalog.getId()));
                // The default is excluded. A product matching no filter rule stays skipped, with
                // the default-filter reason.
                l.setSkip(1);
                l.setSkip_reason(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "Excluded by default filter"));
                ShopCatalogSetting shopCatalogSetting = null;
                // The shop catalog settings are loaded once, lazily, from the first rule. All
                // rules share the same shop catalog because of the query.
                for (Shop_rule sr : rules) {
                    if (null == shopCatalogSetting) {
                        Shop_catalog sc = dbDao.getQueryItem("select * from shop_catalog where id=" + sr.getShop_catalog().toString(), Shop_catalog.class);
                        shopCatalogSetting = new ShopCatalogSetting(sc);
                    }
                    ShopRule rule = new ShopRule(sr);
                    if (rule.match(p, shopCatalogSetting)) {
                        matchRule = sr;
                    }
                }
                // Example: inclusive A (priority 1), inclusive B (priority 3), exclusive C
                // (priority 2). Matching A and C gives skip 1 with C's id as reason. Matching A
                // and B gives skip 0. Matching nothing keeps the default exclusion.
                if (null != matchRule) {
                    if (matchRule.getInclusive() == 0) {
                        l.setSkip(1);
                        l.setSkip_reason(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "rule: _rule_id_", "_rule_id_", matchRule.getId().toString()));
                    } else {
                        l.setSkip(0);
                        l.setSkip_reason("");
                    }
                }
                // A skipped listing that is already published is closed instead, and its skip flag
                // is cleared. This way the close is still carried out rather than being hidden by
                // the skip.
                if (l.getSkip() == 1 && !l.getListing_id().equals("")) {
                    l.setAction("close");
                    l.setSkip(0);
                }
                // Second save, holding the final skip, skip_reason and any close decided by the
                // filters.
                dbDao.updateItem(l.getId(), l, Listing.class);
            }
        }
    }

    /**
     * Runs in a new transaction, suspending the current one.
     */
    @Transactional(value = "sr_master_txManager", readOnly = false, propagation = Propagation.REQUIRES_NEW)
    @Deprecated
    public List<String> traceListingPrice(ListingView listingView, Product publicProduct) {
        // Keeps the behaviour without GPSR rule evaluation.
        return traceListingPrice(listingView, publicProduct, false);
    }

    /**
     * Runs in a new transaction, suspending the current one.
     */
    @Transactional(value = "sr_master_txManager", readOnly = false, propagation = Propagation.REQUIRES_NEW)
    @Deprecated
    public List<String> traceListingPrice(ListingView listingView, Product publicProduct, boolean checkGpsr) {

        // Simulates the listing's price without saving listing changes, and returns ordered
        // localized lines: header, prices, variations, trace sections and applied rules. The view
        // must belong to the given product, or a Guava check throws.
        Preconditions.checkNotNull(listingView);
        Preconditions.checkNotNull(publicProduct);
        Preconditions.checkArgument(listingView.getProduct().equals(publicProduct.getId()));
        CompanyBaseDao dbDao = this.companyBaseDAO;
        List<String> ret = new ArrayList<>();
        MapSqlParameterSource params = new MapSqlParameterSource();

        // The view's message fields are cleared for the simulation and restored in the finally
        // block. The caller's object keeps its messages even when the simulation throws.
        String oldMessageClass = listingView.getMessage_class();
        String oldMessageContent = listingView.getMessage_content();
        String oldMessageCode = listingView.getMessage_code();
        try {
            listingView.setMessage_class("none");
            listingView.setMessage_content("");
            listingView.setMessage_code("");

            TracePrice dumpTracePrice = new TracePriceImpl();
            ListingEntity listingEntity = new ListingEntity(dbDao, this.masterBaseDao_ro, listingView, publicProduct);
            params.addValue("product", listingView.getProduct());
            ProductEntity p = listingEntity.getProduct();
            params.addValue("shop", listingView.getShop());
            params.addValue("catalog", p.getCatalog());
            Shop_catalog shopCatalog = listingEntity.getShopCatalog();
            ShopCatalogSetting shopCatalogSetting = new ShopCatalogSetting(shopCatalog);
            Shop shop = listingEntity.getShop();
            params.addValue("catalog", p.getCatalog());
            Catalog catalog = dbDao.getQueryItem("select * from catalog where id=:catalog", Catalog.class, params);

            ShopRule markupRule = null;
            ShopRule markupB2BRule = null;
            ShopRule shippingRule = null;
            params.addValue("shop_catalog", shopCatalog.getId());

            // Markup, b2b markup and shipping are always loaded. The four GPSR rule types are
            // added only when GPSR checking is requested.
            List<String> ruleTypes = new ArrayList<>(Arrays.asList("markup", "markup_b2b", "shipping"));

            if (checkGpsr) {
                ruleTypes.addAll(Arrays.asList("gpsr_manufacturer", "gpsr_responsible_persons", "gpsr_product_safety", "gpsr_hazmat"));
            }

            params.addValue("rule_types", ruleTypes);
            // Ordering by rule type, then priority ascending, feeds the selection loop below, so
            // priority 0 rules of a type come first.
            List<Shop_rule> shopRules = dbDao.getQueryItems(
                    " select *  from shop_rule "
                            + " where shop_catalog=:shop_catalog "
                            + "   and rule_type in(:rule_types)"
                            + " order by rule_type, priority", Shop_rule.class, params);


//            create a gpsr container and store all the gpsr rules into it
            GpsrContainerRuleEngine gpsrContainerRuleEngine = new GpsrContainerRuleEngine();

            // Rules that do not match the product are ignored before any type-specific selection.
            for (Shop_rule sr : shopRules) {
                ShopRule shopRule = new ShopRule(sr);
                if (!shopRule.match(p.getProduct(), shopCatalogSetting)) {
                    continue;
                }
                if (sr.getRule_type().equals("shipping")) {
                    // Selection per type: the first match is kept unless its priority is 0, in
                    // which case the next match replaces it. Matches with priorities 0, 5 and 7
                    // therefore select 5: 0 is taken, 5 replaces it, and 7 is ignored. A priority
                    // 0 rule acts as a default that any other match overrides.
                    if (shippingRule == null || shippingRule.getShopRule().getPriority() == 0) {
                        shippingRule = shopRule;
                    }
                } else if (sr.getRule_type().equals("markup")) {
                    if (markupRule == null || markupRule.getShopRule().getPriority() == 0) {
                        markupRule = shopRule;
                    }
                } else if (sr.getRule_type().equals("markup_b2b")) {
                    if (markupB2BRule == null || markupB2BRule.getShopRule().getPriority() == 0) {
                        markupB2BRule = shopRule;
                    }
                } else {
                    if (checkGpsr) {
                        gpsrContainerRuleEngine.addRuleIfMatch(shopRule);
                    }
                }
            }

            // Without a matching markup rule no price can be derived, so the call fails with a
            // localized BaseException before any calculation.
            if (null == markupRule) {
                Map<String, Object> mapArgs = new HashMap<>();
                throw new BaseException("Missing markup rule", CommonCore.TRANSLATION_CONTEXT, null, mapArgs);
            }

            ListingService listingService = new ListingService();
            ListingService.StringResult listingChannelConditionResult = listingService.getListingChannelCondition(
                    listingEntity
            );
            // The source of the channel condition is recorded first among the criteria, ahead of
            // anything the pricing steps add.
            dumpTracePrice.addCriteria(CommonCore.TRANSLATION_CONTEXT, "tp_criteria channel_condition source: _value1_", "_value1_", listingChannelConditionResult.getSource());


            try {

                Channel channel = listingEntity.getChannel();
                params.addValue("channel", shop.getChannel());
                // Shipping is applied to the in-memory listing before markup, so the markup
                // calculation can use the shipping result. With no shipping rule, the markup gets
                // null shipping settings.
                if (null != shippingRule) {
                    CommonCore.applyListingShipping(listingEntity.getListing(), listingEntity.getProduct().getProduct(),
                            channel, (ShippingSetting) shippingRule.getShopSetting(), shopCatalogSetting,
                            listingEntity.getFieldsLock(), dumpTracePrice);
                }
                ListingPriceCalculatorService lpCalculatorService = new ListingPriceCalculatorService(this.srMasterBaseDao_rw, this.companyBaseDAO, this.sessionManager.getCompany());
                // The product category is resolved through the shop catalog settings and then
                // mapped to the channel's category.
                String category_id = lpCalculatorService.getProductCategory_id(listingEntity, shopCatalogSetting);
                Channel_category channelCategory = lpCalculatorService.getChannelCategory(category_id, listingEntity);
                MarkupSetting markupSetting = (MarkupSetting) markupRule.getShopSetting();
                // A marketplace fee cannot be computed without a channel category. When the markup
                // requires one and none is found, a BaseException names the channel and category
                // id.
                if (channelCategory == null && markupSetting.getInclude_marketplace_fee()) {
                    Map<String, Object> mapArgs = new HashMap<>();
                    mapArgs.put("_channel_", listingEntity.getShop().getChannel().toString());
                    mapArgs.put("_categoryid_", category_id);
                    throw new BaseException("Unable to find channel_category for channel=_channel_, category_id=_categoryid_", CommonCore.TRANSLATION_CONTEXT, null, mapArgs);
                }
                lpCalculatorService.setTracePrice(dumpTracePrice);
                // Markup writes its steps into the trace object set just above. The start price,
                // end price and every section listed below come from that trace.
                lpCalculatorService.applyListingMarkup(listingEntity
                        , markupSetting
                        , shopCatalogSetting
                        , null != shippingRule ? (ShippingSetting) shippingRule.getShopSetting() : null
                        , channelCategory);

                // For a skipped listing, a skip reason stored as JSON with object_key
                // channel_blacklist is shown as stored. Anything else falls back to a generic
                // skipped-by-filters line.
                if (listingView.getSkip() == 1) {
                    String skipMessage = null;
                    try {
                        if (listingView.getSkip_reason() != null && listingView.getSkip_reason().startsWith("{")) {
                            JSONObject skipReason = new JSONObject(listingView.getSkip_reason());
                            // getString throws JSONException when object_key is missing. That is
                            // logged at info level and leads to the generic message.
                            if (StringUtils.equalsAny(skipReason.getString("object_key"), "channel_blacklist")) {
                                skipMessage = listingView.getSkip_reason();
                            }
                        }
                    } catch (JSONException re) {
                        logger.info("skip_message {} is not a json for listing {}: {}", listingView.getSkip_reason(), listingView.getId(), re.getMessage());
                    } catch (RuntimeException re) {
                        logger.error("error while parsing listing {} skip_reason: {}", listingView.getId(), listingView.getSkip_reason(), re);
                    }
                    if (skipMessage == null) {
                        skipMessage = CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "tp_title skipped by filters");
                    }
                    ret.add(skipMessage);
                }
                ret.add(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "tp_title head _catalog_name_, _shop_name_, sku_", "_catalog_name_", catalog.getName(), "_shop_name_", shop.getName(), "_sku_", p.getSku()));
                ShopCatalogSetting _scs = new ShopCatalogSetting(shopCatalog);
                // One line is added when the listing's current action is disabled in the shop
                // catalog settings. Insert, update and close are checked separately.
                if ("insert".equals(listingView.getAction())) {
                    if (_scs.getSkip_action_insert()) {
                        ret.add(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "_tp_insert_operation_disabled_"));
                    }
                }
                if ("update".equals(listingView.getAction())) {
                    if (_scs.getSkip_action_update()) {
                        ret.add(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "_tp_update_operation_disabled_"));
                    }
                }
                if ("close".equals(listingView.getAction())) {
                    if (_scs.getSkip_action_close()) {
                        ret.add(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "_tp_close_operation_disabled_"));
                    }
                }
                ret.add(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "tp_title catalog price"));
                ret.add(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "_tp_start_price_", "_tp_start_price_", dumpTracePrice.getStartPrice()));
                ret.add(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "tp_title catalog currency: _currency_", "_currency_", catalog.getCurrency()));
                ret.add(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "tp_title final price"));
                ret.add(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "_tp_end_price_", "_tp_end_price_", dumpTracePrice.getEndPrice()));
                List<ProductVariation> variations = ProductVariation.parseVariations(listingView.getVariations());
                if (variations.size() > 0) {
                    ret.add(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "tp_title final variations price"));
                    for (ProductVariation pv : variations) {
                        // Attributes are rendered as a bracketed list with a comma only between
                        // entries. For example color=red and size=M give "[color=red,size=M]", in
                        // the map's iteration order.
                        String attrib = "[";
                        for (Map.Entry<String, String> e : pv.getAttributes().entrySet()) {
                            attrib += (attrib.equals("[") ? "" : ",") + e.getKey() + "=" + e.getValue();
                        }
                        attrib += "]";
                        ret.add(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "_tp_variant_sku_ _tp_variant_attributes_ = _tp_variant_end_price_ ", "_tp_variant_sku_", pv.getSku(), "_tp_variant_attributes_", attrib, "_tp_variant_end_price_", dumpTracePrice.decimalFormat(pv.getPrice())));
                    }
                }
                ret.add(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "tp_title criteria"));
                dumpTracePrice.getCriteriaStream().forEach(ret::add);
                ret.add(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "tp_title execution"));
                dumpTracePrice.getExecutionStream().forEach(ret::add);
                // The composition section is added only for admin users. Others see criteria and
                // execution only.
                if (this.webCommonUtils.isAdmin()) {
                    ret.add(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "tp_title composition"));
                    dumpTracePrice.getCompositionStream().forEach(ret::add);
                }
                ret.add(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "tp_title applied rules"));
                // A rule with priority 0 is reported as default. Any other rule is reported by its
                // id.
                ret.add(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "tp_markup rule: _markup_rule_", "_markup_rule_", markupRule.getShopRule().getPriority() == 0 ? "default" : markupRule.getShopRule().getId().toString()));
                if (null != shippingRule) {
                    ret.add(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "tp_shipping rule: _shipping_rule_", "_shipping_rule_", shippingRule.getShopRule().getPriority() == 0 ? "default" : shippingRule.getShopRule().getId().toString()));
                }

                // A warning line is added when the channel name contains one fixed marketplace
                // name, compared in lower case.
                if (channel.getName().toLowerCase().contains("amazon")) {
                    ret.add(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "tp_title price sent warning"));
                }

                if (checkGpsr) {
                    // GPSR data is resolved only now, from the rules collected earlier and the
                    // given product. One line is written per part found, stating the rule and
                    // whether the value came from the product.
                    GpsrContainer gpsr = gpsrContainerRuleEngine.applyInstant(listingView, publicProduct);
                    if (!gpsr.isEmpty()) {
                        if (gpsr.getManufacturer() != null) {
                            ret.add(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "tp_gpsr manufacturer_rule: _rule_ (from product: _from_product_)", "_rule_", gpsr.getManufacturerRule().toString(), "_from_product_", Boolean.toString(gpsr.isManufacturerLoadedFromProduct())));
                        }
                        if (gpsr.getResponsiblePersons() != null) {
                            ret.add(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "tp_gpsr responsible_person_rule: _rule_ (from product: _from_product_)", "_rule_", gpsr.getResponsiblePersonsRule().toString(), "_from_product_", Boolean.toString(gpsr.isResponsiblePersonsLoadedFromProduct())));
                        }
                        if (gpsr.getProductSafety() != null) {
                            ret.add(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "tp_gpsr product_safety_rule: _rule_ (from product: _from_product_)", "_rule_", gpsr.getProductSafetyRule().toString(), "_from_product_", Boolean.toString(gpsr.isProductSafetyLoadedFromProduct())));
                        }
                        if (gpsr.getHazmat() != null) {
                            ret.add(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "tp_gpsr hazmat_rule: _rule_ (from product: _from_product_)", "_rule_", gpsr.getHazmatRule().toString(), "_from_product_", Boolean.toString(gpsr.isHazmatLoadedFromProduct())));
                        }
                    }
                }

            } catch (ListingException ex) {
                // ListingException passes through unchanged. Every other exception inside this
                // block is logged and wrapped in a BaseException carrying its localized message.
                throw ex;
            } catch (Exception ex) {
                logger.warn("error occurred on price simulation ", ex);
                Map<String, Object> mapArgs = new HashMap<>();
                mapArgs.put("_error_", ex.getLocalizedMessage());
                throw new BaseException("Error occurred on price simulation: _error_", CommonCore.TRANSLATION_CONTEXT, null, mapArgs, ex);
            }

        } finally {
            // Always runs, even on exceptions, so the caller's view gets its original message
            // class, content and code back.
            listingView.setMessage_class(oldMessageClass);
            listingView.setMessage_content(oldMessageContent);
            listingView.setMessage_code(oldMessageCode);
        }

        return ret;

    }

    // B2B variant of the price trace. Its rules are limited to markup_b2b and shipping, it has no
    // GPSR or disabled-action lines, and it adds a b2b trace section. The message fields are saved
    // and restored the same way, and it runs in its own writable transaction.
    @Transactional(value = "sr_master_txManager", readOnly = false, propagation = Propagation.REQUIRES_NEW)
    @Deprecated
    public List<String> traceListingPriceB2B(ListingView listingView) {
        CompanyBaseDao dbDao = this.companyBaseDAO;
        List<String> ret = new ArrayList<>();
        MapSqlParameterSource params = new MapSqlParameterSource();

        String oldMessageClass = listingView.getMessage_class();
        String oldMessageContent = listingView.getMessage_content();
        String oldMessageCode = listingView.getMessage_code();
        try {
            listingView.setMessage_class("none");
            listingView.setMessage_content("");
            listingView.setMessage_code("");

            TracePrice dumpTracePrice = new TracePriceImpl();
            // The entity is built from the view alone, without a separately supplied product.
            ListingEntity listingEntity = new ListingEntity(dbDao, this.masterBaseDao_ro, listingView);
            params.addValue("product", listingView.getProduct());
            ProductEntity p = listingEntity.getProduct();
            params.addValue("shop", listingView.getShop());
            params.addValue("catalog", p.getCatalog());
            // The shop catalog is read directly by shop and catalog instead of being taken from
            // the listing entity.
            Shop_catalog shopCatalog = dbDao.getQueryItem("select * from shop_catalog where shop=:shop and catalog=:catalog", Shop_catalog.class, params);
            ShopCatalogSetting shopCatalogSetting = new ShopCatalogSetting(shopCatalog);
            Shop shop = listingEntity.getShop();
            Catalog catalog = dbDao.getQueryItem("select * from catalog where id=:catalog", Catalog.class, params);

            ShopRule markupRule = null;
            ShopRule shippingRule = null;
            params.addValue("shop_catalog", shopCatalog.getId());
            // Only two rule types are loaded, so every non-shipping rule in the loop is a
            // markup_b2b rule. Selection follows the same priority 0 default rule as the standard
            // trace.
            List<Shop_rule> shopRules = dbDao.getQueryItems(
                    "" +
                            "select * from shop_rule " +
                            "where shop_catalog=:shop_catalog " +
                            "and rule_type in('markup_b2b','shipping') " +
                            "order by rule_type, priority", Shop_rule.class, params);
            for (Shop_rule sr : shopRules) {
                ShopRule shopRule = new ShopRule(sr);
                if (!shopRule.match(p.getProduct(), shopCatalogSetting)) {
                    continue;
                }
                if (sr.getRule_type().equals("shipping")) {
                    if (shippingRule == null || shippingRule.getShopRule().getPriority() == 0) {
                        shippingRule = shopRule;
                    }
                } else {
                    if (markupRule == null || markupRule.getShopRule().getPriority() == 0) {
                        markupRule = shopRule;
                    }
                }
            }
            if (markupRule == null) {
                Map<String, Object> mapArgs = new HashMap<>();
                throw new BaseException("Missing markup rule", CommonCore.TRANSLATION_CONTEXT, null, mapArgs);
            }

            ListingService listingService = new ListingService();
            ListingService.StringResult listingChannelConditionResult = listingService.getListingChannelCondition(
                    listingEntity
            );
            dumpTracePrice.addCriteria(CommonCore.TRANSLATION_CONTEXT, "tp_criteria channel_condition source: _value1_", "_value1_", listingChannelConditionResult.getSource());


            params.addValue("channel", shop.getChannel());
            try {
                // The channel is read from the master schema by the shop's channel id, taking at
                // most one row.
                Channel channel = this.masterBaseDao_ro.getQueryItem("select * from " + CommonCore.DB_MASTER + ".channel where id=:channel limit 1", Channel.class, params);
                if (null != shippingRule) {
                    CommonCore.applyListingShipping(listingEntity.getListing(), listingEntity.getProduct().getProduct(),
                            channel, (ShippingSetting) shippingRule.getShopSetting(), shopCatalogSetting, listingEntity.getFieldsLock(),
                            dumpTracePrice);
                }
                ListingPriceCalculatorService lpCalculatorService = new ListingPriceCalculatorService(this.srMasterBaseDao_rw, this.companyBaseDAO, this.sessionManager.getCompany());
                String category_id = lpCalculatorService.getProductCategory_id(listingEntity, shopCatalogSetting);
                Channel_category channelCategory = lpCalculatorService.getChannelCategory(category_id, listingEntity);
                MarkupB2bSetting markupSetting = (MarkupB2bSetting) markupRule.getShopSetting();
                if (channelCategory == null && markupSetting.getInclude_marketplace_fee()) {
                    Map<String, Object> mapArgs = new HashMap<>();
                    mapArgs.put("_channel_", listingEntity.getShop().getChannel().toString());
                    mapArgs.put("_categoryid_", category_id);
                    throw new BaseException("Unable to find channel_category for channel=_channel_, category_id=_categoryid_", CommonCore.TRANSLATION_CONTEXT, null, mapArgs);
                }
                lpCalculatorService.setTracePrice(dumpTracePrice);
                // Runs the B2B markup calculation, which feeds the b2b stream shown in its own
                // section below.
                lpCalculatorService.applyListingMarkupB2B(
                        listingEntity
                        , markupSetting
                        , shopCatalogSetting
                        , null != shippingRule ? (ShippingSetting) shippingRule.getShopSetting() : null
                        , channelCategory);

                if (listingView.getSkip() == 1) {
                    String skipMessage = null;
                    try {
                        if (listingView.getSkip_reason() != null && listingView.getSkip_reason().startsWith("{")) {
                            JSONObject skipReason = new JSONObject(listingView.getSkip_reason());
                            if (StringUtils.equalsAny(skipReason.getString("object_key"), "channel_blacklist")) {
                                skipMessage = listingView.getSkip_reason();
                            }
                        }
                    } catch (JSONException re) {
                        logger.info("skip_message {} is not a json for listing {}: {}", listingView.getSkip_reason(), listingView.getId(), re.getMessage());
                    } catch (RuntimeException re) {
                        logger.error("error while parsing listing {} skip_reason: {}", listingView.getId(), listingView.getSkip_reason(), re);
                    }
                    if (skipMessage == null) {
                        skipMessage = CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "tp_title skipped by filters");
                    }
                    ret.add(skipMessage);
                }
                ret.add(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "tp_title head _catalog_name_, _shop_name_, sku_", "_catalog_name_", catalog.getName(), "_shop_name_", shop.getName(), "_sku_", p.getSku()));
                ret.add(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "tp_title catalog price"));
                ret.add(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "_tp_start_price_", "_tp_start_price_", dumpTracePrice.getStartPrice()));
                ret.add(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "tp_title catalog currency: _currency_", "_currency_", catalog.getCurrency()));
                ret.add(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "tp_title final price"));
                ret.add(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "_tp_end_price_", "_tp_end_price_", dumpTracePrice.getEndPrice()));
                List<ProductVariation> variations = ProductVariation.parseVariations(listingView.getVariations());
                if (variations.size() > 0) {
                    ret.add(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "tp_title final variations price"));
                    for (ProductVariation pv : variations) {
                        String attrib = "[";
                        for (Map.Entry<String, String> e : pv.getAttributes().entrySet()) {
                            attrib += (attrib.equals("[") ? "" : ",") + e.getKey() + "=" + e.getValue();
                        }
                        attrib += "]";
                        ret.add(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "_tp_variant_sku_ _tp_variant_attributes_ = _tp_variant_end_price_ ", "_tp_variant_sku_", pv.getSku(), "_tp_variant_attributes_", attrib, "_tp_variant_end_price_", dumpTracePrice.decimalFormat(pv.getPrice())));
                    }
                }
                ret.add(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "tp_title criteria"));
                dumpTracePrice.getCriteriaStream().forEach(ret::add);
                ret.add(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "tp_title execution"));
                dumpTracePrice.getExecutionStream().forEach(ret::add);
                if (this.webCommonUtils.isAdmin()) {
                    ret.add(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "tp_title composition"));
                    dumpTracePrice.getCompositionStream().forEach(ret::add);
                }
                // The B2B section lists the trace's b2b entries after composition and before the
                // applied rules.
                ret.add(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "tp_title b2b"));
                dumpTracePrice.getB2BStream().forEach(ret::add);
                ret.add(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "tp_title applied rules"));
                ret.add(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "tp_markup rule: _markup_rule_", "_markup_rule_", markupRule.getShopRule().getPriority() == 0 ? "default" : markupRule.getShopRule().getId().toString()));
                if (null != shippingRule) {
                    ret.add(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "tp_shipping rule: _shipping_rule_", "_shipping_rule_", shippingRule.getShopRule().getPriority() == 0 ? "default" : shippingRule.getShopRule().getId().toString()));
                }
                if (channel.getName().toLowerCase().contains("amazon")) {
                    ret.add(CommonUtils.jsonLocalizedMessage(CommonCore.TRANSLATION_CONTEXT, "tp_title price sent warning"));
                }
            } catch (ListingException ex) {
                throw ex;
            } catch (Exception ex) {
                logger.error("error occurred on price simulation ", ex);
                Map<String, Object> mapArgs = new HashMap<>();
                mapArgs.put("_error_", ex.getLocalizedMessage());
                throw new BaseException("Error occurred on price simulation: _error_", CommonCore.TRANSLATION_CONTEXT, null, mapArgs, ex);
            }

        } finally {
            listingView.setMessage_class(oldMessageClass);
            listingView.setMessage_content(oldMessageContent);
            listingView.setMessage_code(oldMessageCode);
        }
        return ret;
    }

    // Returns true only when the company service has no outstanding due payment. A due payment has
    // no due date or a due date already reached. It counts when it belongs to a prepaid service,
    // is billed prepaid and has a pending transaction, or when it belongs to a postpaid service
    // with status pending or ok.
    public Boolean canServiceBeChanged(Long idCompany, Long idCompanyService) {
        Boolean ret = Boolean.FALSE;
        MapSqlParameterSource args = new MapSqlParameterSource();
        args.addValue("company", idCompany);
        args.addValue("company_sr_service", idCompanyService);
        args.addValue("billing_type", Payment.BILLING_TYPE.prepaid.toString());
        args.addValue("prepaid", Sr_service.PAYMENT_SYSTEM.prepaid);
        args.addValue("status_prepaid", Arrays.asList(Payment_transaction.STATUS.pending.toString()));
        args.addValue("not_prepaid", Sr_service.PAYMENT_SYSTEM.postpaid);
        args.addValue("status_not_prepaid", Arrays.asList(Payment.STATUS.pending.toString(), Payment.STATUS.ok.toString()));

        String query = "SELECT count(*) FROM sr_master.payment p";
        query += " LEFT OUTER JOIN sr_master.payment_transaction pt ON pt.id = p.payment_transaction";
        query += " join sr_master.company_sr_service cs on cs.id = p.company_sr_service";
        query += " join sr_master.sr_service s on s.id = cs.sr_service";
        query += " where p.company = :company and p.company_sr_service = :company_sr_service";
        // The left join lets payments without a transaction reach the filter. They can still only
        // count through the postpaid branch, since the prepaid branch needs a pending transaction
        // status.
        query += " and ((s.prepaid = :prepaid and p.billing_type=:billing_type and pt.status in (:status_prepaid) and (p.due_date is null or p.due_date <= now())) or (";
        query += "s.prepaid = :not_prepaid and p.status in (:status_not_prepaid) and (p.due_date is null or p.due_date <= now())))";

        Long count = this.masterBaseDao_ro.getQueryLongItem(query, args);
        // Example: one postpaid payment with status ok and yesterday's due date gives count 1, so
        // the result is false. The same payment due tomorrow is not counted. The database clock
        // decides what is due.
        ret = count == 0;

        return ret;
    }

    @Transactional(value = "sr_master_txManager", readOnly = false, propagation = Propagation.MANDATORY)
    public boolean checkCompanyServicesPendingDebit(Long idCompany, Long idCompanyService) {
        // MANDATORY joins the caller's transaction and fails when there is none. A joined
        // transaction keeps its own read-only flag, so this check throws IllegalStateException
        // when the caller's transaction is read-only.
        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
        return CommonCore.checkCompanyServicesPendingDebit(this.srMasterBaseDao_rw, idCompany, idCompanyService);
    }

    // Reads through the read-only master DAO; the filters are applied by the helper.
    public List<Payment> getExpiredDuePayments(Long company, Integer skip_payment, List<Payment.BILLING_TYPE> type) {
        return CommonUtils.getExpiredDuePayments(this.masterBaseDao_ro, company, skip_payment, type);
    }

    // Runs under the class's read-only default unless the caller already holds a writable
    // transaction, although it passes the read-write DAO.
    public void checkPaymentPlanIntegrity(Company company, Long idCompanyService) {
        PaymentUtils.checkPaymentPlanIntegrity(this.srMasterBaseDao_rw, company, idCompanyService);
    }

    // Builds a payment transaction for the given debits through the read-write master DAO.
    public Payment_transaction generatePaymentTransaction(Company company, List<Payment> debits) {
        return PaymentUtils.generatePaymentTransaction(this.srMasterBaseDao_rw, company, debits);
    }

    // Unlike most order helpers here, it returns the created Run_request and takes the base form
    // of the company DAO.
    public Run_request createOrdersUploadRequest(Company company, String action, int priority, List<Long> idList, String shop, String credential, Long accountId) {
        return CommonCore.createOrdersUploadRequest(this.companyBaseDAO.toBaseDAO(), company, action, priority, idList, shop, credential, accountId);
    }

    public void resetOrdersSupplier(Company company, List<Long> orderIds) {
        CommonCore.resetOrdersSupplier(this.companyBaseDAO, company, orderIds);
    }

    public void createOrdersSupplierUploadRequest(Company company, int priority, List<Long> orderIds, Long accountId) {
        // The two overloads differ only in the extra arguments node, which the second forwards to
        // the helper.
        CommonCore.createOrdersSupplierUploadRequest(this.companyBaseDAO, company, Integer.valueOf(priority), orderIds, accountId);
    }

    public void createOrdersSupplierUploadRequest(Company company, int priority, List<Long> orderIds, Long accountId, ObjectNode arguments) {
        CommonCore.createOrdersSupplierUploadRequest(this.companyBaseDAO, company, Integer.valueOf(priority), orderIds, accountId, arguments);
    }

    public void createOrdersShipmentRequest(Company company, String action, String context, int priority, List<Long> idList, Long accountId) {
        CommonCore.createOrdersShipmentRequest(this.companyBaseDAO, company, action, context, priority, idList, accountId);
    }

    // Both the ids and the target are forwarded unchanged; any validation happens in the helper.
    public Run_request createPartnersUpdateRequest(Company company, Long accountId, Collection<Long> ids, String entityCode, PartnerTargetEnum target) {
        return CommonCore.createPartnersUpdateRequest(this.companyBaseDAO, company, accountId, ids, entityCode, target);
    }

    // Creates a check-errors request, then ties eligible listings to it and marks them pending in
    // one update. Eligible means status done or none and action none or insert. It returns null
    // when no request was created, and also when no listing qualified, in which case the new
    // request is deleted.
    public Run_request createListingsCheckErrorsRequest(Company company, Long accountId, Collection<Long> ids, Long credentialId) {
        Run_request ret = CommonCore.createListingsCheckErrorsRequest(this.companyBaseDAO, company, accountId, ids, credentialId);
        if (ret == null) {
            return null;
        }

        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("run_request", ret.getId());
        params.addValue("status", Arrays.asList("done", "none"));
        params.addValue("ids", ids);
        params.addValue("action", Arrays.asList("none", "insert"));
        params.addValue("new_status", "pending");
        int listingUpdated = this.companyBaseDAO.getNamedJdbcTemplate()
                .update("update " + company.getDb_sr_company() + ".listing set run_request=:run_request, status=:new_status" +
                        " where status in(:status) and action in (:action) and id in(:ids)", params);

        // A request with no listing to check is removed, so callers see null just as when creation
        // was refused.
        if (listingUpdated == 0) {
            logger.info("No listing updated so we delete the run_request {}", ret.getId());
            this.companyBaseDAO.deleteItem(ret.getId(), Run_request.class);
            return null;
        }

        return ret;
    }

    public Run_request createCheckOrdersRefundsRequest(Company company, Long currentAccountId, Collection<Long> orderIds) {
        return CommonCore.createCheckOrdersRefundsRequest(this.companyBaseDAO, company, currentAccountId, orderIds);
    }

    // Both tracking overloads need a writable caller transaction. They record the word against an
    // account or a company through the read-write master DAO.
    @Transactional(value = "sr_master_txManager", readOnly = false, propagation = Propagation.MANDATORY)
    public void trackAdWords(Account account, String word) {
        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
        CommonCore.trackAdWords(this.srMasterBaseDao_rw, account, word);
    }

    @Transactional(value = "sr_master_txManager", readOnly = false, propagation = Propagation.MANDATORY)
    public void trackAdWords(Company company, String word) {
        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
        CommonCore.trackAdWords(this.srMasterBaseDao_rw, company, word);
    }

    // The detailed-report flag is passed on together with the company data repository supplier.
    // The caller's transaction must exist and be writable.
    @Transactional(value = "sr_master_txManager", readOnly = false, propagation = Propagation.MANDATORY)
    public List<Payment> buildPaymentForCompanyService(Company company, Company_sr_service cs, boolean createDetailedReport) {
        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
        return PaymentUtils.new_buildPaymentForCompanyService(this.companyBaseDAO.toBaseDAO(), this.srMasterBaseDao_rw, this.translationDao, company, cs, createDetailedReport, this.companyDataRepositorySupplier);
    }

    @Transactional(value = "sr_master_txManager", readOnly = false, propagation = Propagation.MANDATORY)
    public List<Payment> buildIstallmentsForCompanyService(Company company, Company_sr_service cs) {
        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
        return PaymentUtils.buildIstallmentsForCompanyService(this.companyBaseDAO.toBaseDAO(), this.srMasterBaseDao_rw, this.translationDao, company, cs);
    }

    // Maps the view to an entity and asks PaymentUtils for a simulation. It runs under the class's
    // read-only transaction default.
    public List<Payment> simulatePaymentForCompanyService(Company company, Company_sr_serviceView view) throws Exception {
        Company_sr_service cs = Company_sr_serviceMapper.INSTANCE.toEntity(view);
        return PaymentUtils.simulatePaymentForCompanyService(this.companyBaseDAO.toBaseDAO(), this.srMasterBaseDao_rw, this.translationDao, company, cs);
    }

    // View-based build, also under the class default transaction. It uses the helper overload
    // without the detailed-report flag.
    public List<Payment> buildPaymentForCompanyService(Company company, Company_sr_serviceView view) throws Exception {
        Company_sr_service cs = Company_sr_serviceMapper.INSTANCE.toEntity(view);
        return PaymentUtils.new_buildPaymentForCompanyService(this.companyBaseDAO.toBaseDAO(), this.srMasterBaseDao_rw, this.translationDao, company, cs, this.companyDataRepositorySupplier);
    }

    // Entity-based build without the detailed-report flag. A writable caller transaction is
    // required.
    @Transactional(value = "sr_master_txManager", readOnly = false, propagation = Propagation.MANDATORY)
    public List<Payment> buildPaymentForCompanyService(Company company, Company_sr_service cs) throws Exception {
        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
        return PaymentUtils.new_buildPaymentForCompanyService(this.companyBaseDAO.toBaseDAO(), this.srMasterBaseDao_rw, this.translationDao, company, cs, this.companyDataRepositorySupplier);
    }

    // V3 build driven by a pricing task, with the detailed report off. A writable caller
    // transaction is required.
    @Transactional(value = "sr_master_txManager", readOnly = false, propagation = Propagation.MANDATORY)
    public List<Payment> buildPaymentForCompanyService(Company company, Company_sr_service cs, PricingContextBuilder.Task task) throws Exception {
        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
        return PaymentUtils.new_buildPaymentForCompanyServiceV3(this.companyBaseDAO.toBaseDAO(), this.srMasterBaseDao_rw, this.translationDao, company, cs, false, this.companyDataRepositorySupplier, task);
    }

    // REQUIRED opens a writable transaction when none exists, but joins an existing one. The check
    // rejects a read-only outer transaction. Trace messages are passed to the helper along with
    // the company DAO.
    @Transactional(value = "sr_master_txManager", readOnly = false, propagation = Propagation.REQUIRED)
    public Company_sr_service endCompanyServiceTrxRequired(Company company, Company_sr_service cs, List<String> traceMessages) {
        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
        return PaymentUtils.new_endCompanyService(this.srMasterBaseDao_rw, company, cs, traceMessages, this.companyBaseDAO.toBaseDAO(), this.translationDao);
    }

    // Same as above, with the payment-plan flag forwarded and the last helper argument fixed to
    // null.
    @Transactional(value = "sr_master_txManager", readOnly = false, propagation = Propagation.REQUIRED)
    public Company_sr_service endCompanyServiceTrxRequired(Company company, Company_sr_service cs, List<String> traceMessages, Boolean createPaymentPlan) {
        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
        return PaymentUtils.new_endCompanyService(this.srMasterBaseDao_rw, company, cs, traceMessages, this.companyBaseDAO.toBaseDAO(), this.translationDao, createPaymentPlan, null);
    }

    // The three e-mail senders only read master data and translations. Sending goes through the
    // given SMTP configuration inside CommonCore.
    public void sendPaymentEmail(Company company, Account account, List<com.veldeza.common.model.Company_sr_serviceView> services, Payment_transaction paymentTransaction, SmtpConfig smtp) {
        CommonCore.sendPaymentEmail(this.masterBaseDao_ro, this.translationDao, company, account, services, paymentTransaction, smtp);
    }

    public void sendPaymentEmailPartner(Company company, Account account, List<com.veldeza.common.model.Company_sr_serviceView> services, Payment_transaction paymentTransaction, SmtpConfig smtp) {
        CommonCore.sendPaymentEmailPartner(this.masterBaseDao_ro, this.translationDao, company, account, services, paymentTransaction, smtp);
    }

    public void sendPaymentEmailRecipt(Company company, Account account, Payment_transaction pt, List<Company_sr_service> services, SmtpConfig smtp) {
        CommonCore.sendPaymentEmailRecipt(this.masterBaseDao_ro, this.translationDao, company, account, pt, services, smtp);
    }


    // Returns whatever collection the helper yields, using the base form of the company DAO.
    public Collection<Long> getOrdersInCourierElaboration(Company company) throws BaseException {
        return CommonCore.getOrdersCourierInElaboration(this.companyBaseDAO.toBaseDAO(), company);
    }

    // Returns the helper's answer on whether a matching request already exists, using the base
    // form of the company DAO.
    public boolean runRequestExists(Company company, Run_request runRequest) {
        return CommonCore.runRequestExists(this.companyBaseDAO.toBaseDAO(), company, runRequest);
    }

    // Reads through the read-only master DAO; this sender takes no translation DAO.
    public void sendSubscriptionStatusEmail(Company company, Account account, List<com.veldeza.common.model.Company_sr_serviceView> services, SmtpConfig smtp) {
        CommonCore.sendSubscriptionStatusEmail(this.masterBaseDao_ro, company, account, services, smtp);
    }

    // Both lookups read through the read-only master DAO.
    public Payment getFirstValidPayment(Long company) {
        return CommonCore.getFirstValidPayment(this.masterBaseDao_ro, company);
    }

    public Server getServerByParams(Long serverId) {
        return CommonCore.getServerByParams(this.masterBaseDao_ro, serverId);
    }

    public Run_request createCompanyAccountingRequest(Company company, String arguments) {
        return CommonCore.createCompanyAccountingRequest(this.companyBaseDAO.toBaseDAO(), company, arguments);
    }

    // Resolves listing ids for products within one shop and catalog, using the base form of the
    // company DAO.
    public List<Long> getListingIdByProductIds(Collection<Long> ids, Long shop, Long catalog) {
        return CommonCore.getListingIdByProductIds(this.companyBaseDAO.toBaseDAO(), ids, shop, catalog);
    }

    // Passes the shop catalog and category codes to the helper, which returns the affected product
    // ids.
    public List<Long> getAffectedProductIds(Company company, Shop_catalog shopCatalog, Collection<String> categories) {
        return CommonCore.getAffectedProductIds(this.companyBaseDAO.toBaseDAO(), company, shopCatalog, categories);
    }

    // Validation is done by CommonUtils against master data. Nothing is returned, so any refusal
    // must come from the helper itself.
    public void checkPartnersConditions(PartnerTargetEnum target, String entityCode, Company company) {
        CommonUtils.checkPartnersConditions(this.masterBaseDao_ro, target, entityCode, company);
    }
}
