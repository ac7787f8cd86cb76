package com.veldeza.company.ws.controller;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.cache.LoadingCache;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.Response;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop;
import com.veldeza.common.model.db.company.Shop_catalog;
import com.veldeza.common.model.db.company.Shop_category_map;
import com.veldeza.common.model.db.company.Shop_rule;
import com.veldeza.common.model.db.master.Channel_category;
import com.veldeza.common.model.db.master.Channel_category_attribute_value;
import com.veldeza.common.model.db.master.Channel_payment;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Setting;
import com.veldeza.common.shop.rules.ShopRuleOnListingService;
import com.veldeza.common.timer.CoreTimer;
import com.veldeza.common.timer.CoreTimerNoopImpl;
import com.veldeza.company.ws.dao.ProductDAO;
import com.veldeza.company.ws.dao.Shop_catalogDAO;
import com.veldeza.company.ws.dao.Shop_category_mapDAO;
import com.veldeza.company.ws.view.ChannelCategoryAttributeView;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.dao.Channel_categoryDAO;
import com.veldeza.master.ws.dao.Channel_paymentDAO;
import com.veldeza.master.ws.dao.SettingDAO;
import com.veldeza.master.ws.dao.ShopDAO;
import com.veldeza.webcommon.WebCommonUtils;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/catalog")
public class CatalogController {

    @GetMapping("/{type}/fields")
    public Object getCatalogTemplateFields(@PathVariable String type, Pagination pagination, @RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {
        var res = new Response<>();
        res.setSuccess(false);
        if (session.isLogged()) {
            if (commonUtils.checkPermission("pre_sales")) {
                // Start -1 and limit -1 are passed to the pagination so the full field list is
                // returned without paging.
                pagination.setStart(-1L);
                pagination.setLimit(-1);

                Setting defaultSettings = settingDAO.getSetting("pre-sales-template", "meta_template");
                if (defaultSettings == null) throw new WebBaseException(HttpStatus.OK, "META_SETTING_KEY_NOT_FOUND", "sr_company_ws.error.setting");
                // The field list for this type comes from the child setting
                // "pre-sales-template-product-<type>" under the "pre-sales-template" meta_template
                // setting. For example, type "body" reads "pre-sales-template-product-body".
                var defaultTypedSettings = CommonUtils.searchSettingForEntity(defaultSettings.getSetting().get("children"), "pre-sales-template-product-" + type);
                logger.debug("defaultTypedSettingsValues: {}", defaultTypedSettings);

                var fields = defaultTypedSettings.get("allowedValues");
                var oFields = JsonNodeFactory.instance.arrayNode();
                // Each field's "label" is translated for display and also sent unchanged as
                // "name". The frontend uses "name" as the stable key.
                for (var field : fields) {
                    ObjectNode oNode = JsonNodeFactory.instance.objectNode();
                    var label = commonUtils.translate(field.get("label").asText(), "sr_company_ws.catalog");
                    oNode.put("label", label);
                    oNode.set("name", field.get("label"));
                    oNode.set("value", field.get("value"));
                    oFields.add(oNode);
                }
                res.setRoot(oFields);

                res.setSuccess(true);
                res.setPagination(pagination);
            } else {
                throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
            }
        } else {
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
        }

        return new ResponseEntity<>(res, HttpStatus.OK);
    }

    @PostMapping("/shop/{id}/simulate/{type}")
    public ResponseEntity<Response> simulate(@PathVariable Long id, @PathVariable String type, @RequestBody ObjectNode body) throws WebBaseException {
        if (!session.isLogged()) {
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
        }
        if (!commonUtils.checkPermission("pre_sales")) {
            throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
        }

        // A missing or blank template returns success with an empty list, without loading the
        // catalog.
        String template = body.path("template").asText("");
        if (template.equals("")) {
            Response res = new Response();
            res.setSuccess(true);
            res.setRoot(List.of());

            return new ResponseEntity<>(res, HttpStatus.OK);
        }

        try {
            Shop_catalog shop_catalog = shop_catalogDAO.getShop_catalog(id);
            if (shop_catalog == null) throw new WebBaseException(HttpStatus.OK, "SHOP_CATALOG_NOT_FOUND", "sr_company_ws.error.catalog");

            Map<String, Method> productInterpolationMap = null;
            Map<String, Method> categoryInterpolationMap = null;
            List<String> root = new ArrayList();
            String ret = "";
            switch (type) {
                case "title":
                default:
                    break;
                // Only "template" builds a preview; "title", and any other type, falls through
                // with an empty result list, so the response reports failure with the "No product"
                // message.
                case "template":
                    // Pick the products to simulate on, then collect the getters used to fill the template
                    HashMap<String, Method> productInfoGets = null;
                    HashMap<String, Method> shopCategoryMapInfoGets = null;
                    List<Product> products = null;
                    // A catalog_rule in the body narrows the preview to the first product that
                    // rule matches in this catalog. If nothing matches, products stays null and
                    // the fallback below applies.
                    if (body.hasNonNull("catalog_rule")) {
                        Company company = session.getCompany();
                        CoreTimer coreTimer = new CoreTimerNoopImpl();
                        LoadingCache<Long, Shop_catalog> cacheShopCatalog = ShopRuleOnListingService.buildCacheShopCatalog(companyBaseDAO);
                        ShopRuleOnListingService service = new ShopRuleOnListingService(companyBaseDAO, company, coreTimer, cacheShopCatalog);
                        ObjectMapper mapper = new ObjectMapper();
                        Shop_rule rule = new Shop_rule(body.withObjectProperty("catalog_rule"));
                        List<Long> productsThatMatch = service.getProductsMatching(List.of(rule), shop_catalog.getCatalog());
                        if (productsThatMatch.size() > 0) products = List.of(productDAO.getProductEntity(productsThatMatch.get(0)));
                    }
                    // Fallback order: products linked to this shop and catalog first, then every
                    // product in the catalog. If both are empty, the loop adds nothing and the
                    // response reports failure.
                    if (products == null) {
                        products = productDAO.getProductsByShopCatalog(shop_catalog.getShop(), shop_catalog.getCatalog());
                        if (products.isEmpty()) {
                            products = productDAO.getProductsByCatalog(shop_catalog.getCatalog());
                        }
        
                    }

                    // Builds two maps from template placeholder (lower-cased label) to getter.
                    // Only fields whose setting value names a readable bean property of Product or
                    // Shop_category_map are included.
                    try {
                        BeanInfo productInfo = null, shopCategoryMapInfo = null;
                        productInfo = Introspector.getBeanInfo(Product.class);
                        shopCategoryMapInfo = Introspector.getBeanInfo(Shop_category_map.class);
                        productInfoGets = new HashMap<>();
                        shopCategoryMapInfoGets = new HashMap<>();
                        for (PropertyDescriptor propertyDesc : productInfo.getPropertyDescriptors()) {
                            if (propertyDesc.getReadMethod() != null) {
                                    productInfoGets.put(propertyDesc.getName(), propertyDesc.getReadMethod());
                            }
                        }
                        for (PropertyDescriptor propertyDesc : shopCategoryMapInfo.getPropertyDescriptors()) {
                            if (propertyDesc.getReadMethod() != null) {
                                    shopCategoryMapInfoGets.put(propertyDesc.getName(), propertyDesc.getReadMethod());
                            }
                        }

                        productInterpolationMap = new HashMap<>();
                        categoryInterpolationMap = new HashMap<>();
                        // These args are filled but never passed anywhere. The setting is read by
                        // key and type in the next statement.
                        MapSqlParameterSource args = new MapSqlParameterSource();
                        args.addValue("object_key", "pre-sales-template");
                        args.addValue("object_type", "meta_template");
                        var defaultTypedSettings = CommonUtils.searchSettingForEntity(settingDAO.getSetting("pre-sales-template", "meta_template").getSetting().get("children"), "pre-sales-template-product-body");
                        var fields = defaultTypedSettings.get("allowedValues");
                        for (var field : fields) {
                            // Setting values look like "sr_company.product.x" or
                            // "sr_company.shop_category_map.y". After stripping the prefix,
                            // "product.x" is looked up on Product and anything else on
                            // Shop_category_map.
                            String _key = field.get("label").asText(), _value = field.get("value").asText().replace("sr_company.", "");
                            // Product fields take priority and skip the category lookup through
                            // continue, so a label maps to at most one of the two maps.
                            if (_value.startsWith("product.")) {
                                _value = _value.replace("product.", "");
                                if (productInfoGets.containsKey(_value)) productInterpolationMap.put(_key.toLowerCase(), productInfoGets.get(_value));
                                continue;
                            }
                            // Values without the "product." prefix are tried as Shop_category_map
                            // properties. If no such property exists, the label is dropped.
                            _value = _value.replace("shop_category_map.", "");
                            if (shopCategoryMapInfoGets.containsKey(_value)) categoryInterpolationMap.put(_key.toLowerCase(), shopCategoryMapInfoGets.get(_value));
                        }
                    } catch (Exception ex) {
                        productInterpolationMap = productInfoGets;
                        categoryInterpolationMap = shopCategoryMapInfoGets;
                    }

                    // Yields one filled template per product. The product's fields are applied
                    // first, then, if this shop has a category map for the product, its fields are
                    // applied to that result.
                    for (Product _product : products) {
                        Shop_category_map categoryMap = shop_category_mapDAO.getByProduct(id, _product);
                        ret = CommonUtils.fillTemplate(template, _product, productInterpolationMap);
                        if (null != categoryMap) ret = CommonUtils.fillTemplate(ret, categoryMap, categoryInterpolationMap);
                        root.add(ret);
                    }

                    break;
            }
            Response res = new Response<>();

            if (CollectionUtils.isEmpty(root)) {
                res.setSuccess(false);
                res.setRoot("No product was associated with the list, cannot simulate the template");
            }else {
                res.setSuccess(true);
                res.setRoot(root);
            }
            return new ResponseEntity<>(res, HttpStatus.OK);
        } catch (WebBaseException e) {
            throw e;
        } catch (BaseException e) {
            throw new WebBaseException(HttpStatus.OK, e);
        }
    }

    @GetMapping("/shop/{id}/channelpayment")
    public Object getCatalogChannelPayment(@PathVariable Long id, Pagination pagination, @RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {
        if (!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
        if (!commonUtils.checkPermission("pre_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
        pagination.setStart(-1L);
        pagination.setLimit(-1);

        // No null check on the shop catalog or the shop here. An unknown id fails inside these
        // calls instead of returning SHOP_CATALOG_NOT_FOUND.
        Shop_catalog shop_catalog = shop_catalogDAO.getShop_catalog(id);
        Shop shop = shopDAO.getShop(shop_catalog.getShop());

        MapSqlParameterSource args = new MapSqlParameterSource();
        // Payments are always sorted by name, whatever sort the client sent. They are filtered to
        // the channel of the shop that owns this catalog.
        pagination.setSort("[{\"property\":\"name\",\"direction\":\"ASC\"}]");
        args.addValue("channel", shop.getChannel());

        List<Channel_payment> channel_payment = channel_paymentDAO.getChannel_payments(args, pagination);

        Response res = new Response();
        res.setRoot(channel_payment);
        res.setSuccess(true);
        res.setPagination(pagination);

        return new ResponseEntity<>(res, HttpStatus.OK);
    }

    @GetMapping("/shop/{id}/category/{category_id}/categories_attributes")
    public Object getCatalogShopCategoriesAttributes(@PathVariable Long id, @PathVariable String category_id, @RequestParam(value = "node", required = false) String node, Pagination pagination, @RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {
        Response res = new Response();
        res.setSuccess(false);
        if (session.isLogged()) {
            if (commonUtils.checkPermission("pre_sales")) {
                try {
                    pagination.setStart(-1L);
                    pagination.setLimit(-1);
                    Shop_catalog shop_catalog = shop_catalogDAO.getShop_catalog(id);
                    Shop shop = shopDAO.getShop(shop_catalog.getShop());
                    List<ChannelCategoryAttributeView> channel_categories_attributes = channel_categoryDAO.loadChannelCategoryAttributeView(shop, category_id);
                    res.setRoot(channel_categories_attributes);

                    // The total is the size of the returned list, since paging is turned off
                    // above.
                    pagination.setTotal(channel_categories_attributes.size());
                    res.setSuccess(true);
                    res.setPagination(pagination);

                } catch (BaseException e) {
                    throw new WebBaseException(HttpStatus.OK, e);
                }
            } else {
                throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
            }
        } else {
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
        }

        return new ResponseEntity<>(res, HttpStatus.OK);
    }

    @GetMapping("/shop/{id}/category/{category_id}/categories_attributes/{attribute_code}/values")
    public Object getCatalogShopCategoriesAttributesValues(@PathVariable Long id, @PathVariable String category_id, @PathVariable String attribute_code, @RequestParam(value = "node", required = false) String node, Pagination pagination, @RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {
        Response res = new Response();
        res.setSuccess(false);
        if (session.isLogged()) {
            if (commonUtils.checkPermission("pre_sales")) {
                try {
                    pagination.setStart(-1L);
                    pagination.setLimit(-1);

                    Shop_catalog shop_catalog = shop_catalogDAO.getShop_catalog(id);
                    Shop shop = shopDAO.getShop(shop_catalog.getShop());
                    List<Channel_category_attribute_value> channel_categories_attributes_values = channel_categoryDAO.loadChannelCategoryAttributeValue(shop, category_id, attribute_code);
                    res.setRoot(channel_categories_attributes_values);

                    pagination.setTotal(channel_categories_attributes_values.size());
                    res.setSuccess(true);
                    res.setPagination(pagination);

                } catch (BaseException e) {
                    throw new WebBaseException(HttpStatus.OK, e);
                }
            } else {
                throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
            }
        } else {
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
        }

        return new ResponseEntity<>(res, HttpStatus.OK);
    }

    @GetMapping("/shop/{id}/categories")
    public Object getCatalogShopCategories(@PathVariable Long id, @RequestParam(value = "node", required = false) String node, Pagination pagination, @RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {
        Response res = new Response();
        res.setSuccess(false);
        if (session.isLogged()) {
            if (commonUtils.checkPermission("pre_sales")) {
                try {
                    pagination.setStart(-1L);
                    pagination.setLimit(-1);
                    Shop_catalog shop_catalog = shop_catalogDAO.getShop_catalog(id);
                    Shop shop = shopDAO.getShop(shop_catalog.getShop());

                    MapSqlParameterSource args = new MapSqlParameterSource();
                    List<String> conditions = new ArrayList<>();
                    pagination.setSort("[{\"property\":\"name\",\"direction\":\"ASC\"}]");
                    // Without a filter, the endpoint lists one tree level: children of "node", or
                    // top-level categories (null or empty parent_id) when node is absent or
                    // "root". With a filter, the matches are returned flat across all levels.
                    if (pagination.getFilter() == null || pagination.getFilter().size() == 0) {
                        conditions.add("IFNULL(parent_id,'') = :parent_id");
                        args.addValue("parent_id", (node != null && !node.equals("root")) ? node : "");
                    }
                    conditions.add("channel = :channel");
                    args.addValue("channel", shop.getChannel());
                    List<Channel_category> channel_categories = this.channel_categoryDAO.getChannel_categories(args, conditions, pagination, null);
                    ArrayNode categories = JsonNodeFactory.instance.arrayNode();

                    // An empty list returns early, so the attribute-count query never runs with no
                    // categories.
                    if (channel_categories.isEmpty()) {
                        res.setRoot(categories);

                        pagination.setTotal(categories.size());
                        res.setSuccess(true);
                        res.setPagination(pagination);
                        return new ResponseEntity<>(res, HttpStatus.OK);
                    }

                    Map<String, Object> idsWithAttributes = new HashMap();

                    try {
                        // category_ids is built but not used. The count query takes the category
                        // list itself.
                        List<String> category_ids = new ArrayList();
                        for (Channel_category category : channel_categories) {
                            category_ids.add(category.getCategory_id());
                         }
                        idsWithAttributes = channel_categoryDAO.loadChannelCategoryAttributeMapCategoryIdToCount(shop, channel_categories);
                    } catch (Exception ex) {
                        throw new WebBaseException(HttpStatus.OK, new BaseException("ERROR_CHECKING_CHANNEL_CATEGORY_ATTRIBUTES", "sr_company_ws.error.category", ex.getLocalizedMessage(), ex));
                    }

                    ObjectMapper mapper = new ObjectMapper();
                    for (Channel_category category : channel_categories) {
                        ObjectNode oCategory = mapper.convertValue(category, ObjectNode.class);
                        oCategory.put("id", category.getCategory_id());
                        // Filtered results are shown as a full path such as "Home > Kitchen >
                        // Knives", built by walking up parents until level 1. This costs one query
                        // per ancestor for each category.
                        if (pagination.getFilter() != null && pagination.getFilter().size() > 0) {
                            List<String> tokens = new ArrayList<>();
                            Channel_category lastCategory = category;
                            while (lastCategory != null) {
                                tokens.add(0, lastCategory.getName());
                                if (lastCategory.getCategory_level() > 1) {
                                    lastCategory = channel_categoryDAO.getChannel_categoryByCategoryId(lastCategory.getParent_id(), shop.getChannel());
                                } else {
                                    lastCategory = null;
                                }
                            }
                            oCategory.put("name", String.join(" > ", tokens));
                        }
                        // The category id is appended for display, for example "Knives [123]". The
                        // plain name is kept in "oname".
                        oCategory.put("name", oCategory.get("name").asText() + " [" + category.getCategory_id() + "]");
                        oCategory.put("oname", category.getName());
                        // A lone result is returned expanded so the tree opens it straight away.
                        oCategory.put("expanded", channel_categories.size() == 1);
                        oCategory.put("is_leaf", category.getIs_leaf() == 1);
                        // Filtered results are always marked as leaves, because they are a flat
                        // list and can't be expanded as tree nodes.
                        oCategory.put("leaf", category.getIs_leaf() == 1 || (pagination.getFilter() != null && pagination.getFilter().size() > 0));
                        if (null != idsWithAttributes && idsWithAttributes.containsKey(category.getCategory_id())) {
                            // Categories missing from the count map get 0. The count value is
                            // parsed from its string form because its numeric type comes back from
                            // the query unspecified.
                            oCategory.put("attributes", Long.parseLong(idsWithAttributes.get(category.getCategory_id()).toString()));
                        } else {
                            oCategory.put("attributes", 0L);
                        }

                        categories.add(oCategory);
                    }
                    res.setRoot(categories);

                    pagination.setTotal(categories.size());
                    res.setSuccess(true);
                    res.setPagination(pagination);

                } catch (BaseException e) {
                    throw new WebBaseException(HttpStatus.OK, e);
                }
            } else {
                throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
            }
        } else {
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
        }

        return new ResponseEntity<>(res, HttpStatus.OK);
    }

    private static final Logger logger = LoggerFactory.getLogger(CatalogController.class.getName());

    @Autowired
    private SessionManager session;

    @Autowired
    private WebCommonUtils commonUtils;

    @Autowired
    private Shop_catalogDAO shop_catalogDAO;
    @Autowired
    private ShopDAO shopDAO;
    @Autowired
    private Channel_paymentDAO channel_paymentDAO;
    @Autowired
    private SettingDAO settingDAO;
    @Autowired
    private ProductDAO productDAO;
    @Autowired
    private Shop_category_mapDAO shop_category_mapDAO;
    @Autowired
    private Channel_categoryDAO channel_categoryDAO;
    @Deprecated
    @Autowired
    @Qualifier("sr_company_baseDao")
    private CompanyBaseDao companyBaseDAO;
}
