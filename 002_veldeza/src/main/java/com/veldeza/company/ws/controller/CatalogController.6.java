package com.veldeza.company.ws.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Lists;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.listing.UpdateListingAction;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.Response;
import com.veldeza.common.model.db.company.Run_request;
import com.veldeza.common.model.db.company.Shop_catalog;
import com.veldeza.common.model.db.company.Shop_category_map;
import com.veldeza.common.model.db.company.Shop_rule;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.json.ShopRule;
import com.veldeza.common.timer.CoreTimer;
import com.veldeza.common.timer.CoreTimerImpl;
import com.veldeza.common.timer.MessagesContainerList;
import com.veldeza.company.ws.dao.CatalogDAO;
import com.veldeza.company.ws.dao.ListingDAO;
import com.veldeza.company.ws.dao.Shop_catalogDAO;
import com.veldeza.company.ws.dao.Shop_category_mapDAO;
import com.veldeza.company.ws.dao.Shop_ruleDAO;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.webcommon.WebCommonUtils;
import com.veldeza.ws.core.WebCommonCore;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/catalog")
public class CatalogController {
    private static final Logger logger = LoggerFactory.getLogger(CatalogController.class.getName());

    @Autowired
    private SessionManager session;

    @Autowired
    private WebCommonUtils commonUtils;

    @Autowired
    private WebCommonCore webCommonCore;

    @Autowired
    private CatalogDAO catalogDAO;

    @Autowired
    private Shop_catalogDAO shop_catalogDAO;

    @Autowired
    private Shop_ruleDAO shop_ruleDAO;

    @Autowired
    private ListingDAO listingDAO;

    @Autowired
    private Shop_category_mapDAO shop_category_mapDAO;

    @Deprecated
    @Autowired
    @Qualifier(value = "sr_company_baseDao")
    private CompanyBaseDao companyBaseDAO;


    @Transactional(value = "companyTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = RuntimeException.class)
    @PostMapping(value = "/shop/{id}/settings")
    public Object upsertCatalogSettings(@PathVariable Long id, @RequestBody JsonNode setting) throws WebBaseException {
        Response res = new Response<>();
        res.setSuccess(false);
        if (session.isLogged()) {
            if (commonUtils.checkPermission("pre_sales")) {

                Company company = session.getCompany();

                try {
                    logger.info("upsertCatalogSettings for shop_catalog {}", id);

                    ObjectMapper mapper = new ObjectMapper();
                    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

                    // The flags "simulate", "activate" and "reset_categories" default to false
                    // when absent. "catalog", "categories" and "rules" have no default. If any of
                    // those three is missing, a null dereference further down ends in
                    // UNABLE_TO_UPDATE_SETTINGS.
                    Boolean simulate = false;
                    if (setting.get("simulate") != null) {
                        simulate = setting.get("simulate").asBoolean();
                    }

                    Boolean activate = false;
                    if (setting.get("activate") != null) {
                        activate = setting.get("activate").asBoolean();
                    }

                    Boolean reset_categories = false;
                    if (setting.get("reset_categories") != null) {
                        reset_categories = setting.get("reset_categories").asBoolean();
                    }

                    ObjectNode catalog = (ObjectNode) setting.get("catalog");

                    Shop_catalog shop_catalog = shop_catalogDAO.getShop_catalog(id);
                    if (shop_catalog == null) {
                        throw new BaseException("SHOP_CATALOG_NOT_FOUND", "sr_company_ws.error.catalog");
                    }

                    boolean hasBeenActivated = false;
                    // Activation writes only the status and modified columns, and only when the
                    // catalog is not already active. hasBeenActivated is therefore true just for a
                    // real transition.
                    if (activate) {
                        if (!"active".equalsIgnoreCase(shop_catalog.getStatus())) {
                            List<String> projections = new ArrayList<>();
                            projections.add("status");
                            projections.add("modified");
                            shop_catalog.setStatus("active");
                            shop_catalog.setModified(new Date());
                            shop_catalog = shop_catalogDAO.update(shop_catalog, projections);
                            hasBeenActivated = true;
                        }
                    }

                    // The update above returns the entity that is used from here on, so its result
                    // is checked for null again.
                    if (shop_catalog == null) {
                        throw new BaseException("SHOP_CATALOG_NOT_FOUND", "sr_company_ws.error.catalog");
                    }

                    logger.info("upsertCatalogSettings for shop {} and catalog {}", shop_catalog.getShop(), shop_catalog.getCatalog());

                    logger.info("New Catalog: {}", catalog.toString());
                    logger.info("Old Catalog: {}", shop_catalog.getSetting().toString());

                    boolean hasCatalogChanged = false;
                    ObjectNode oldCatalog = shop_catalog.getSetting();
                    ObjectNode newCatalog = catalog;

                    // JsonNode equality is a deep structural comparison, so key order in the
                    // incoming object does not count as a change.
                    hasCatalogChanged = !newCatalog.equals(oldCatalog);

                    logger.info("Catalog has changes: {}", hasCatalogChanged);

                    shop_catalog.setSetting(catalog.toString());

                    List<String> categoryMap = new ArrayList<>();

                    logger.info("before categories");
                    // Before the mappings are wiped, their category triples are collected so that
                    // products under the removed mappings are still re-evaluated. String
                    // concatenation turns a null category into the text "null".
                    if(reset_categories){
                        Pagination pagination = new Pagination();
                        // Start and limit of -1 are passed as the pagination so that every mapping
                        // of this shop catalog is fetched.
                        pagination.setStart(-1L);
                        pagination.setLimit(-1);

                        List<Map<String, Object>> oldCategories = shop_category_mapDAO.getCatalogCategoriesMap(id, pagination, null);
                        for(Map<String,Object> map: oldCategories){
                            addCategoryMap(categoryMap, ""+map.get("catalog_category1"), ""+map.get("catalog_category2"), ""+map.get("catalog_category3"));
                        }

                        logger.info("before deleteByShopCatalog");
                        shop_category_mapDAO.deleteByShopCatalog(shop_catalog);
                    }

                    ArrayNode categories = (ArrayNode) setting.get("categories");
                    logger.info("updating/inserting {} categories", categories.size());
                    for (JsonNode category : categories) {
                        // Entries without an id are skipped. With "remove": true they are deleted,
                        // and otherwise an id above 0 updates the row and any other id inserts
                        // one.
                        if (category == null) continue;
                        Shop_category_map shop_category_map = mapper.convertValue(category, Shop_category_map.class);
                        if (shop_category_map.getId() == null) continue;
                        if (category.path("remove").asBoolean(false)) {
                            Shop_category_map dbCopy = shop_category_mapDAO.get(shop_category_map.getId());
                            // A mapping is removed or updated only if it belongs to this shop
                            // catalog. Ids that belong to other catalogs or do not exist are
                            // ignored silently.
                            if (dbCopy != null && Objects.equals(dbCopy.getShop_catalog(), id)) {
                                addCategoryMap(categoryMap, dbCopy.getCatalog_category1(), dbCopy.getCatalog_category2(), dbCopy.getCatalog_category3());
                                shop_category_mapDAO.delete(shop_category_map.getId());
                            }
                            continue;
                        }

                        List<String> ps = new ArrayList<>();
                        // The written columns are exactly the fields sent in the entry, minus
                        // "id". For example, {"id":5,"catalog_category1":"A"} updates only
                        // catalog_category1 and modified.
                        Iterator<String> fieldNames = category.fieldNames();

                        while (fieldNames.hasNext()) {
                            String fieldName = fieldNames.next();
                            if (!fieldName.equals("id")) ps.add(fieldName);
                        }

                        if (shop_category_map.getId() > 0) {
                            Shop_category_map existing = shop_category_mapDAO.get(shop_category_map.getId());
                            if (existing == null || !Objects.equals(existing.getShop_catalog(), id)) continue;
                            ps.add("modified");
                            shop_category_map.setModified(new Date());
                            shop_category_map.setShop_catalog(id);
                        } else {
                            shop_category_map.setShop_catalog(id);
                        }
                        shop_category_mapDAO.upsert(shop_category_map, ps);
                        // Every touched triple is recorded so that getAffectedProductIds can find
                        // the products whose mapping changed.
                        addCategoryMap(categoryMap, shop_category_map.getCatalog_category1(), shop_category_map.getCatalog_category2(), shop_category_map.getCatalog_category3());
                    }
                    logger.info("end updating/inserting {} categories");

                    Set<Long> productIdsToUpdate = new HashSet<>();
                    if (!categoryMap.isEmpty()) {
                        productIdsToUpdate.addAll(shop_category_mapDAO.getAffectedProductIds(shop_catalog, categoryMap));
                    }
                    logger.info("found {} productIdsToUpdate affected by categoryMap changes", productIdsToUpdate.size());

                    // Priorities are normalized before any rule is inserted or updated, so the
                    // checks for priority 0 below see the normalized values.
                    shop_ruleDAO.normalizeRulePriority(shop_catalog.getId());

                    List<Shop_rule> parsedRules = new ArrayList<>();

                    JsonNode rules = setting.get("rules");

                    List<Long> toDeleteIds = new ArrayList<>();
                    List<String> toDeleteTypes = new ArrayList<>();

                    //init to delete with all the possible types
                    for(Field type: Shop_rule.RULE_TYPE.class.getDeclaredFields()) {
                        toDeleteTypes.add(type.getName().toLowerCase());
                    }

                    for (JsonNode jRule : rules) {
                        ObjectNode oRule = (ObjectNode) jRule;
                        Long ruleId = 0L;
                        JsonNode oRuleId = oRule.get("id");
                        if (oRuleId != null) {
                            String sRuleId = oRuleId.asText();
                            if (sRuleId != null) {
                                // ids starting with a non-digit are treated as new rules (id 0)
                                sRuleId = sRuleId.replaceAll("^\\D+.*", "");
                                // A value such as "12" becomes 12. A value starting with a
                                // non-digit becomes 0. Text like "12a" makes parseLong throw,
                                // which ends in UNABLE_TO_UPDATE_SETTINGS.
                                ruleId = sRuleId.equals("") ? 0 : Long.parseLong(sRuleId);
                                // Only positive ids are recorded as rules to keep. An id of 0
                                // marks a rule to insert.
                                if(ruleId > 0){
                                    toDeleteIds.add(ruleId);
                                }
                            }
                        }

                        oRule.put("id", ruleId);
                        // The nested setting object is stored as its JSON text, with "{}" when it
                        // is absent, because the rule is converted from this node.
                        oRule.put("setting", jRule.get("setting") != null ? jRule.get("setting").toString() : "{}");

                        Shop_rule rule = mapper.convertValue(oRule, Shop_rule.class);
                        toDeleteTypes.remove(rule.getRule_type());

                        Shop_rule clonedShop_rule = mapper.convertValue(oRule, Shop_rule.class);
                        toDeleteTypes.remove(clonedShop_rule.getRule_type());

                        // A separate copy feeds ShopRule, so the setting it normalizes is written
                        // back onto the rule without reusing the object ShopRule was built from.
                        ShopRule r = new ShopRule(clonedShop_rule);
                        if (r.getShopSetting() != null) {
                            rule.setSetting( mapper.convertValue(r.getShopSetting(), JsonNode.class).toString() );
                        }

                        parsedRules.add(rule);

                    }

                    // Adds 0 so the keep-list handed to the delete queries is never empty. Id 0
                    // never matches a stored rule because only positive ids are added above.
                    if(toDeleteIds.size() == 0){
                        toDeleteIds.add(0L);
                    }

                    logger.info("found {} rules to update", parsedRules);

                    List<Shop_rule> toDelete = shop_ruleDAO.getRulesToDelete(shop_catalog, toDeleteIds, toDeleteTypes);
                    logger.info("for rule types to delete {} found {} rules to be deleted", toDeleteTypes, toDelete.size());

                    boolean needToRecalculateState = false;

                    // Before the rules are deleted, they are matched against the catalog so that
                    // their effect can still be undone. A filter rule only switches
                    // needToRecalculateState. Any other rule contributes the product ids it
                    // matched.
                    if (toDelete.size() > 0) {
                        companyBaseDAO.setDbName(company.getDb_sr_company());
                        for(Shop_rule rule: toDelete) {
                            ShopRule sRule = new ShopRule(rule);
                            if ("filter".equalsIgnoreCase(rule.getRule_type())) {
                                // Once needToRecalculateState is true it cannot become false
                                // again, so further filter matching is skipped to save the query.
                                if (!needToRecalculateState) {
                                    needToRecalculateState |= sRule.match(companyBaseDAO.toBaseDAO(), shop_catalog).size() > 0;
                                }
                            } else {
                                productIdsToUpdate.addAll(sRule.match(companyBaseDAO.toBaseDAO(), shop_catalog));
                            }
                        }

                        int countDeleted = shop_ruleDAO.deleteByInverseIdsAndTypes(shop_catalog, toDeleteIds, toDeleteTypes);
                        logger.info("Deleted {} rules", countDeleted);
                    }

                    logger.info("found {} productIdsToUpdate affected by rules to be deleted", productIdsToUpdate.size());
                    logger.info("needToRecalculateState is {} affected by rules to be deleted", needToRecalculateState);

                    for (Shop_rule rule : parsedRules) {

                        rule.setShop_catalog(shop_catalog.getId());

                        if (rule.getId() == 0) {
                            // A new non-filter rule with priority 0 is the default for its type.
                            // If a default already exists, that row is overwritten instead of a
                            // second default being inserted.
                            if (rule.getPriority() == 0 && !"filter".equalsIgnoreCase(rule.getRule_type())) {
                                Shop_rule previousDefault = shop_ruleDAO.getDefaultRuleByTypeForShop(id, rule.getRule_type());
                                if (previousDefault != null) {
                                    rule.setId(previousDefault.getId());

                                    Shop_rule oldRuleEntity = shop_ruleDAO.getShop_rule(rule.getId());
                                    boolean hasRuleChanged = hasRuleChanged(rule, oldRuleEntity);

                                    // A changed default rule counts as a catalog change, which
                                    // later forces an update of the whole shop catalog.
                                    hasCatalogChanged = hasCatalogChanged || hasRuleChanged;

                                    shop_ruleDAO.update(previousDefault.getId(), rule);

                                    ShopRule sRule = new ShopRule(rule);

                                    if (hasRuleChanged) {
                                        if (rule.getRule_type().equals("filter")) {
                                            if (!needToRecalculateState) {
                                                needToRecalculateState |= sRule.match(companyBaseDAO.toBaseDAO(), shop_catalog).size() > 0;
                                            }
                                        } else {
                                            productIdsToUpdate.addAll(sRule.match(companyBaseDAO.toBaseDAO(), shop_catalog));
                                        }
                                    }
                                } else {
                                    shop_ruleDAO.insert(rule);
                                    ShopRule sRule = new ShopRule(rule);
                                    if (rule.getRule_type().equals("filter")) {
                                        if (!needToRecalculateState) {
                                            needToRecalculateState |= sRule.match(companyBaseDAO.toBaseDAO(), shop_catalog).size() > 0;
                                        }
                                    } else {
                                        productIdsToUpdate.addAll(sRule.match(companyBaseDAO.toBaseDAO(), shop_catalog));
                                    }
                                }
                            } else {
                                shop_ruleDAO.insert(rule);
                                ShopRule sRule = new ShopRule(rule);
                                if (rule.getRule_type().equals("filter")) {
                                    if (!needToRecalculateState) {
                                        needToRecalculateState |= sRule.match(companyBaseDAO.toBaseDAO(), shop_catalog).size() > 0;
                                    }
                                } else {
                                    productIdsToUpdate.addAll(sRule.match(companyBaseDAO.toBaseDAO(), shop_catalog));
                                }
                            }
                        } else {
                            Shop_rule oldRuleEntity = shop_ruleDAO.getShop_rule(rule.getId());
                            // Rule ids that do not exist or that belong to another shop catalog
                            // are skipped, so a request cannot update rules outside this catalog.
                            if (oldRuleEntity == null || !Objects.equals(oldRuleEntity.getShop_catalog(), shop_catalog.getId())) {
                                continue;
                            }
                            boolean hasRuleChanged = hasRuleChanged(rule, oldRuleEntity);
                            shop_ruleDAO.update(rule.getId(), rule);
                            ShopRule sRule = new ShopRule(rule);
                            if (hasRuleChanged) {
                                if (rule.getRule_type().equals("filter")) {
                                    if (!needToRecalculateState) {
                                        needToRecalculateState |= sRule.match(companyBaseDAO.toBaseDAO(), shop_catalog).size() > 0;
                                    }

                                    // The old version of the rule is matched too, so products that
                                    // only matched before the edit are also re-evaluated.
                                    if (!needToRecalculateState) {
                                        ShopRule sOldRule = new ShopRule(oldRuleEntity);
                                        needToRecalculateState |= sOldRule.match(companyBaseDAO.toBaseDAO(), shop_catalog).size() > 0;
                                    }
                                } else {
                                    productIdsToUpdate.addAll(sRule.match(companyBaseDAO.toBaseDAO(), shop_catalog));
                                    ShopRule sOldRule = new ShopRule(oldRuleEntity);
                                    productIdsToUpdate.addAll(sOldRule.match(companyBaseDAO.toBaseDAO(), shop_catalog));
                                }
                            }
                        }
                    }
                    logger.info("Updated/inserted {} rules", parsedRules.size());

                    ObjectNode out = JsonNodeFactory.instance.objectNode();

                    // A null projection list is passed here, while the activation update above
                    // passes an explicit column list.
                    shop_catalogDAO.update(shop_catalog, null);
                    logger.info("Updated shop_catalog");

                    // "has_filter_change" carries the activation flag, not needToRecalculateState.
                    out.set("has_filter_change", mapper.convertValue(hasBeenActivated, JsonNode.class));

                    logger.info("Before update listings: hasBeenActivated={} hasCatalogChanged={} productIdsToUpdate.size={} needToRecalculateState={}", hasBeenActivated, hasCatalogChanged, productIdsToUpdate.size(), needToRecalculateState);

                    UpdateListingAction updateListingAction = webCommonCore.buildUpdateListingAction(company);

                    // When the catalog was activated or its setting changed, every listing of the
                    // shop catalog is forced to update. Otherwise only the listings of the
                    // collected product ids are.
                    if (hasBeenActivated || hasCatalogChanged) {

                        logger.info("Update of listing.action online by shop_catalog {}", shop_catalog.getId());

                        UpdateListingAction.UpdateListingActionCtx ctx = updateListingAction.buildCtxByShopCatalog(shop_catalog);
                        Long listingUpdated = updateListingAction.forceListingToUpdate(ctx);
                        logger.info("setted listing.action='update' to {} listings", listingUpdated);

                        // A filter change or an activation recomputes listing actions for the
                        // whole shop and catalog pair. Otherwise a queue request is created only
                        // if listings were actually flagged and the run is live.
                        if(needToRecalculateState || hasBeenActivated){
                            logger.info("filter is changed or shop_catalog has been activated");

                            List<Long> catalogIds = new ArrayList<>();
                            catalogIds.add(shop_catalog.getCatalog());
                            List<Long> shopIds = new ArrayList<>();
                            shopIds.add(shop_catalog.getShop());

                            session.getAccount();

                            MessagesContainerList _messages = new MessagesContainerList();
                            CoreTimer coreTimer = new CoreTimerImpl("updateListingActions", _messages);
                            // Actions are applied only when the run is not simulated and the
                            // catalog is active.
                            webCommonCore.updateListingActions(catalogIds, shopIds, coreTimer, !simulate && "active".equalsIgnoreCase(shop_catalog.getStatus()), true);

                            for (String message : _messages.getMessages()) {
                                logger.trace("updateListingActions message: {}", message);
                            }

                            logger.info("updated listing actions for catalogIds {} and shopIds {}", catalogIds, shopIds);

                            out.set("action_updated", mapper.convertValue(true, JsonNode.class));

                        }else{
                            if(listingUpdated > 0){
                                if(!simulate && "active".equalsIgnoreCase(shop_catalog.getStatus())) {
                                    logger.info("filter is not changed");

                                    session.getAccount();
                                    Optional<Run_request> rr = webCommonCore.createListingQueueRequest(Arrays.asList(shop_catalog.getId()), "shop_catalog");

                                    logger.info("created listing queue request for listings {}", listingUpdated);
                                    // run_request is 0 when no request was created.
                                    out.put("run_request", rr.map(Run_request::getId).orElse(0L));

                                }
                            }
                        }

                    } else {
                        if (needToRecalculateState || productIdsToUpdate.size() > 0) {
                            logger.info("needToRecalculateState: {}", needToRecalculateState);
                            logger.info("productIdsToUpdate.size {}", productIdsToUpdate.size());

                            boolean updateListingActionsHasBeenCreated = false;
                            if (needToRecalculateState) {
                                logger.info("filter is changed");

                                List<Long> catalogIds = new ArrayList<>();
                                catalogIds.add(shop_catalog.getCatalog());
                                List<Long> shopIds = new ArrayList<>();
                                shopIds.add(shop_catalog.getShop());

                                session.getAccount();
                                MessagesContainerList _messages = new MessagesContainerList();
                                CoreTimer coreTimer = new CoreTimerImpl("updateListingActions", _messages);
                                webCommonCore.updateListingActions(catalogIds, shopIds, coreTimer, !simulate && "active".equalsIgnoreCase(shop_catalog.getStatus()), true);
                                updateListingActionsHasBeenCreated = true;

                                for (String message : _messages.getMessages()) {
                                    logger.info("updateListingActions message: {}", message);
                                }

                                logger.info("updated listing actions for catalogIds {} and shopIds {}", catalogIds, shopIds);
                                logger.info("updated listing actions");
                            }

                            Set<Long> listingIds = new HashSet<>(productIdsToUpdate.size(), 10L + Math.round(productIdsToUpdate.size() / 0.75));
                            // Product ids are sent in batches of 10000 to bound the size of each
                            // query. The set merges listings that are returned more than once.
                            for (List<Long> productIdList : Lists.partition(List.copyOf(productIdsToUpdate), 10000)) {
                                listingIds.addAll(listingDAO.getByProductIds(productIdList, shop_catalog.getShop(), shop_catalog.getCatalog()));
                            }

                            logger.info("Loaded {} listingIds", listingIds.size());

                            if (listingIds.size() > 0) {
                                Long listingUpdated = 0L;
                                logger.info("Update of listing.action online by {} listings partitioned by {}", listingIds.size(), 10000);
                                for (List<Long> listingIdsPartitioned : Lists.partition(List.copyOf(listingIds), 10000)) {
                                    UpdateListingAction.UpdateListingActionCtx ctx = updateListingAction.buildCtxByListingIds(listingIdsPartitioned);
                                    listingUpdated += updateListingAction.forceListingToUpdate(ctx);
                                }
                                logger.info("setted listing.action='update' to {} listings", listingUpdated);

                                // Listings whose errors were reset also count, so a queue request
                                // can be created even when no listing action changed.
                                listingUpdated += webCommonCore.resetErrorForListings(company, listingIds);

                                // No queue request is created when updateListingActions already
                                // ran for this shop and catalog.
                                if(!updateListingActionsHasBeenCreated && listingUpdated > 0 && !simulate && "active".equalsIgnoreCase(shop_catalog.getStatus())) {

                                    Optional<Run_request> rr = null;
                                    session.getAccount();
                                    rr = webCommonCore.createListingQueueRequest(Arrays.asList(shop_catalog.getId()), "shop_catalog");

                                    logger.info("created listing queue request for listings {}", listingUpdated);
                                    out.put("run_request", rr.map(Run_request::getId).orElse(0L));
                                }
                            }
                        }
                    }

                    logger.info("end");
                    out.set("catalog", shop_catalog.getSetting());
                    out.set("rules", mapper.convertValue(parsedRules, JsonNode.class));
                    res.setRoot(out);
                    res.setSuccess(true);

                    // This runs only after the whole update has succeeded. Any exception before it
                    // skips this step.
                    catalogDAO.updateCatalogAsActive(shop_catalog.getCatalog());

                } catch (BaseException e) {
                    // Business errors are passed through with their own key and context.
                    throw new WebBaseException(HttpStatus.OK, e);
                } catch (Exception e) {
                    String message = e.getLocalizedMessage();

                    try {
                        ObjectMapper mapper = new ObjectMapper();
                        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

                        // Only a message that holds JSON with object_key, object_context and
                        // object_data is turned into a structured error. Any other message, or a
                        // failure while parsing it, falls back to UNABLE_TO_UPDATE_SETTINGS.
                        JsonNode exception = mapper.readValue(message, JsonNode.class);
                        if (exception != null) {
                            HashMap<String, Object> args = mapper.convertValue(exception.get("object_data"), new TypeReference<HashMap<String, Object>>() {
                            });

                            // Each "_word_" in the key is wrapped in braces. For example,
                            // "LIMIT_max_REACHED" becomes "LIMIT{_max_}REACHED".
                            BaseException be = new BaseException(exception.get("object_key").asText().replaceAll("_([a-zA-Z0-9]+)_", "{_$1_}"), exception.get("object_context").asText(), message, args);
                            throw new WebBaseException(HttpStatus.OK, be);
                        } else {
                            throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_UPDATE_SETTINGS", "sr_company_ws.error.catalog", message, e);
                        }
                    } catch (WebBaseException e1) {
                        // The error built in the try block is rethrown unchanged, so the generic
                        // handler below does not replace it.
                        throw e1;
                    } catch (Exception e1) {
                        throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_UPDATE_SETTINGS", "sr_company_ws.error.catalog", message, e);
                    }
                }

                return new ResponseEntity(res, HttpStatus.OK);
            }
            throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
        }

        throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

    }

}
