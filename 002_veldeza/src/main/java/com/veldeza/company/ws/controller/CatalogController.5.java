package com.veldeza.company.ws.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.cache.LoadingCache;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.Response;
import com.veldeza.common.model.db.company.Catalog;
import com.veldeza.common.model.db.company.Run_request;
import com.veldeza.common.model.db.company.Shop;
import com.veldeza.common.model.db.company.Shop_catalog;
import com.veldeza.common.model.db.company.Shop_rule;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.shop.rules.ShopRuleOnListingService;
import com.veldeza.common.timer.CoreTimer;
import com.veldeza.common.timer.CoreTimerNoopImpl;
import com.veldeza.company.ws.dao.CatalogDAO;
import com.veldeza.company.ws.dao.Shop_catalogDAO;
import com.veldeza.company.ws.service.CatalogService;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.dao.ShopDAO;
import com.veldeza.webcommon.WebCommonUtils;
import com.veldeza.ws.core.WebCommonCore;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/catalog")
public class CatalogController {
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
    private ShopDAO shopDAO;

    @Autowired
    private CatalogService catalogService;

    @Deprecated
    @Autowired
    @Qualifier("sr_company_baseDao")
    private CompanyBaseDao companyBaseDAO;

    /**
     * Builds the translated message for a catalog that still has a running import, with the
     * Italian text as the fallback when no translation is found.
     */
    private String getWorkingImportsRunningErrorMessage(Long catalogId, String catalogName) {
        return commonUtils.translate(
            "CATALOG_DELETE_ERROR_RUNNING_REQUESTS",
            "sr_company_ws.error.catalog",
            Map.of("catalogId", catalogId, "catalogName", catalogName),
            "E' in corso un'importazione del catalogo {catalogId} - {catalogName}, riprovare più tardi");
    }


    @GetMapping("/{id}/categories/{level}")
    @Deprecated
    public ResponseEntity<Response<List<Map<String, Object>>>> getCatalogCategories(
        @PathVariable Long id, @PathVariable Integer level, @RequestParam String parent, Pagination pagination, @RequestParam(value = "projections", required = false) List<String> projections)
            throws WebBaseException {
        // Every endpoint checks login before permission, so an anonymous caller always gets
        // USER_NOT_LOGGED.
        if (!session.isLogged())
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

        if (!commonUtils.checkPermission("pre_sales"))
            throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");

        try {
            // The last argument is true here and false in the light variant; it is the only
            // difference between the two endpoints.
            List<Map<String, Object>> response = catalogDAO.getCatalogCategories(id, level, parent, pagination, true);
            Response<List<Map<String, Object>>> res = new Response<>();
            res.setSuccess(true);
            res.setRoot(response);
            res.setPagination(pagination);
            return new ResponseEntity<>(res, HttpStatus.OK);
        } catch (BaseException e) {
            throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_GET_CATALOG_CATEGORIES",
                    "sr_company_ws.error.catalog", e.getOriginalMessage(), e.getException());
        } catch (Exception e) {
            throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_GET_CATALOG_CATEGORIES",
                    "sr_company_ws.error.catalog", e.getLocalizedMessage(), e);
        }
    }

    @GetMapping("/{id}/categories_light/{level}")
    public ResponseEntity<Response<List<Map<String, Object>>>> getCatalogCategoriesLight(
        @PathVariable Long id, @PathVariable Integer level, @RequestParam String parent, Pagination pagination, @RequestParam(value = "projections", required = false) List<String> projections)
            throws WebBaseException {
        if (!session.isLogged())
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

        if (!commonUtils.checkPermission("pre_sales"))
            throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");

        try {
            List<Map<String, Object>> response = catalogDAO.getCatalogCategories(id, level, parent, pagination, false);
            Response<List<Map<String, Object>>> res = new Response<>();
            res.setSuccess(true);
            res.setRoot(response);
            res.setPagination(pagination);
            return new ResponseEntity<>(res, HttpStatus.OK);
        } catch (BaseException e) {
            throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_GET_CATALOG_CATEGORIES",
                    "sr_company_ws.error.catalog", e.getOriginalMessage(), e.getException());
        } catch (Exception e) {
            throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_GET_CATALOG_CATEGORIES",
                    "sr_company_ws.error.catalog", e.getLocalizedMessage(), e);
        }
    }

    @GetMapping("/{id}/mappedfields")
    public Object getCatalogMappedFields(@PathVariable Long id, Pagination pagination, @RequestParam(value = "projections", required = false) List<String> projections)
            throws WebBaseException {

        // Unlike the other getters, DAO errors here are not wrapped, so they propagate as they are
        // thrown.
        Response res = new Response<>();
        res.setSuccess(false);

        if (!session.isLogged())
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

        if (!commonUtils.checkPermission("pre_sales"))
            throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");

        res.setSuccess(true);
        res.setRoot(catalogDAO.getCatalogMappedFields(id, pagination));
        res.setPagination(pagination);
        return new ResponseEntity<>(res, HttpStatus.OK);
    }

    @Transactional(value = "companyTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = { Exception.class })
    @PutMapping("/shop/{id}")
    public Object activateAndQueueShopCatalog(@PathVariable Long id, @RequestBody JsonNode setting) throws WebBaseException {

        Response res = new Response<>();
        res.setSuccess(false);

        if (!session.isLogged())
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

        if (!commonUtils.checkPermission("pre_sales"))
            throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");

        try {
            Shop_catalog shop_catalog = shop_catalogDAO.getShop_catalog(id);
            if (shop_catalog == null)
                throw new BaseException("SHOP_CATALOG_NOT_FOUND", "sr_company_ws.error.catalog");

            // Missing flags default to false; asBoolean() turns any non-boolean value into false.
            Boolean action_updated=false;
            if(setting.get("action_updated")!=null) action_updated = setting.get("action_updated").asBoolean();

            Boolean has_filter_change=false;
            if(setting.get("has_filter_change")!=null) has_filter_change = setting.get("has_filter_change").asBoolean();

            // Only a shop_catalog that is not yet active goes through the marketplace check and
            // the status update; one already active keeps its status and only gets the listing
            // step below.
            if (!"active".equalsIgnoreCase(shop_catalog.getStatus())) {
                Catalog catalog = catalogDAO.getCatalog(shop_catalog.getCatalog(), null);
                Shop shop = shopDAO.getShop(shop_catalog.getShop());
                // A marketplace catalog whose channel and credential both match the shop's would
                // list products back onto the marketplace they are imported from; that is refused
                // only while the catalog definition has a non-empty import_schedule.
                if (catalog.getCatalog_type().equalsIgnoreCase("marketplace") &&
                        (catalog.getChannel() != null && catalog.getCredential() != null) &&
                        (catalog.getChannel().equals(shop.getChannel()) && catalog.getCredential().equals(shop.getCredential()))) {
                    if (catalog.getDefinition().has("import_schedule") &&
                            catalog.getDefinition().get("import_schedule").size() > 0) {
                        throw new BaseException(
                                "SHOP_CATALOG_MARKETPLACE can't be activated on same marketplace if schedule is active",
                                "sr_company_ws.error.catalog");
                    }
                }
                // Only status and modified are passed as projections, so the update writes just
                // these two fields of the shop_catalog.
                List<String> projections = new ArrayList<>();
                projections.add("status");
                projections.add("modified");
                shop_catalog.setStatus("active");
                shop_catalog.setModified(new Date());
                shop_catalog = shop_catalogDAO.update(shop_catalog, projections);
            }
            // The update result replaces shop_catalog, so a null coming back from the DAO is
            // reported as not found rather than failing later on getCatalog().
            if (shop_catalog == null)
                throw new BaseException("SHOP_CATALOG_NOT_FOUND", "sr_company_ws.error.catalog");

            ObjectNode out = JsonNodeFactory.instance.objectNode();

            // A filter change with no action change only recomputes listing actions for this one
            // catalog and shop pair, and no run_request is created; every other combination,
            // including both flags missing, queues a listing request instead.
            if(!action_updated && has_filter_change ) {
                List<Long> catalogIds = new ArrayList<>();
                catalogIds.add(shop_catalog.getCatalog());
                List<Long> shopIds = new ArrayList<>();
                shopIds.add(shop_catalog.getShop());
                webCommonCore.updateListingActions(catalogIds, shopIds, null, true, true);
            }else{
                List<Long> ids = new ArrayList<>();
                ids.add(id);
                Optional<Run_request> rr = webCommonCore.createListingQueueRequest(ids, "shop_catalog");
                // The response carries run_request as 0 when no request was created, so clients
                // cannot tell that case apart from an id by the field's presence alone.
                out.put("run_request", rr.map(Run_request::getId).orElse(0L));
            }
            res.setRoot(out);
            res.setSuccess(true);
        } catch (BaseException e) {
            throw new WebBaseException(HttpStatus.OK, e);
        } catch (Exception e) {
            // parse exception raw to get json informations
            String message = e.getLocalizedMessage();
            try {
                ObjectMapper mapper = new ObjectMapper();
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                // A message that is not JSON, or is null, throws here and falls to the generic
                // UNABLE_TO_UPDATE_SETTINGS branch below.
                JsonNode exception = mapper.readValue(message, JsonNode.class);
                if (exception != null) {
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> args = mapper.convertValue(exception.get("object_data"),
                            new TypeReference<HashMap<String, Object>>() {
                            });
                    // The regex wraps each underscore-delimited token in braces, so "ERR_code_X"
                    // becomes "ERR{_code_}X", turning such tokens into placeholders filled from
                    // object_data.
                    BaseException be = new BaseException(
                            exception.get("object_key").asText().replaceAll("_([a-zA-Z0-9]+)_", "{_$1_}"),
                            exception.get("object_context").asText(), message, args);
                    throw new WebBaseException(HttpStatus.OK, be);
                } else {
                    throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_UPDATE_SETTINGS",
                            "sr_company_ws.error.catalog", message, e);
                }
            } catch (WebBaseException e1) {
                throw e1;
            } catch (Exception e1) {
                throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_UPDATE_SETTINGS",
                        "sr_company_ws.error.catalog", message, e);
            }
        }
        // On success the HTTP status is 200; errors are also raised with HttpStatus.OK, so callers
        // must check the success flag rather than the status code.
        return new ResponseEntity<>(res, HttpStatus.OK);
    }


    @Transactional(value = "companyTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = { Exception.class })
    @PutMapping("/shop/{id}/settings")
    public Object updateCatalogSettings(@PathVariable Long id, @RequestBody JsonNode setting) throws WebBaseException {
        if (!session.isLogged()) {
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
        }
        // Unlike the other endpoints, admins pass here even without the pre_sales permission.
        if (!commonUtils.isAdmin() && !commonUtils.checkPermission("pre_sales")) {
            throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
        }

        Response<ObjectNode> res = new Response<>();
        res.setSuccess(false);
        try {
            // The settings update itself, and any rollback under the transaction above, lives in
            // CatalogService; this method only maps its errors.
            ObjectNode out = catalogService.updateCatalogSettings(id, setting);
            res.setRoot(out);
            res.setSuccess(true);
        } catch (BaseException e) {
            throw new WebBaseException(HttpStatus.OK, e);
        } catch (Exception e) {
            // parse exception raw to get json informations
            String message = e.getLocalizedMessage();
            try {
                ObjectMapper mapper = new ObjectMapper();
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                // Same JSON error decoding as in activateAndQueueShopCatalog; the two blocks must
                // be changed together to keep error payloads consistent.
                JsonNode exception = mapper.readValue(message, JsonNode.class);
                if (exception != null) {
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> args = mapper.convertValue(exception.get("object_data"),
                            new TypeReference<HashMap<String, Object>>() {
                            });
                    BaseException be = new BaseException(
                            exception.get("object_key").asText().replaceAll("_([a-zA-Z0-9]+)_", "{_$1_}"),
                            exception.get("object_context").asText(), message, args);
                    throw new WebBaseException(HttpStatus.OK, be);
                } else {
                    throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_UPDATE_SETTINGS",
                            "sr_company_ws.error.catalog", message, e);
                }
            } catch (WebBaseException e1) {
                throw e1;
            } catch (Exception e1) {
                throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_UPDATE_SETTINGS",
                        "sr_company_ws.error.catalog", message, e);
            }
        }
        return new ResponseEntity<>(res, HttpStatus.OK);
    }
    

    /**
     * A partire da una stringa rappresentante la regola in formato JSON, calcola quanti prodotti del catalogo soddisfano detta regola.
     */
    @Transactional(value = "companyTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = { Exception.class })
    @GetMapping(value = "/shop_catalog/{id}/productsMatching")
    @Deprecated
    public Object ruleProductsMatching(@PathVariable Long id, @RequestParam(name = "rule") String ruleAsJsonString) throws WebBaseException{
        if (!session.isLogged())
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

        if (!commonUtils.checkPermission("pre_sales"))
            throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");

        // An unknown shop_catalog id yields a count of 0 rather than an error.
        Shop_catalog shop_catalog =  shop_catalogDAO.getShop_catalog(id);
        if (shop_catalog == null)
            return new ResponseEntity<>(0L, HttpStatus.OK);

        Company company = session.getCompany();
        CoreTimer coreTimer = new CoreTimerNoopImpl();
        // A fresh cache and service are built on every call, so nothing is shared between
        // requests.
        LoadingCache<Long, Shop_catalog> cacheShopCatalog = ShopRuleOnListingService.buildCacheShopCatalog(companyBaseDAO);
        ShopRuleOnListingService service = new ShopRuleOnListingService(companyBaseDAO, company, coreTimer, cacheShopCatalog);

        try {
            ObjectMapper om = new ObjectMapper();

            // The rule must be a JSON object; an array or scalar fails the cast with
            // ClassCastException, while malformed JSON is rethrown unchecked.
            ObjectNode json = (ObjectNode) om.readTree(ruleAsJsonString);
            Shop_rule rule = new Shop_rule(json);

            // The count is taken against the catalog linked to the shop_catalog, not the
            // shop_catalog id itself.
            Long res = service.countProductsMatching( Arrays.asList(rule), shop_catalog.getCatalog());
            return new ResponseEntity<>(res, HttpStatus.OK);
        }catch(IOException e){
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A partire dalla regola in formato JSON, calcola quanti prodotti del catalogo soddisfano detta regola.
     */
    @PostMapping(value = "/shop_catalog/{id}/productsMatching")
    public Object ruleProductsMatchingNew(@PathVariable Long id, @RequestBody ObjectNode ruleAsJson) throws WebBaseException{
        if (!session.isLogged())
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

        if (!commonUtils.checkPermission("pre_sales"))
            throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");

        Shop_catalog shop_catalog =  shop_catalogDAO.getShop_catalog(id);
        if (shop_catalog == null)
            return new ResponseEntity<>(0L, HttpStatus.OK);

        Company company = session.getCompany();
        CoreTimer coreTimer = new CoreTimerNoopImpl();
        LoadingCache<Long, Shop_catalog> cacheShopCatalog = ShopRuleOnListingService.buildCacheShopCatalog(companyBaseDAO);
        ShopRuleOnListingService service = new ShopRuleOnListingService(companyBaseDAO, company, coreTimer, cacheShopCatalog);

        // The POST variant takes the rule as a body already bound to an ObjectNode, so malformed
        // JSON is rejected before this method runs.
        Shop_rule rule = new Shop_rule(ruleAsJson);

        Long res = service.countProductsMatching( Arrays.asList(rule), shop_catalog.getCatalog());
        return new ResponseEntity<>(res, HttpStatus.OK);
    }
}
