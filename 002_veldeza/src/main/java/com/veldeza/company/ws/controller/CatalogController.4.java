package com.veldeza.company.ws.controller;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.core.QueueRequestDto;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.listing.UpdateListingAction;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.Response;
import com.veldeza.common.model.db.company.Catalog;
import com.veldeza.common.model.db.company.Shop;
import com.veldeza.common.model.db.company.Shop_catalog;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.company.template.controller.ShopTemplateRule;
import com.veldeza.company.ws.dao.CatalogDAO;
import com.veldeza.company.ws.dao.ListingDAO;
import com.veldeza.company.ws.dao.Shop_catalogDAO;
import com.veldeza.company.ws.dao.Shop_category_mapDAO;
import com.veldeza.company.ws.dao.Shop_ruleDAO;
import com.veldeza.company.ws.service.CatalogService;
import com.veldeza.company.ws.view.CatalogView;
import com.veldeza.company.ws.view.Shop_ruleView;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.dao.Run_requestDAO;
import com.veldeza.master.ws.dao.ShopDAO;
import com.veldeza.webcommon.WebCommonUtils;
import com.veldeza.ws.core.WebCommonCore;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST controller for catalogs and their shop links.
 */
@RestController
@RequestMapping("/catalog")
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
	private ShopDAO shopDAO;
	@Autowired
	private Shop_ruleDAO shop_ruleDAO;
	@Autowired
	private ListingDAO listingDAO;
	@Autowired
	private Shop_category_mapDAO shop_category_mapDAO;
	@Autowired
	private Run_requestDAO runRequestDAO;
	@Autowired
	private CatalogService catalogService;

	private ObjectNode copyShopSettingsFromRemoteCompany(Long id, Long from, List<String> types) throws WebBaseException {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode out = mapper.createObjectNode();
		try {
			List<ShopTemplateRule> remoteShopRule = catalogDAO.getRemoteShopRule(from);
			List<ObjectNode> rules = remoteShopRule.stream()
					.filter(r -> types.contains(r.getRule_type()))
					.map(r -> {
						ObjectNode jsonObject = mapper.convertValue(r, ObjectNode.class);
						jsonObject.put("shop_catalog", id);
						return jsonObject;
					}).collect(Collectors.toList());

			ArrayNode rulesAsArrayNode = mapper.createArrayNode();
			rulesAsArrayNode.addAll(rules);
			out.set("rules", mapper.convertValue(rules, JsonNode.class));
		} catch(Exception e) {
			throw new WebBaseException(HttpStatus.OK, "SETTING_COPY_RULES_ERROR", "sr_company_ws.error.catalog", e.getLocalizedMessage(), e);
		}
		return out;
	}

	private ObjectNode copyShopSettingsFromLocalCompany(Long id, Long from, List<String> types) throws WebBaseException {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode out = mapper.createObjectNode();
		Shop_catalog shop_catalog = null;
		try {
			shop_catalog = shop_catalogDAO.getShop_catalog(from);
			out.set("catalog", shop_catalog.getSetting());
			List<Shop_ruleView> rules = shop_ruleDAO.getShop_rules(from);
			for(int i = rules.size() - 1; i >= 0; i--) {
				if (!types.contains(rules.get(i).getRule_type())) {
					rules.remove(i);
				} else {
					rules.get(i).setId(null);
					rules.get(i).setShop_catalog(id);
				}
			}
			out.set("rules", mapper.convertValue(rules, JsonNode.class));
		} catch(Exception e) {
			throw new WebBaseException(HttpStatus.OK, "SETTING_COPY_RULES_ERROR", "sr_company_ws.error.catalog", e.getLocalizedMessage(), e);
		}

		if (types.contains("categories")) {
			try {
				shop_category_mapDAO.copyCategoryMap(from, id, shop_catalog.getCatalog());
			} catch (Exception e) {
				throw new WebBaseException(HttpStatus.OK, "SETTING_COPY_CATEGORY_ERROR", "sr_company_ws.error.catalog", e.getLocalizedMessage(), e);
			}
		}
		return out;
	}

	@GetMapping("/{id}/shops/check")
	public Object checkCatalogShop(@PathVariable Long id,
								   @RequestParam(value = "catalog", required = true) Long catalog,
								   @RequestParam(value = "marketplaceCode", required = true) String marketplaceCode) throws WebBaseException {
		Response res = new Response();
		res.setSuccess(false);
		// check user
		if(!session.isLogged()) throw new WebBaseException(HttpStatus.OK,"USER_NOT_LOGGED", "sr_company_ws.error.generic");
		if(!commonUtils.checkPermission("pre_sales")) throw new WebBaseException(HttpStatus.OK,"OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		// check catalog limit
		catalogService.checkCatalogLimit(marketplaceCode, catalog);
		res.setSuccess(true);
		return new ResponseEntity(res, HttpStatus.OK);
	}

	@Transactional(value = "companyTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	@PostMapping("/{id}/shops")
	public Object upsertCatalogShop(@PathVariable Long id, @RequestBody final JsonNode data) throws WebBaseException {
		Response res = new Response();
		res.setSuccess(false);
		// check user
		if(!session.isLogged()) throw new WebBaseException(HttpStatus.OK,"USER_NOT_LOGGED", "sr_company_ws.error.generic");
		if(!commonUtils.checkPermission("pre_sales")) throw new WebBaseException(HttpStatus.OK,"OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");

		// get parameters
		Long channel = null;
		if(data.get("channel") == null) throw new WebBaseException(HttpStatus.OK,"SHOP_CATALOG_MISSING_PARAMETER","sr_company_ws.error.catalog", null, null, new Object[]{"channel"});
		else channel = data.get("channel").asLong();

		Long credential = null;
		if(data.get("credential") == null) throw new WebBaseException(HttpStatus.OK,"SHOP_CATALOG_MISSING_PARAMETER","sr_company_ws.error.catalog", null, null, new Object[]{"credential"});
		else credential = data.get("credential").asLong();

		Long catalog = null;
		if(data.get("catalog") == null) throw new WebBaseException(HttpStatus.OK,"SHOP_CATALOG_MISSING_PARAMETER","sr_company_ws.error.catalog", null, null, new Object[]{"catalog"});
		else catalog = data.get("catalog").asLong();

		String marketplaceName = null;
		if(data.get("marketplaceName") == null) throw new WebBaseException(HttpStatus.OK,"SHOP_CATALOG_MISSING_PARAMETER","sr_company_ws.error.catalog", null, null, new Object[]{"marketplaceName"});
		else marketplaceName = data.get("marketplaceName").asText();

		String merchant_id = null;
		if(data.get("merchant_id") == null) throw new WebBaseException(HttpStatus.OK,"SHOP_CATALOG_MISSING_PARAMETER","sr_company_ws.error.catalog", null, null, new Object[]{"merchant_id"});
		else merchant_id = data.get("merchant_id").asText();

		String channelCountry = null;
		if(data.get("channelCountry") == null) throw new WebBaseException(HttpStatus.OK,"SHOP_CATALOG_MISSING_PARAMETER","sr_company_ws.error.catalog", null, null, new Object[]{"channelCountry"});
		else channelCountry = data.get("channelCountry").asText();

		String marketplaceType = null;
		if(data.get("marketplace_type") == null) throw new WebBaseException(HttpStatus.OK,"SHOP_CATALOG_MISSING_PARAMETER","sr_company_ws.error.catalog", null, null, new Object[]{"marketplaceType"});
		else marketplaceType = data.get("marketplace_type").asText();



		try {
			// get or create shop used for pre_sales
			Pagination pagination = new Pagination();
			pagination.setStart(0l);
			pagination.setLimit(1);
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("channel", channel);
			args.addValue("credential", credential);
			args.addValue("used_for", "pre_sales");
			List<Shop> shops = shopDAO.getShops(args, pagination);
			Company company = session.getCompany();
			Shop shop;
			if(shops.size() == 0) {
				// is necessary create a pre sales shop for the company
				Shop _shop = new Shop();
				_shop.setStatus("active");
				_shop.setUsed_for("pre_sales");
				_shop.setChannel(channel);
				_shop.setCompany(company.getId());
				_shop.setCredential(credential);
				String name = MessageFormat.format("Pre Sales for {0} - {1} - {2}", marketplaceName, merchant_id, channelCountry);
				_shop.setName(name);
				_shop.setDescription(name);
				shop = shopDAO.insert(_shop);
			} else {
				shop = shops.get(0);
			}

			if (shop == null) {
				throw new BaseException("UNABLE_TO_GET_SHOP_FOR_SHOP_CATALOG", "sr_company_ws.error.catalog", null, null, new Object[]{channel, credential});
			}

			// get if already exists shop-catalog relation
			boolean alreadyExists = shop_catalogDAO.getShopCatalogsByCatalog(catalog).stream()
					.map(Shop_catalog::getShop)
					.anyMatch( shopId -> shopId.equals(shop.getId()));
			if(alreadyExists) throw new WebBaseException(HttpStatus.OK, "SHOP_CATALOG_ALREADY_EXISTING", "sr_company_ws.error.catalog", null, null, new Object[0]);

			// create shop-catalog relation
			Shop_catalog shopCatalog = new Shop_catalog();
			shopCatalog.setCatalog(catalog);
			shopCatalog.setShop(shop.getId());
			shopCatalog.setStatus("disabled");
			shopCatalog.setSetting("{}");
			shopCatalog = shop_catalogDAO.insert(shopCatalog);

			if (shopCatalog == null) {
				throw new BaseException("UNABLE_TO_INSERT_SHOP_CATALOG", "sr_company_ws.error.catalog", null, null, new Object[]{channel, credential});
			}
			// activate listings
			List<Long> catalogIds = new ArrayList<>();
			catalogIds.add(catalog);
			List<Long> shopIds = new ArrayList<>();
			shopIds.add(shop.getId());
			UpdateListingAction updateListingAction = this.webCommonCore.buildUpdateListingAction(company);
			Boolean filterOnly = false;

			UpdateListingAction.UpdateListingActionCtx ctx = updateListingAction.buildCtxByCatalogIdsAndShopIds(catalogIds, shopIds);
			updateListingAction.updateListingActions(ctx, QueueRequestDto.doNotQueueRequest(), filterOnly);

			// feed link
			if("comparator".equalsIgnoreCase(marketplaceType)) {
				res.setRoot(this.webCommonCore.getShopFeedUrl(company, shop));
			} else {
				res.setRoot(data);
			}

			// update catalog "active = true"
			catalogDAO.updateCatalogAsActive(catalog);
			res.setSuccess(true);
		} catch (BaseException e) {
			if (e.getException() instanceof DuplicateKeyException) {
				throw new WebBaseException(HttpStatus.OK, "DUPLICATED_SHOP_CATALOG", "sr_company_ws.error.catalog", e.getException().getLocalizedMessage(), e.getException());
			}
			throw new WebBaseException(HttpStatus.OK, e);
		} catch (Exception e) {
			throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_CREATE_SHOP_CATALOG", "sr_company_ws.error.catalog", e.getLocalizedMessage(), e);
		}
		return new ResponseEntity(res, HttpStatus.OK);
	}

	@Transactional(value = "companyTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	@PutMapping(value = "/shop")
	public Object updateShopCatalog(@RequestBody Shop_catalog shopCatalog,
							   @RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {
		// check user
		if(!session.isLogged()) throw new WebBaseException(HttpStatus.OK,"USER_NOT_LOGGED", "sr_company_ws.error.generic");
		if(!commonUtils.checkPermission("pre_sales")) throw new WebBaseException(HttpStatus.OK,"OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		Response<Shop_catalog> res = new Response<>();
		res.setSuccess(false);

		Long id = shopCatalog.getId();
		try {
			Shop_catalog shop_catalog = shop_catalogDAO.getShop_catalog(id);
			if (shop_catalog == null) {
				throw new BaseException("SHOP_CATALOG_NOT_FOUND", "sr_company_ws.error.catalog", "Shop catalog " + id + " not found", new Object[]{id});
			}

			shopCatalog.setModified(new Date());
			projections.add("modified");
			shopCatalog = shop_catalogDAO.update(shopCatalog, projections);
			if (shopCatalog == null) {
				throw new BaseException("SHOP_CATALOG_NOT_FOUND", "sr_company_ws.error.catalog", "Shop catalog " + id + " not found after update", new Object[]{id});
			}
			Company company = session.getCompany();
			List<Long> catalogIds = new ArrayList<>();
			catalogIds.add(shopCatalog.getCatalog());
			List<Long> shopIds = new ArrayList<>();
			shopIds.add(shopCatalog.getShop());
			if("active".equals(shopCatalog.getStatus())) {
				Catalog catalog = catalogDAO.getCatalogById(shop_catalog.getCatalog());
				Shop shop = shopDAO.getShop(shop_catalog.getShop());

				if (!commonUtils.isAdmin()
						&& catalog.getCatalog_type().equalsIgnoreCase("marketplace")
						&& catalog.getChannel() != null && catalog.getCredential() != null
						&& catalog.getChannel().equals(shop.getChannel()) && catalog.getCredential().equals(shop.getCredential())
						&& catalog.getDefinition().has("import_schedule") && catalog.getDefinition().get("import_schedule").size() > 0
				) {
					throw new BaseException("REPUBLISH_ON_SOURCE_MARKETPLACED_FORBIDDEN", "sr_company_ws.error.catalog");
				}

				catalogDAO.updateCatalogAsActive(catalog.getId());
				UpdateListingAction updateListingAction = this.webCommonCore.buildUpdateListingAction(company);

				Boolean filterOnly = true;
				UpdateListingAction.UpdateListingActionCtx ctx = updateListingAction.buildCtxByCatalogIdsAndShopIds(catalogIds, shopIds);
				updateListingAction.forceListingToUpdate(ctx);
				updateListingAction.updateListingActions(ctx, QueueRequestDto.queueRequest(), filterOnly);
			}

			res.setRoot(shopCatalog);
			res.setSuccess(true);
		} catch (BaseException e) {
			throw new WebBaseException(HttpStatus.OK, e.getCode(), "sr_company_ws.error.catalog", e.getOriginalMessage(), e.getException(), new Object[]{id});
		} catch (Exception e) {
			throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_SET_SHOP_CATALOG_STATUS", "sr_company_ws.error.catalog", e.getLocalizedMessage(), e, new Object[]{id});
		}
		return new ResponseEntity(res, HttpStatus.OK);
	}


	@Transactional(value = "companyTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	@DeleteMapping(value = "/shop")
	public Object delete(@RequestBody Shop_catalog shopCatalog) throws WebBaseException {
		Response res = new Response();
		if(!session.isLogged()) throw new WebBaseException(HttpStatus.OK,"USER_NOT_LOGGED", "sr_company_ws.error.generic");
		if(commonUtils.checkPermission("pre_sales")) {
			try {
				// admin can delete also if shop_catalog is linked to products
				Long catalogId = shopCatalog.getCatalog();
				if (this.runRequestDAO.countWorkingRequests("catalog_import", "catalog", catalogId) > 0) {
					CatalogView catalogNameView = catalogDAO.getCatalog(catalogId, Arrays.asList("name"));
					return Response.buildFailure(getWorkingImportsRunningErrorMessage(catalogId, catalogNameView.getName()));
				}
				if (shop_catalogDAO.isShopCatalogDeletable(shopCatalog) || commonUtils.isAdmin()) {
					if (shop_catalogDAO.delete(shopCatalog)) {
						// delete listing related to catalog shop also (if deletion is forced)
						this.listingDAO.deleteByShopCatalog(shopCatalog);

						IAccount me = session.getAccount();
						logger.info("Company Shop Catalog {} deleted by User {}", shopCatalog.getId(), me.getId());
						res.setSuccess(true);
					} else {
						throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_DELETE_CATALOG", "sr_company_ws.error.catalog");
					}
				} else {
					throw new WebBaseException(HttpStatus.OK, "SHOP_CATALOG_NOT_DELETABLE", "sr_company_ws.error.catalog");
				}
			} catch (BaseException e) {
				throw new WebBaseException(HttpStatus.OK,e);
			}
		} else {
			throw new WebBaseException(HttpStatus.OK,"OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		return new ResponseEntity(res, HttpStatus.OK);
	}



	@GetMapping("/shop/{id}/canbedeleted")
	public Object canShopBeDeleted(@PathVariable(value = "id") Long id) throws WebBaseException {
		Response res = new Response();
		if(!session.isLogged()) throw new WebBaseException(HttpStatus.OK,"USER_NOT_LOGGED", "sr_company_ws.error.generic");

		if(commonUtils.checkPermission("pre_sales")) {
			Shop_catalog shopCatalog = shop_catalogDAO.getShop_catalog(id);
			if (shopCatalog != null) {
				try {
					res.setSuccess(true);

					Map<String, Object> deletionChecks = new HashMap<>();

					if (commonUtils.isAdmin()) {
						int workingRequests = runRequestDAO.countWorkingRequests("catalog_import", "catalog", shopCatalog.getCatalog());
						deletionChecks.put("is_deletable", workingRequests == 0);
						deletionChecks.put("working_run_request_catalog", workingRequests);
					} else {
						deletionChecks.put("is_deletable", shop_catalogDAO.isShopCatalogDeletable(shopCatalog));
					}

					res.setRoot(deletionChecks);
				} catch (BaseException e) {
					throw new WebBaseException(HttpStatus.OK,e);
				}
			} else {
				throw new WebBaseException(HttpStatus.OK,"CATALOG_NOT_FOUND", "sr_company_ws.error.catalog", null, null, new Object[]{id});
			}
		} else {
			throw new WebBaseException(HttpStatus.OK,"OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		return new ResponseEntity(res, HttpStatus.OK);
	}



}
