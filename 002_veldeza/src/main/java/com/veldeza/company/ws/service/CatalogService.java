/*
 * Edits catalogs and the shop catalogs built on them. updateCatalogSettings takes one JSON payload
 * for a shop catalog, optionally activates it, applies category-map and rule changes through the
 * DAOs while collecting what changed in a ShopCatalogChanges, then asks WebCommonCore for a
 * listing update or listing queue run request. upsertCatalog adjusts a catalog by its code and
 * type, inserts or updates it, and then, depending on the stored type, rebuilds the company
 * schedule and queues an import run request. checkCatalogLimit and getCatalogShops apply the same
 * configured product limit to marketplaces named in a global property.
 */
package com.veldeza.company.ws.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Suppliers;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.ShopCatalogChanges;
import com.veldeza.common.core.BaseRunRequestBuilder;
import com.veldeza.common.core.CatalogImportBuilder;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.company.Catalog;
import com.veldeza.common.model.db.company.Run_request;
import com.veldeza.common.model.db.company.Shop_catalog;
import com.veldeza.common.model.db.company.Shop_category_map;
import com.veldeza.common.model.db.company.Shop_rule;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.common.model.json.ShopRule;
import com.veldeza.company.data.repository.CompanyDataRepositorySupplier;
import com.veldeza.company.ws.dao.CatalogDAO;
import com.veldeza.company.ws.dao.ProductDAO;
import com.veldeza.company.ws.dao.Shop_catalogDAO;
import com.veldeza.company.ws.dao.Shop_category_mapDAO;
import com.veldeza.company.ws.dao.Shop_ruleDAO;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.dao.Catalog_templateDAO;
import com.veldeza.master.ws.dao.Run_scheduleDAO;
import com.veldeza.master.ws.dao.SettingDAO;
import com.veldeza.webcommon.WebCommonUtils;
import com.veldeza.ws.core.WebCommonCore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

/**
 * Spring component whose fields are all injected collaborators; request-specific values such as
 * the company and account are read from the SessionManager at call time rather than kept here.
 */
@Component
public class CatalogService {

	private static final Logger logger = LoggerFactory.getLogger(CatalogService.class.getName());

	/**
	 * Source of the current company, company id and account, read by updateCatalogSettings,
	 * upsertCatalog and the path setup inside upsertCatalog.
	 */
	@Autowired
	private SessionManager session;
	@Autowired
	private Shop_category_mapDAO shop_category_mapDAO;
	@Autowired
	private Shop_catalogDAO shop_catalogDAO;
	@Autowired
	private Shop_ruleDAO shop_ruleDAO;
	@Autowired
	private ProductDAO productDAO;
	@Autowired
	private CatalogDAO catalogDAO;
	@Autowired
	private WebCommonCore webCommonCore;
	@Autowired
	@Qualifier("sr_company_baseDao")
	private CompanyBaseDao companyBaseDAO;
	@Autowired
	private WebCommonUtils commonUtils;
	@Autowired
	private Catalog_templateDAO catalogTemplateDAO;
	@Autowired
    private Run_scheduleDAO runSchedulerDAO;
	@Autowired
	private SettingDAO settingDAO;

	
	
	
	/**
	 * Applies one settings payload to the shop catalog with the given id and returns a JSON
	 * summary. Reads the flags simulate, activate and reset_categories, the catalog setting
	 * object, and the categories and rules arrays. Category keys and added, changed or removed
	 * rules are collected into a ShopCatalogChanges; when it reports a change a listing update
	 * request is created, otherwise an active catalog outside simulation gets a listing queue
	 * request.
	 */
	public ObjectNode updateCatalogSettings(Long shopCatalogId, JsonNode setting) {
		try {
		logger.debug("CatalogService.updateCatalogSettings init: {}", new Date());
		Company company = session.getCompany();
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		// asBoolean converts whatever node is present; a missing key keeps the default false, and
		// the same holds for the two flags below.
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

		JsonNode catalog = setting.get("catalog");

		Shop_catalog shop_catalog = shop_catalogDAO.getShop_catalog(shopCatalogId);
		ShopCatalogChanges shopCatalogChanges = new ShopCatalogChanges();
		// Activation happens only when asked and the stored status is not already active (compared
		// ignoring case), so hasBeenActivated is true only when this call changed the status.
		if (shop_catalog == null)
			throw new BaseException("SHOP_CATALOG_NOT_FOUND", "sr_company_ws.error.catalog");
		else if (activate && !"active".equalsIgnoreCase(shop_catalog.getStatus())) {
			// The local reference is replaced by the value the status update returns; a null
			// result is caught by the check that follows.
			shop_catalog = updateShopCatalogStatus(shop_catalog, "active");
			shopCatalogChanges.setHasBeenActivated(true);
		} else {
			shopCatalogChanges.setHasBeenActivated(false);
		}
		if (shop_catalog == null)
			throw new BaseException("SHOP_CATALOG_NOT_FOUND", "sr_company_ws.error.catalog");

		logger.trace("updateCatalogSettings New Catalog: {}", catalog);
		logger.trace("updateCatalogSettings Old Catalog: {}", shop_catalog.getSetting());

		boolean hasCatalogChanged = false;
		// The whole catalog setting is replaced by the submitted object's JSON text; it is written
		// by the catalog update with a null projection list near the end.
		shop_catalog.setSetting(catalog.toString());

		// Collects the distinct category keys touched by this call, in first-seen order, as built
		// by addCategoryMap.
		List<String> categoryMap = new ArrayList<>();

		logger.trace("updateCatalogSettings before categories");
		// When resetting, the key of each existing map is recorded before all maps of this shop
		// catalog are deleted, so removed categories still appear in the change set.
		if (reset_categories) {
			Pagination pagination = new Pagination();
			pagination.setStart(-1L);
			pagination.setLimit(-1);
			List<Map<String, Object>> oldCategories = shop_category_mapDAO.getCatalogCategoriesMap(shopCatalogId,
					pagination, null);
			for (Map<String, Object> map : oldCategories) {
				// String concatenation turns a null category into the text null, so a map with
				// only category1 set to Shoes yields the key Shoes|null|null.
				addCategoryMap(categoryMap, "" + map.get("catalog_category1"), "" + map.get("catalog_category2"),
						"" + map.get("catalog_category3"));
			}
			logger.trace("CatalogService.updateCatalogSettings: before deleteByShopCatalog");
			shop_category_mapDAO.deleteByShopCatalog(shop_catalog);
			logger.trace("CatalogService.updateCatalogSettings: after deleteByShopCatalog");

		}

		// Each entry is converted to a Shop_category_map; entries whose converted id is null are
		// skipped entirely.
		ArrayNode categories = (ArrayNode) setting.get("categories");
		for (JsonNode category : categories) {
			if (category != null) {
				Shop_category_map shop_category_map = mapper.convertValue(category, Shop_category_map.class);
				if (shop_category_map.getId() != null) {
					// Removal reloads the stored row first so the recorded key reflects the stored
					// categories rather than the submitted ones, then deletes by id.
					if (category.get("remove") != null && category.get("remove").asBoolean()) {
						shop_category_map = shop_category_mapDAO.get(shop_category_map.getId());
						addCategoryMap(categoryMap, shop_category_map.getCatalog_category1(),
								shop_category_map.getCatalog_category2(), shop_category_map.getCatalog_category3());
						shop_category_mapDAO.delete(category.get("id").asLong());
					} else {
						// Names every submitted field except id; this list is handed to the upsert
						// as its columns.
						List<String> ps = new ArrayList<String>();

						for (Iterator<String> fieldNames = category.fieldNames(); fieldNames.hasNext();) {
							String fieldName = fieldNames.next();

							if (!fieldName.equals("id")) {
								ps.add(fieldName);
							}
						}
						// A positive id is an existing row and also gets a fresh modified time
						// added to the columns; an id of 0 or below is a new row and is tied to
						// this shop catalog instead.
						if (shop_category_map.getId() > 0) {

							ps.add("modified");
							shop_category_map.setModified(new Date());
						} else {
							shop_category_map.setShop_catalog(shopCatalogId);
						}
						shop_category_mapDAO.upsert(shop_category_map, ps);
						addCategoryMap(categoryMap, shop_category_map.getCatalog_category1(),
								shop_category_map.getCatalog_category2(), shop_category_map.getCatalog_category3());
					}
				}
			}
		}
		// Keys are handed over once, after every entry is processed, so keys from a reset and from
		// individual edits are merged without repeats.
		shopCatalogChanges.addCategories(categoryMap);

		logger.trace("updateCatalogSettings: after getAffectedProductIds");
		
		shop_ruleDAO.normalizeRulePriority(shop_catalog.getId());

		

		List<Shop_rule> parsedRules = new ArrayList<Shop_rule>();
		JsonNode rules = setting.get("rules");

		List<Long> toDeleteIds = new ArrayList<>();
		List<String> toDeleteTypes = new ArrayList<String>();
		// Starts with the lower-cased name of each field declared in Shop_rule.RULE_TYPE; each
		// submitted rule removes its type below, so what remains are types with no submitted rule.
		// List.remove drops one occurrence per call.
		for (Field type : Shop_rule.RULE_TYPE.class.getDeclaredFields()) {
			toDeleteTypes.add(type.getName().toLowerCase());
		}
		for (JsonNode jRule : rules) {
			ObjectNode oRule = (ObjectNode) jRule;
			Long ruleId = 0L;
			JsonNode oRuleId = oRule.get("id");
			if (oRuleId != null) {
				String sRuleId = oRuleId.asText();
				if (sRuleId != null) {
					// An id that starts with a non-digit is blanked and treated as new: "new_3"
					// becomes "" and ruleId 0, while "42" stays 42 and is added to toDeleteIds.
					sRuleId = sRuleId.replaceAll("^\\D+.*", "");
					ruleId = sRuleId.equals("") ? 0 : Long.parseLong(sRuleId);
					if (ruleId > 0) {
						toDeleteIds.add(ruleId);
					}
				}
			}
			// The parsed id replaces the submitted one, and the nested setting object is stored as
			// its JSON text, "{}" when absent, before conversion to Shop_rule.
			oRule.put("id", ruleId);
			oRule.put("setting", jRule.get("setting") != null ? jRule.get("setting").toString() : "{}");
			Shop_rule rule = mapper.convertValue(oRule, Shop_rule.class);

			logger.trace("updateCatalogSettings Rule Type: {}", rule.getRule_type());
			toDeleteTypes.remove(rule.getRule_type());
			// A second instance parsed from the same node is wrapped in ShopRule; when that yields
			// a shop setting, its JSON text replaces the setting on the rule that is saved.
			Shop_rule clonedShop_rule = mapper.convertValue(oRule, Shop_rule.class);
			toDeleteTypes.remove(clonedShop_rule.getRule_type());
			ShopRule r = new ShopRule(clonedShop_rule);
			if (r.getShopSetting() != null)
				rule.setSetting(mapper.convertValue(r.getShopSetting(), JsonNode.class).toString());
			parsedRules.add(rule);
		}

		// Keeps the id list non-empty for the two DAO calls below; 0 is the id this method gives
		// to rules with no stored id.
		if (toDeleteIds.size() == 0) {
			toDeleteIds.add(0L);
		}
		

		// Loading rules to delete
		logger.trace("updateCatalogSettings after categories before clean");
		// Rules returned here are inspected before deletion: a filter rule only sets the
		// filter-changed flag, any other rule is recorded through addOldRule.
		List<Shop_rule> toDelete = shop_ruleDAO.getRulesToDelete(shop_catalog, toDeleteIds, toDeleteTypes);

		if (toDelete.size() > 0) {
			for (Shop_rule rule : toDelete) {
				if ("filter".equalsIgnoreCase(rule.getRule_type())) {
					shopCatalogChanges.setFilterChanged(true);
				} else {
					shopCatalogChanges.addOldRule(rule);
				}
			}
			// Uses the same catalog, id list and type list as the lookup above, and runs only when
			// that lookup returned rows.
			shop_ruleDAO.deleteByInverseIdsAndTypes(shop_catalog, toDeleteIds, toDeleteTypes);

		}
	
		logger.trace("CatalogService.updateCatalogSettings after clean before update");
		
		// Rules without a stored id are either merged into the existing default rule of their type
		// or inserted; rules with an id are compared with the stored row and updated.
		// hasCatalogChanged turns true when a new default rule is inserted or a merged default
		// differs, and from then on later rules are no longer added to the change set one by one.
		for (Shop_rule rule : parsedRules) {
			// A null brands value is stored as an empty string.
			if (rule.getBrands() == null)
				rule.setBrands("");
			rule.setShop_catalog(shop_catalog.getId());
			if (rule.getId() == 0) {
				// A default here means priority 0 and not a filter; taking the existing default's
				// id makes the submission update that row instead of adding a second default of
				// the same type.
				if (rule.getPriority() == 0 && !"filter".equalsIgnoreCase(rule.getRule_type())) {
					Shop_rule previousDefault = shop_ruleDAO.getDefaultRuleByTypeForShop(shopCatalogId,
							rule.getRule_type());
					if (previousDefault != null) {
						rule.setId(previousDefault.getId());
						Shop_rule oldRuleEntity = shop_ruleDAO.getShop_rule(rule.getId());
						boolean hasRuleChanged = hasRuleChanged(rule, oldRuleEntity);
						hasCatalogChanged = hasCatalogChanged || hasRuleChanged;
						shop_ruleDAO.update(previousDefault.getId(), rule);
						if (rule.getRule_type().equals("filter") && hasRuleChanged) {
							shopCatalogChanges.setFilterChanged(true);
						} else {
							if (!hasCatalogChanged && hasRuleChanged) {
								shopCatalogChanges.addRule((previousDefault.getId()));
							}
						}
					} else {
						shop_ruleDAO.insert(rule);
						if (rule.getRule_type().equals("filter")) {
							shopCatalogChanges.setFilterChanged(true);
						} else {
							shopCatalogChanges.addRule((rule.getId()));
							hasCatalogChanged = true;
						}
					}
				} else {
					shop_ruleDAO.insert(rule);
					if (rule.getRule_type().equals("filter")) {
						shopCatalogChanges.setFilterChanged(true);
					} else if (!hasCatalogChanged) {
						shopCatalogChanges.addRule(rule.getId());
					}
				}
			} else {
				// The stored row is read before the update so hasRuleChanged compares against the
				// previous values; for a changed non-filter rule both its id and the previous row
				// are recorded.
				Shop_rule oldRuleEntity = shop_ruleDAO.getShop_rule(rule.getId());
				boolean hasRuleChanged = hasRuleChanged(rule, oldRuleEntity);
				shop_ruleDAO.update(rule.getId(), rule);
				if (rule.getRule_type().equals("filter") && hasRuleChanged) {
					shopCatalogChanges.setFilterChanged(true);
				} else {
					if (!hasCatalogChanged && hasRuleChanged) {
						
						shopCatalogChanges.addRule((rule.getId()));
						shopCatalogChanges.addOldRule(oldRuleEntity);
					}
				}
			}
		}

		

		logger.trace("updateCatalogSettings after update before save");
		ObjectNode out = JsonNodeFactory.instance.objectNode();
		// Persists the catalog with the setting assigned earlier; null is passed as the projection
		// list, unlike the status update, which names its columns.
		shop_catalogDAO.update(shop_catalog, null);
		logger.trace("CatalogService.updateCatalogSettings after save before run");
		shopCatalogChanges.setCatalogChanged(hasCatalogChanged);
		out.set("has_filter_change", mapper.convertValue(shopCatalogChanges.isHasBeenActivated(), JsonNode.class));
		// Queueing needs a non-simulated call and an active catalog, and is used only when no
		// change was collected; a collected change goes through the listing update request
		// instead.
		Boolean queueListings = !simulate && "active".equalsIgnoreCase(shop_catalog.getStatus());
		if (shopCatalogChanges.hasChanged()) {
			logger.trace("CatalogService.updateCatalogSettings before createUpdateListingActionsRequest");

			IAccount me = session.getAccount();
			// The request covers only this shop catalog; run_request is added to the output only
			// when a request was returned.
			Optional<Run_request> rq = webCommonCore.createUpdateListingActionsRequest(company,
					Arrays.asList(shop_catalog.getId()), shopCatalogChanges, me.getId());
			out.set("action_updated", mapper.convertValue(true, JsonNode.class));
			if (rq.isPresent()) {
				out.put("run_request", rq.get().getId());
			}
			logger.trace("CatalogService.updateCatalogSettings after createUpdateListingActionsRequest");

		} else if (queueListings) {
			logger.trace("CatalogService.updateCatalogSettings before createListingQueueRequest:");

			List<Long> objectIds = null;

			String objectType = null;
			objectIds = Arrays.asList(shop_catalog.getId());
			objectType = "shop_catalog";
			Optional<Run_request> rr = webCommonCore.createListingQueueRequest(objectIds, objectType);

			// Reports 0 when no queue request was returned.
			out.put("run_request", rr.map(Run_request::getId).orElse(0L));

			logger.trace("CatalogService.updateCatalogSettings after createListingQueueRequest: ");
		}
		out.set("catalog", shop_catalog.getSetting());
		out.set("rules", mapper.convertValue(parsedRules, JsonNode.class));

		// Called with the parent catalog id on every call that reaches this point, whether or not
		// anything changed.
		catalogDAO.updateCatalogAsActive(shop_catalog.getCatalog());
		
		logger.trace("updateCatalogSettings end");
		return out;
		} catch (RuntimeException re) {
			logger.warn("Error during updateCatalogSettings for {} and {}",shopCatalogId,setting);
			throw re;
		}
	}

	/**
	 * Sets the status and a fresh modified time and passes just those two names as the projection
	 * list; returns the DAO's result, which updateCatalogSettings checks for null.
	 */
	public Shop_catalog updateShopCatalogStatus(Shop_catalog shop_catalog, String newStatus) {
		List<String> projections = new ArrayList<String>();
		projections.add("status");
		projections.add("modified");
		shop_catalog.setStatus(newStatus);
		shop_catalog.setModified(new Date());
		return shop_catalogDAO.update(shop_catalog, projections);
	}

	/**
	 * Compares both rules as Jackson trees after nulling created and modified in each, so
	 * differing timestamps alone do not count; any other difference, including the setting text,
	 * returns true. The isObject guard leaves a non-object conversion of the old rule untouched.
	 */
	private boolean hasRuleChanged(Shop_rule rule, Shop_rule oldRuleEntity) {
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		JsonNode newRule = mapper.convertValue(rule, JsonNode.class);

		((ObjectNode) newRule).putNull("created");
		((ObjectNode) newRule).putNull("modified");

		logger.trace(newRule.toString());
		JsonNode oldRule = mapper.convertValue(oldRuleEntity, JsonNode.class);
		if (oldRule.isObject()) {
			((ObjectNode) oldRule).putNull("created");
			((ObjectNode) oldRule).putNull("modified");
		}
		logger.trace(oldRule.toString());
		// TODO - setting diff
		return !newRule.equals(oldRule);
	}

	/**
	 * Builds the key category1|category2|category3 and appends it once; a repeated key is ignored,
	 * so the list acts as an ordered set found by linear scan.
	 */
	private void addCategoryMap(List<String> map, String category1, String category2, String category3) {
		String key = category1 + "|" + category2 + "|" + category3;
		if (!map.contains(key)) {
			map.add(key);
		}
	}

	/**
	 * Checks if max acceptable catalog products has been reached
	 * 
	 * @param marketplaceCode
	 * @param catalog
	 */
	public void checkCatalogLimit(String marketplaceCode, Long catalog) {
		// 15000 is passed as the fallback limit. Throws only when the catalog holds strictly more
		// products than the limit and the marketplace code is in the configured list: with 15000
		// as limit, 15001 products on a listed marketplace throws, 15000 does not. The error
		// carries HttpStatus.OK with the count and code as message arguments.
		Long maxAllowedProducts = commonUtils.getPropertyValueAsLong("global",
				"veldeza-defaults-pre-sales-import-products-limit", 15000L);
		String[] mps = commonUtils.getPropertyValueAsStringArray("global",
				"veldeza-defaults-pre-sales-limited-marketplace");
		Long catalogProducts = productDAO.countByCatalog(catalog);

		if (maxAllowedProducts.compareTo(catalogProducts) < 0 && ArrayUtils.contains(mps, marketplaceCode)) {
			throw new WebBaseException(HttpStatus.OK, "SHOP_CATALOG_NUM_PRODUCTS_EXCEEDED",
					"sr_company_ws.error.catalog", null, null, new Object[] { catalogProducts, marketplaceCode });
		}
	}
	
	/**
	 * Returns the shops using this catalog; a shop on a listed marketplace whose catalog exceeds
	 * the product limit gets a translated shopStatus message. An empty result returns at once
	 * without counting products. Failures in the check are logged and the list is returned with
	 * whatever statuses were set before the failure.
	 */
	public List<Map<String,Object>> getCatalogShops(Long catalog_id, Pagination pagination) {
		logger.info("getCatalogShops for catalog {}",catalog_id);
		List<Map<String, Object>> catalogShops = catalogDAO.getCatalogShops(catalog_id, pagination);
		if(catalogShops.isEmpty()) {
			logger.info("found no catalogShops");
			return catalogShops;
		}
		
		logger.info("found {} catalogShop", catalogShops.size());
		////////////// BEGIN - MAX PRODUCT NUMBER CHECK //////////////
		try {
			// Memoized so the product count query runs at most once per call, and only when a
			// listed marketplace is found.
			Supplier<Long> catalogProductsSupplier = Suppliers.memoize(()->
			{
				Long catalogProductsCount = productDAO.countByCatalog(catalog_id);
				logger.info("catalog contains {} products", catalogProductsCount);
				return catalogProductsCount;
				
			});
			Long maxAllowedProducts = commonUtils.getPropertyValueAsLong("global",
					"veldeza-defaults-pre-sales-import-products-limit", 15000L);
			String[] mps = commonUtils.getPropertyValueAsStringArray("global",
					"veldeza-defaults-pre-sales-limited-marketplace");
			
			for (Map<String, Object> shop_catalog : catalogShops) {
				String marketplaceCode = shop_catalog.get("marketplace_code").toString();
				if (ArrayUtils.contains(mps, marketplaceCode)) {
					Long catalogProducts = catalogProductsSupplier.get();
					if (maxAllowedProducts.compareTo(catalogProducts) < 0) {
						// Arguments keyed "0" and "1" hold the count and marketplace code, in the
						// same order as the argument array in checkCatalogLimit.
						HashMap<String, Object> args = new HashMap<String,Object>();
						args.put("0", catalogProducts);
						args.put("1",marketplaceCode);
						String body =commonUtils.translate("SHOP_CATALOG_NUM_PRODUCTS_EXCEEDED","sr_company_ws.error.catalog",args);
						shop_catalog.put("shopStatus",body );
					}
				}
			}
		}catch(Exception e) {
			logger.error("error loading cataogShops for {}",catalog_id,e);
		}
		return catalogShops;
	}
		
	/**
	 * Uses the session's company and account for the full overload below.
	 */
	public Catalog upsertCatalog(Catalog catalog, List<String> projections) throws WebBaseException {
		return upsertCatalog(session.getCompany(),session.getAccount(),catalog,projections);
	}
	
	/**
	 * Inserts the catalog when its id is 0, otherwise updates it with the given projections, after
	 * adjusting it by code and type; returns the catalog reloaded by id. Insert and update
	 * failures are rethrown as WebBaseException with HttpStatus.OK. The stored type then decides
	 * follow-up work; schedule, path and run request failures there are reported by admin email
	 * and do not fail the call.
	 */
	public Catalog upsertCatalog(Company company,IAccount account,Catalog inCatalog, List<String> projections) throws WebBaseException {
		// Hack for new catalog comparator to remove `http://www.` or `https://www.`
		// from the url textbox
		if (inCatalog.getCode().equals("SCABOO_COMPARATOR")) {
			ObjectNode setting = inCatalog.getSetting();
			setting.put("catalog-url", setting.get("catalog-url").asText()
					.replace("https://www.", "")
					.replace("http://www.", "")
					.replace("https://", "")
					.replace("http://", "")
					);
			if (setting.get("catalog-url").asText()
					.substring(setting.get("catalog-url").asText().length() - 1).equals("/")) {
				setting.put("catalog-url", setting.get("catalog-url").asText().substring(0,
						setting.get("catalog-url").asText().length() - 1));
			}
		}
		// A hub catalog is saved as a supplier catalog using the template looked up by the hub
		// custom code.
		if (inCatalog.getCatalog_type().equals("b2bhub")) {
			inCatalog.setCatalog_type("supplier");
			inCatalog.setCatalog_template(catalogTemplateDAO.getCatalog_templateByCode("B2BHUB_CUSTOM").getId());
		}
		// Hack for B2Bires to add the account's API token to setting.
		if (inCatalog.getCode().equals("B2Bires_WS_IT")) {
			// Each token entry whose context is api writes catalog-token, so with several such
			// entries the last one wins. The token is read from the session account, not the
			// account argument.
			ObjectNode accountTokens = (ObjectNode) session.getAccount().getTokens();
			JsonNode values = accountTokens.path("values");
			if (values.isArray()) {
				for (Iterator<JsonNode> it = values.iterator(); it.hasNext();) {
					JsonNode v = it.next();
					if (!"api".equals(v.path("context").asText("")))
						continue;
					ObjectNode catalogSetting = inCatalog.getSetting();
					catalogSetting.put("catalog-token", v.path("token").asText(""));
				}
			}
		}

		// Without an explicit template, the one whose code equals the catalog type is used.
		if (inCatalog.getCatalog_template() == null) {
			inCatalog.setCatalog_template(catalogTemplateDAO.getCatalog_templateByCode(inCatalog.getCatalog_type()).getId());
		}
		
		Catalog original =  null;
		boolean insert = false;
		Catalog catalog;
		// Id 0 marks a new catalog; both timestamps are set before the insert and the saved row is
		// reread using inCatalog's id afterwards.
		if (inCatalog.getId() == 0L) {
				insert = true;
				// INSERTING THE CATALOG
				try {
					inCatalog.setModified(new Date());
					inCatalog.setCreated(new Date());
					catalogDAO.insert(company, inCatalog);
					catalog = catalogDAO.getCatalogById(inCatalog.getId());
					
				} catch (BaseException e) {

					throw new WebBaseException(HttpStatus.OK, "COMPANY_CATALOG_INSERTION_ERROR", "sr_company_ws.error.catalog",
							e.getOriginalMessage(), e.getException());
				} 
		} else {
			try{
				// The stored version is read before updating so the custom and supplier branches
				// can compare old and new values; on insert original stays null and those
				// comparisons are skipped.
				original =  catalogDAO.getCatalog(inCatalog.getId(), null);
				inCatalog.setModified(new Date());
				catalogDAO.update(inCatalog, projections);
				catalog = catalogDAO.getCatalogById(inCatalog.getId());
			} catch (BaseException e) {

				throw new WebBaseException(HttpStatus.OK, "COMPANY_CATALOG_UPDATE_ERROR", "sr_company_ws.error.catalog",
						e.getOriginalMessage(), e.getException());
			} catch (Exception e) {
				throw new WebBaseException(HttpStatus.OK, "COMPANY_CATALOG_UPDATE_ERROR", "sr_company_ws.error.catalog",
						e.getLocalizedMessage(), e);
			}

		}
		// Runs for both insert and update, outside the error wrapping above.
		catalogDAO.updateCatalogAsActive(catalog.getId());
		// INSERTING IMPORT RUN REQUEST
		
		switch (catalog.getCatalog_type()) {
		  case "custom": {
				// Only on update: when the import schedule differs, existing catalog_import
				// schedule rows for this catalog are deleted before the company's pre_sales
				// schedule is rebuilt.
				if(original!=null) {
					boolean importScheduleChanged = isImportScheduleChanged(original,catalog);
					if (importScheduleChanged) {
						try {
							MapSqlParameterSource args = new MapSqlParameterSource();
							args.addValue("object_type", "catalog");
							args.addValue("object_ids", catalog.getId());
							args.addValue("operation", "catalog_import");
							runSchedulerDAO.delete(args);
						} catch (Exception e) {
							String message = "Unable to reset run_schedule for Custom Catalog: " + catalog.getId() + ": "
									+ e.getLocalizedMessage();
							commonUtils.sendAdminNotificationEmail("WARN", message, message, e);
						}
					}
				}
				try {
					webCommonCore.rebuildCompanySchedule(company, "pre_sales");
				} catch (Exception e) {
					String message = "Unable to rebuild Schedule for Custom Catalog: " + catalog.getId() + ": " + e.getLocalizedMessage();
					commonUtils.sendAdminNotificationEmail("WARN", message, message, e);
				}
			   // The import request goes through insertImportRunRequest, which reports failures
			   // instead of throwing.
			   CatalogImportBuilder catalogImportBuilder =
			   CatalogImportBuilder
					   .createForCatalog(company, catalog.getId())
						.withNoCache()
						.priority(1000)
						.idAccount(account.getId());
			   insertImportRunRequest(catalogImportBuilder); 
			    break;
		  }
			  case "danea":
				// Runs only on insert and queues no import. Folder and file names come from the
				// pre-sales-catalog meta template entries when present, else built-in names. With
				// catalog id 7 and company root R, catalog-url becomes
				// R/catalog/7/catalog_source/<basename>7.csv, image-path R/catalog/7/images and
				// catalog-path R/catalog/7/catalog_source; the url key is removed and the catalog
				// saved again.
				if (insert) {
					// EVALUATING AND SETTING THE URL FOR DANEA
					try {
						ObjectNode setting = catalog.getSetting();
						JsonNode imageFolder = CommonUtils.searchSettingForEntity(settingDAO
								.getSetting("pre-sales-catalog", "meta_template").getSetting().get("children"),
								"pre-sales-catalog-danea-settings-imagefolder");
						JsonNode catalogFolder = CommonUtils.searchSettingForEntity(settingDAO
								.getSetting("pre-sales-catalog", "meta_template").getSetting().get("children"),
								"pre-sales-catalog-danea-settings-catalogfolder");
						JsonNode filename = CommonUtils.searchSettingForEntity(settingDAO
								.getSetting("pre-sales-catalog", "meta_template").getSetting().get("children"),
								"pre-sales-catalog-danea-settings-filename");
						String imageDir = "images", catalogDir = "catalog_source", basename = "danea_catalog_";
						if (imageFolder != null) {
							imageDir = imageFolder.get("defaultValue").asText();
						}
						if (catalogFolder != null) {
							catalogDir = catalogFolder.get("defaultValue").asText();
						}
						if (filename != null) {
							basename = filename.get("defaultValue").asText();
						}
						String url = CompanyDataRepositorySupplier
								.getCompanyRootFolderByCompanyId(session.getCompanyId());

						setting.put("catalog-url", url + "/catalog/" + catalog.getId() + "/" + catalogDir + "/"
								+ basename + catalog.getId() + ".csv");
						setting.put("image-path", url + "/catalog/" + catalog.getId() + "/" + imageDir);
						setting.put("catalog-path", url + "/catalog/" + catalog.getId() + "/" + catalogDir);
						setting.remove("url");
						catalog.setModified(new Date());
						catalogDAO.update(catalog, projections);
					} catch (Exception e) {
						String message = "Unable to update Danea Catalog setting.url: " + catalog.getId() + ": "
								+ e.getLocalizedMessage();
						commonUtils.sendAdminNotificationEmail("WARN", message, message, e);
					}
				}
			    break;
			    
			  // Rebuilds the schedule and queues an import like the custom case, without the
			  // schedule comparison.
			  case "fattureincloud": {
					try {
						webCommonCore.rebuildCompanySchedule(company, "pre_sales");
					} catch (Exception e) {
						String message = "Unable to rebuild Schedule for FattureIncloud Catalog: " + catalog.getId() + ": " + e.getLocalizedMessage();
						commonUtils.sendAdminNotificationEmail("WARN", message, message, e);
					}
				   CatalogImportBuilder catalogImportBuilder =
				   CatalogImportBuilder
						   .createForCatalog(company, catalog.getId())
							.withNoCache()
							.priority(1000)
							.idAccount(account.getId());
				   insertImportRunRequest(catalogImportBuilder); 
				    break;
			  }
			    
			  case "supplier": {
					try {
						webCommonCore.rebuildCompanySchedule(company, "pre_sales");
					} catch (Exception e) {
						String message = "Unable to rebuild Schedule for Supplier Catalog: " + catalog.getId() + ": " + e.getLocalizedMessage();
						commonUtils.sendAdminNotificationEmail("WARN", message, message, e);
					}
				   CatalogImportBuilder catalogImportBuilder =
				   CatalogImportBuilder
						   .createForCatalog(company, catalog.getId())
							.withNoCache()
							.priority(1000)
							.idAccount(account.getId());
				   // For the hub custom code on update, each prefix in the old b2bhub_sku_prefix
				   // array missing from the new one is reported to the builder: old [A, B] and new
				   // [B] reports A only. withArrayProperty adds an empty array when the property
				   // is absent, so a missing list counts as empty.
				   if (catalog.getCode().equals("B2BHUB_CUSTOM")) {
					   if (original != null) {
						   // Report SKU prefixes that were removed from the catalog setting
						   Set<String> new_prefix_set = StreamSupport.stream(catalog.getSetting()
								   				.withArrayProperty("b2bhub_sku_prefix").spliterator(),false)
									.map( node -> node.asText(""))
									.distinct()
									.collect(Collectors.toSet());
						   original.getSetting().withArrayProperty("b2bhub_sku_prefix").forEach(orig_node -> {
							    String orig_prefix_sku = orig_node.asText("");
							   	if (new_prefix_set.contains(orig_prefix_sku)) {
							   		return;
							   	}
							   	catalogImportBuilder.addB2bhub_sku_removed(orig_prefix_sku);
						   });
					   }
				   }
				   insertImportRunRequest(catalogImportBuilder); 
				    break;
			  }
			    
			  // Marketplace catalogs only queue the import; the schedule is not rebuilt.
			  case "marketplace": {
				   CatalogImportBuilder catalogImportBuilder =
				   CatalogImportBuilder
						   .createForCatalog(company, catalog.getId())
							.withNoCache()
							.priority(1000)
							.idAccount(account.getId());
				   insertImportRunRequest(catalogImportBuilder); 
				    break;
			  }
			    
			}
		
				
					
		return catalog;
	}



	/**
	 * On failure the exception message is parsed as JSON with object_key, object_context and
	 * object_data, and a BaseException is built whose key has each _word_ segment wrapped in
	 * braces, so ERR_count_X becomes ERR{_count_}X. That WebBaseException, like a message that is
	 * not JSON, is caught right here, so every failure ends as a warning log and admin email and
	 * nothing reaches the caller.
	 */
	private void insertImportRunRequest(CatalogImportBuilder catalogImportBuilder) {
		Long catalog_id = catalogImportBuilder.getCatalogId();
		try {
			webCommonCore.createRunRequest((BaseRunRequestBuilder) catalogImportBuilder);
		} catch (Exception e) {
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			String message = e.getLocalizedMessage();
			try {
				JsonNode exception;
				exception = mapper.readValue(message, JsonNode.class);
				if (exception == null)
					throw new WebBaseException(HttpStatus.OK, "CATALOG_UPSERT_RUN_REQUEST_INSERT_ERROR",
							"sr_company_ws.error.catalog", message, e);

				HashMap<String, Object> args = mapper.convertValue(exception.get("object_data"),
						new TypeReference<HashMap<String, Object>>() {
						});

				BaseException be = new BaseException(
						exception.get("object_key").asText().replaceAll("_([a-zA-Z0-9]+)_", "{_$1_}"),
						exception.get("object_context").asText(), message, args);

				throw new WebBaseException(HttpStatus.OK, be);

			} catch (WebBaseException e1) {
				String m = "Unable to create Catalog Import Request for Catalog: " + catalog_id + ": "
						+ e1.getOriginalMessage();
				logger.warn(m, e1);
				commonUtils.sendAdminNotificationEmail("WARN", m, m, e);

			} catch (Exception e1) {
				String m = "Unable to create Catalog Import Request for Catalog: " + catalog_id + ": "
						+ e.getLocalizedMessage();
				logger.warn(m, e1);
				commonUtils.sendAdminNotificationEmail("WARN", m, m, e);
			}
		}
	}
	
	/**
	 * Compares the import_schedule arrays of both definitions: absent in both gives false, present
	 * in only one gives true, present in both gives true when they differ. Any exception, such as
	 * a value that is not an array or a missing definition, also gives true, so an unreadable
	 * schedule counts as changed.
	 */
	private boolean isImportScheduleChanged(Catalog original, Catalog updated) {
		try {
			ArrayNode ois = (ArrayNode) original.getDefinition().get("import_schedule");
			ArrayNode uis = (ArrayNode) updated.getDefinition().get("import_schedule");
			if(ois == null) {
				boolean ret = uis != null;
				logger.debug("original == null, ret: {}", uis != null);
				return ret;
			}
			if(uis == null) {
				logger.debug("original != null, updated == null -> ret: {}", true);
				return true;
			}
			logger.trace(ois.toString());
			logger.trace(uis.toString());
			boolean ret = uis.equals(ois);
			logger.debug("ois compared uis -> ret: {}", !ret);
			return !ret;
		} catch (Exception e) {
			logger.error("exception -> ret: true: {}", e.getLocalizedMessage(), e);
		}
		return true;
	}

}
