package com.veldeza.company.ws.controller;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.Response;
import com.veldeza.common.model.db.company.Shop;
import com.veldeza.common.model.db.company.Shop_catalog;
import com.veldeza.common.model.db.company.Shop_rule;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Channel_shipping;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Marketplace;
import com.veldeza.common.model.json.FieldSettingConstraint;
import com.veldeza.common.model.json.MarkupSetting;
import com.veldeza.common.model.json.ParsedEntity;
import com.veldeza.common.model.json.PaymentSetting;
import com.veldeza.common.model.json.PolicySetting;
import com.veldeza.common.model.json.QuantitySetting;
import com.veldeza.common.model.json.ShippingSetting;
import com.veldeza.common.model.json.ShopRule;
import com.veldeza.common.model.json.TemplateSetting;
import com.veldeza.common.model.json.TitleSetting;
import com.veldeza.company.ws.dao.CatalogDAO;
import com.veldeza.company.ws.dao.Shop_catalogDAO;
import com.veldeza.company.ws.dao.Shop_ruleDAO;
import com.veldeza.company.ws.view.Shop_ruleView;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.MarketplaceDriver;
import com.veldeza.marketplace.MarketplaceException;
import com.veldeza.marketplace.comparator.ComparatorDriver;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.dao.ChannelDAO;
import com.veldeza.master.ws.dao.Channel_shippingDAO;
import com.veldeza.master.ws.dao.CredentialDAO;
import com.veldeza.master.ws.dao.MarketplaceDAO;
import com.veldeza.master.ws.dao.ShopDAO;
import com.veldeza.webcommon.WebCommonUtils;
import com.veldeza.ws.core.WebCommonCore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController()
@RequestMapping(value="/catalog")
public class CatalogController {

	private final static Logger logger = LoggerFactory.getLogger(CatalogController.class.getName()); 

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
	private CredentialDAO credentialDAO;

	@Autowired
	private ShopDAO shopDAO;

	@Autowired
	private ChannelDAO channelDAO;

	@Autowired
	private Channel_shippingDAO channel_shippingDAO;

	@Autowired
	private MarketplaceDAO marketplaceDAO;

	@Autowired
	private Shop_ruleDAO shop_ruleDAO;
	
	private LoadingCache<String, Boolean> isRelevanceSupported = CacheBuilder.newBuilder().build(CacheLoader.from(code->{
		return isRelevanceSupportedFor((String)code);
	}));
	
	private LoadingCache<String, Boolean> isRelevanceMandatory = CacheBuilder.newBuilder().build(CacheLoader.from(code->{
		return isRelevanceMandatoryFor((String)code);
	}));
	
	private LoadingCache<String, Boolean> isExchangeFileRequired = CacheBuilder.newBuilder().build(CacheLoader.from(code->{
		return isExchangeFileRequiredFor((String)code);
	}));

	// compares two rules ignoring their created/modified timestamps
	private boolean hasRuleChanged(Shop_rule rule, Shop_rule oldRuleEntity) {
		if(oldRuleEntity == null) {
			return true;
		}
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		JsonNode newRule = (JsonNode)mapper.convertValue(rule, JsonNode.class);
		((ObjectNode)newRule).putNull("created");
		((ObjectNode)newRule).putNull("modified");
		if(logger.isTraceEnabled()) {
			logger.trace(newRule.toString());
		}
		JsonNode oldRule = (JsonNode)mapper.convertValue(oldRuleEntity, JsonNode.class);
		((ObjectNode)oldRule).putNull("created");
		((ObjectNode)oldRule).putNull("modified");
		if(logger.isTraceEnabled()) {
			logger.trace(oldRule.toString());
		}
		return !newRule.equals(oldRule);
	}

	private void addCategoryMap(List<String> map, String category1, String category2, String category3) {
		String key = category1 + "|" + category2 + "|" + category3;
		if(!map.contains(key)) {
			map.add(key);
		}
	}

	@GetMapping("/shop/{id}/settings")
	public Object getCatalogSettings(@PathVariable Long id, @RequestParam(value="marketplace_code", required=false) String marketplaceCodeParam, @RequestParam(value="marketplace_type", required=false) String marketplaceTypeParam) throws IllegalArgumentException, Exception {
		if(!session.isLogged()) {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
		if(!commonUtils.checkPermission("pre_sales")) {
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		Response res = new Response();
		res.setSuccess(false);
		ObjectMapper mapper = new ObjectMapper();
		// catalog
		Shop_catalog shop_catalog = shop_catalogDAO.getShop_catalog(id);
		ObjectNode out = JsonNodeFactory.instance.objectNode();
		out.set("catalog", shop_catalog.getSetting());
		// rules
		List<Shop_ruleView> rules = shop_ruleDAO.getShop_rules(id);
		for(Shop_ruleView rule : rules) {
			ShopRule r = new ShopRule(rule);
			if(r.getShopSetting() != null) {
				rule.setSetting(((JsonNode)mapper.convertValue(r.getShopSetting(), JsonNode.class)).toString());
			}
		}
		out.set("rules", (JsonNode)mapper.convertValue(rules, JsonNode.class));

		// feed url only for comparators, or for marketplaces requiring an exchange file except Cdiscount
		Shop shop = shopDAO.getShop(shop_catalog.getShop());
		Channel channel = channelDAO.getChannel(shop.getChannel());
		Marketplace marketplace = marketplaceDAO.getMarketplace(channel.getMarketplace());
		String marketplaceType = marketplace.getMarketplace_type();
		String marketplaceCode = marketplace.getCode();
		if(
			("comparator".equalsIgnoreCase(marketplaceType)) ||
			(isExchangeFileRequired.getUnchecked(marketplaceCode)) && !marketplaceCode.equals("Cdiscount")
		) {
			Company company = session.getCompany();
			String feedUrl = webCommonCore.getShopFeedUrl(company, shop);
			// check comparator zip, if a zip the url needs an extension to get the right filename
			if("comparator".equalsIgnoreCase(marketplaceType)) {
				try {
					CredentialBundle credentialBundle = new CredentialBundle();
					credentialBundle.setCredential(credentialDAO.getCredential(shop.getCredential(), new ArrayList<>()));
					ComparatorDriver driver = ComparatorDriver.getComparatorInstance(marketplaceCode, credentialBundle);
					if(driver.isZipped()) {
						feedUrl += ".zip";
					}
				} catch (Exception e) {
					logger.error("Error loading comparator driver {} for isZipped info", marketplaceCode, e);
				}
			}
			out.put("feedUrl", feedUrl);
		}

		res.setSuccess(true);
		res.setRoot((Object)out);
		return new ResponseEntity<Response>(res, HttpStatus.OK);
	}

	@GetMapping("/shop/{id}/settingkeys/{rule_type}")
	public Object getCatalogSettingKeys(@PathVariable Long id, @PathVariable String rule_type, Pagination pagination, @RequestParam(value="projections", required=false) List<String> projections) throws WebBaseException {
		if(!session.isLogged()) {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
		if(!commonUtils.checkPermission("pre_sales")) {
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		try {
			// init entity
			ParsedEntity parsedEntity = null;
			Shop_catalog shop_catalog = shop_catalogDAO.getShop_catalog(id);
			Shop shop = shopDAO.getShop(shop_catalog.getShop());
			Channel channel = channelDAO.getChannel(shop.getChannel());
			Marketplace marketplace = marketplaceDAO.getMarketplace(channel.getMarketplace());
			if(rule_type.equals("markup")) {
				parsedEntity = new MarkupSetting();
			} else if(rule_type.equals("shipping")) {
				parsedEntity = new ShippingSetting();
			} else if(rule_type.equals("quantity")) {
				parsedEntity = new QuantitySetting();
			} else if(rule_type.equals("template")) {
				parsedEntity = new TemplateSetting();
			} else if(rule_type.equals("title")) {
				parsedEntity = new TitleSetting();
			} else if(rule_type.equals("payment")) {
				parsedEntity = new PaymentSetting();
			} else {
				throw new RuntimeException("Unable to parse setting for type: "+rule_type);
			}
			logger.debug("Try to getSettingKeys for marketplace code {}", marketplace.getCode());
			parsedEntity = MarketplaceDriver.getSettingKeys(marketplace.getCode(), parsedEntity);

			ObjectMapper mapper = new ObjectMapper();

			ObjectNode oParsedEntity = (ObjectNode)mapper.convertValue(parsedEntity, ObjectNode.class);
			Response res = new Response();
			res.setSuccess(true);
			res.setRoot(oParsedEntity);
			res.setPagination(pagination);

			return new ResponseEntity<Response>(res, HttpStatus.OK);

		} catch (Exception e) {
			throw new WebBaseException(HttpStatus.OK, "CANNOT_PARSE_SETTING", "sr_company_ws.error.rule", e);
		}
	}

	///catalog/shop/{id}/settingkeys
	@GetMapping("/shop/{id}/settingkeys")
	public Object getCatalogSettingRulesKeys(@PathVariable Long id, Pagination pagination, @RequestParam(value="projections", required=false) List<String> projections) throws WebBaseException {
		if(!session.isLogged()) {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
		if(!commonUtils.checkPermission("pre_sales")) {
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		try {
			Response res = new Response();
			// init entity
			Shop_catalog shop_catalog = shop_catalogDAO.getShop_catalog(id);
			if(shop_catalog == null) {
				logger.warn("Unable to load shop_catalog {}", id);
				res.setRoot(JsonNodeFactory.instance.objectNode());
				res.setPagination(pagination);
				res.setSuccess(false);
				return new ResponseEntity<Response>(res, HttpStatus.OK);
			}
			Shop shop = shopDAO.getShop(shop_catalog.getShop());
			Channel channel = channelDAO.getChannel(shop.getChannel());
			Marketplace marketplace = marketplaceDAO.getMarketplace(channel.getMarketplace());

			ObjectNode entities = JsonNodeFactory.instance.objectNode();
			ObjectMapper mapper = new ObjectMapper();

			entities.set("markup", (JsonNode)mapper.convertValue(MarketplaceDriver.getSettingKeys(marketplace.getCode(), new MarkupSetting()), JsonNode.class));
			entities.set("shipping", (JsonNode)mapper.convertValue(MarketplaceDriver.getSettingKeys(marketplace.getCode(), new ShippingSetting()), JsonNode.class));
			entities.set("quantity", (JsonNode)mapper.convertValue(MarketplaceDriver.getSettingKeys(marketplace.getCode(), new QuantitySetting()), JsonNode.class));
			entities.set("template", (JsonNode)mapper.convertValue(MarketplaceDriver.getSettingKeys(marketplace.getCode(), new TemplateSetting()), JsonNode.class));
			entities.set("title", (JsonNode)mapper.convertValue(MarketplaceDriver.getSettingKeys(marketplace.getCode(), new TitleSetting()), JsonNode.class));
			entities.set("payment", (JsonNode)mapper.convertValue(MarketplaceDriver.getSettingKeys(marketplace.getCode(), new PaymentSetting()), JsonNode.class));
			entities.set("policy", (JsonNode)mapper.convertValue(MarketplaceDriver.getSettingKeys(marketplace.getCode(), new PolicySetting()), JsonNode.class));
			
			Map<String, Map<String, FieldSettingConstraint>> mapGpsrSettingKeys = MarketplaceDriver.getGpsrSettingKeys(marketplace.getCode());
			for(Map.Entry<String, Map<String, FieldSettingConstraint>> e : mapGpsrSettingKeys.entrySet()) {
				entities.set(e.getKey(), (JsonNode)mapper.convertValue(e.getValue(), JsonNode.class));
			}
			
			ObjectNode general = mapper.createObjectNode();
			entities.set("general", general);
			ObjectNode fieldConstraints = mapper.createObjectNode();
			general.set("fieldConstraints", fieldConstraints);
			ObjectNode force_update_on_close = mapper.createObjectNode();
			fieldConstraints.set("force_update_on_close", force_update_on_close);
			force_update_on_close.put("enabled", isRelevanceSupported.getUnchecked(marketplace.getCode()));
			if(isRelevanceMandatory.getUnchecked(marketplace.getCode())) {
				force_update_on_close.put("enabled", true);
				force_update_on_close.put("readonly", true);
				force_update_on_close.put("allowBlank", false);
				force_update_on_close.put("defaultValue", true);
			}
			

			res.setRoot(entities);
			res.setPagination(pagination);
			res.setSuccess(true);

			return new ResponseEntity<Response>(res, HttpStatus.OK);

		} catch (Exception e) {
			throw new WebBaseException(HttpStatus.OK, "CANNOT_GET_ENTITIES_KEYS", "sr_company_ws.error.rule", e.getLocalizedMessage(), e);
		}
	}
	
	@GetMapping("/shop/{id}/sellerprofilerules/{profileType}")
	public Object getCatalogSellerProfileRules(@PathVariable Long id, @PathVariable String profileType, Pagination pagination, @RequestParam(value="projections", required=false) List<String> projections) throws WebBaseException {
		if(!session.isLogged()) {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
		if(!commonUtils.checkPermission("pre_sales")) {
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		try {
			pagination.setStart(-1l);
			pagination.setLimit(-1);
			// init entity
			Shop_catalog shop_catalog = shop_catalogDAO.getShop_catalog(id);
			Shop shop = shopDAO.getShop(shop_catalog.getShop());
			List<Map<String, String>> sellerProfileRules = new ArrayList<>();
			MarketplaceDriver driver = marketplaceDAO.getDriverInstanceForShop(shop);
			Map<String, String> rawRellerProfileRules = driver.getSellerProfileRules(profileType);
			
			Map<String, String> sellerProfileRule;
			for(String key : rawRellerProfileRules.keySet()) {
				sellerProfileRule = new HashMap<>();
				sellerProfileRule.put("id", key);
				sellerProfileRule.put("label", rawRellerProfileRules.get(key));
				sellerProfileRules.add(sellerProfileRule);
			}

			Response<List<Map<String, String>>> res = new Response<>();
			res.setRoot(sellerProfileRules);
			res.setSuccess(true);
			res.setPagination(pagination);

			return new ResponseEntity<Response>(res, HttpStatus.OK);

		} catch (MarketplaceException mex) {
			throw new WebBaseException(HttpStatus.OK, "CANNOT_GET_SELLER_PROFILE_RULES", "sr_company_ws.error.catalog", mex.getOriginalMessage(), mex, new Object[] {profileType, id});
		} catch (Exception e) {
			throw new WebBaseException(HttpStatus.OK, "CANNOT_PARSE_SETTING", "sr_company_ws.error.rule", e.getLocalizedMessage(), e);
		}
	}

	@GetMapping("/shop/{id}/areas/{type}/{inclusive}")
	public Object getCatalogMarketPlaceAreas(@PathVariable Long id, @PathVariable String type, @PathVariable Integer inclusive, Pagination pagination, @RequestParam(value="projections", required=false) List<String> projections) throws WebBaseException {
		Response res = new Response();
		res.setSuccess(false);
		if(!session.isLogged()) {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
		if(!commonUtils.checkPermission("pre_sales")) {
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		pagination.setStart(-1l);
		pagination.setLimit(-1);
		List<Map<String, Object>> areas = catalogDAO.getCatalogMarketPlaceArea(id, type, inclusive, pagination);
		res.setRoot(areas);
		res.setSuccess(true);
		res.setPagination(pagination);
		return new ResponseEntity<Response>(res, HttpStatus.OK);
	}

	///catalog/shop/{id}/channelshipping
	@GetMapping("/shop/{id}/channelshipping")
	public Object getCatalogChannelShipping(@PathVariable Long id, Pagination pagination, @RequestParam(value="projections", required=false) List<String> projections) throws WebBaseException {
		if(!session.isLogged()) {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
		if(!commonUtils.checkPermission("pre_sales")) {
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		pagination.setStart(-1l);
		pagination.setLimit(-1);
		// init entity
		Shop_catalog shop_catalog = shop_catalogDAO.getShop_catalog(id);
		Shop shop = shopDAO.getShop(shop_catalog.getShop());
		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("channel", shop.getChannel());
		List<Channel_shipping> channel_shippings = channel_shippingDAO.getChannel_shippings(args, pagination);

		Response res = new Response();
		res.setRoot(channel_shippings);
		res.setSuccess(true);
		res.setPagination(pagination);

		return new ResponseEntity<Response>(res, HttpStatus.OK);
	}

	///catalog/shop/{id}/deliverydays
	@GetMapping("/shop/{id}/deliverydays")
	public Object getCatalogShopDeliveryDays(@PathVariable Long id, Pagination pagination, @RequestParam(value="projections", required=false) List<String> projections) throws WebBaseException {
		if(!session.isLogged()) {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
		if(!commonUtils.checkPermission("pre_sales")) {
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		try {
			pagination.setStart(-1l);
			pagination.setLimit(-1);
			// init entity
			Shop_catalog shop_catalog = shop_catalogDAO.getShop_catalog(id);
			Shop shop = shopDAO.getShop(shop_catalog.getShop());
			List<Map<String, Object>> sellerDeliveryDays = new ArrayList<>();
			MarketplaceDriver driver = marketplaceDAO.getDriverInstanceForShop(shop);
			List<Integer> rawSellerDeliveryDays = driver.getDeliveryDays();
			
			Map<String, Object> day;
			for(Integer i : rawSellerDeliveryDays) {
				day = new HashMap<>();
				day.put("id", i);
				day.put("label", commonUtils.translate((i==1 ? "{0} day" : "{0} days"),"sr_company_ws.catalog", new Object[] {i}));
				sellerDeliveryDays.add(day);
			}

			Response<List<Map<String, Object>>> res = new Response<>();
			res.setRoot(sellerDeliveryDays);
			res.setSuccess(true);
			res.setPagination(pagination);

			return new ResponseEntity<Response>(res, HttpStatus.OK);
		} catch (MarketplaceException mex) {
			throw new WebBaseException(HttpStatus.OK, "CANNOT_GET_DELIVERY_DAYS", "sr_company_ws.error.catalog", mex.getOriginalMessage(), mex, new Object[] {id});
		} catch (Exception e) {
			throw new WebBaseException(HttpStatus.OK, "CANNOT_PARSE_SETTING", "sr_company_ws.error.rule", e);
		}
	}

}
