package com.veldeza.company.ws.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.Filter;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.Response;
import com.veldeza.common.model.db.company.Catalog;
import com.veldeza.common.model.db.company.Catalog_category;
import com.veldeza.common.model.db.master.Account;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.company.ws.api.utils.JwtService;
import com.veldeza.company.ws.dao.CatalogDAO;
import com.veldeza.company.ws.dao.ListingDAO;
import com.veldeza.company.ws.dao.ProductDAO;
import com.veldeza.company.ws.dao.Shop_catalogDAO;
import com.veldeza.company.ws.dao.Shop_category_mapDAO;
import com.veldeza.company.ws.dao.Shop_ruleDAO;
import com.veldeza.company.ws.service.CatalogService;
import com.veldeza.company.ws.view.CatalogView;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.account.dao.AccountDAO;
import com.veldeza.master.ws.dao.Catalog_templateDAO;
import com.veldeza.master.ws.dao.ChannelDAO;
import com.veldeza.master.ws.dao.Channel_categoryDAO;
import com.veldeza.master.ws.dao.Channel_category_mapDAO;
import com.veldeza.master.ws.dao.Channel_paymentDAO;
import com.veldeza.master.ws.dao.Channel_shippingDAO;
import com.veldeza.master.ws.dao.CredentialDAO;
import com.veldeza.master.ws.dao.MarketplaceDAO;
import com.veldeza.master.ws.dao.Run_requestDAO;
import com.veldeza.master.ws.dao.SettingDAO;
import com.veldeza.master.ws.dao.ShopDAO;
import com.veldeza.webcommon.Anonymizer;
import com.veldeza.webcommon.WebCommonUtils;
import com.veldeza.ws.core.WebCommonCore;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/catalog")
public class CatalogController {
	private static final Logger logger = LoggerFactory.getLogger(CatalogController.class.getName());	
	
	@Autowired
	private SessionManager session;
	@Autowired
	private WebCommonUtils commonUtils;
	@Autowired
	private WebCommonCore webCommonCore;
	
	@Autowired
	private Catalog_templateDAO catalogTemplateDAO;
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
	private Channel_paymentDAO channel_paymentDAO;
	@Autowired
	private MarketplaceDAO marketplaceDAO;
	@Autowired
	private Shop_ruleDAO shop_ruleDAO;	
	@Autowired
	private SettingDAO settingDAO;
	@Autowired
	private ListingDAO listingDAO;
	@Autowired
	private AccountDAO accountDAO;	
	@Autowired
	private ProductDAO productDAO;
	@Autowired
	private Shop_category_mapDAO shop_category_mapDAO;
	@Autowired
	private Run_requestDAO runRequestDAO;
	@Autowired
	private Channel_categoryDAO channel_categoryDAO;
	@Autowired
	private Channel_category_mapDAO channel_category_mapDAO;
	@Autowired
	private CatalogService catalogService;
	@Autowired
	private JwtService jwtService;
	
	/**
	 * These caches load once for each code and never expire, so a change to the underlying values
	 * is not seen until restart.
	 */
	private LoadingCache<String, Boolean> isProductTaxCodeSupported = CacheBuilder.newBuilder().build(CacheLoader.from(code -> _lambda$new$0((String) code)));
	private LoadingCache<String, Boolean> isRelevanceSupported = CacheBuilder.newBuilder().build(CacheLoader.from(code -> _lambda$new$1((String) code)));
	private LoadingCache<String, Boolean> isRelevanceMandatory = CacheBuilder.newBuilder().build(CacheLoader.from(code -> _lambda$new$2((String) code)));
	private LoadingCache<String, Boolean> isExchangeFileRequired = CacheBuilder.newBuilder().build(CacheLoader.from(code -> _lambda$new$3((String) code)));
	
	@Deprecated
	@Autowired
    @Qualifier("sr_company_baseDao")
    private CompanyBaseDao companyBaseDAO; 
	
	@GetMapping(value = "/template")
	public Object getCatalogTemplate(Pagination pagination, @RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {
		Response res = new Response();
		res.setSuccess(false);
		if (session.isLogged()) {
			if (commonUtils.checkPermission("pre_sales")) {
				try {
					Company company = session.getCompany();
					// Filters are added to the caller's pagination list in place, so the returned
					// pagination also shows the added filters.
					List<Filter> filters = pagination.getFilter();
					// Users who are not admins see only showcase templates.
					if (!commonUtils.isAdmin()) {
						Filter showcase = new Filter();
						showcase.setOperator("eq");
						showcase.setProperty("showcase");
						showcase.setValue(1);
						filters.add(showcase);
					}
					// Only templates that have a supplier are listed.
					Filter supplier = new Filter();
					supplier.setOperator("is not null");
					supplier.setProperty("supplier");
					supplier.setValue(true);
					filters.add(supplier);
					// Demo companies see only templates that allow demo.
					if (company.getDemo() == 1) {
						Filter demo = new Filter();
						demo.setOperator("eq");
						demo.setProperty("allow_demo");
						demo.setValue(1);
						filters.add(demo);
					}
					// The two B2BHUB custom templates are always left out of this list, admin or
					// not.
					Filter exclude_b2bhub_custom = new Filter();
					exclude_b2bhub_custom.setOperator("neq");
					exclude_b2bhub_custom.setProperty("code");
					exclude_b2bhub_custom.setValue("B2BHUB_CUSTOM");
					filters.add(exclude_b2bhub_custom);
					
					Filter exclude_b2bhub_custom1 = new Filter();
					exclude_b2bhub_custom1.setOperator("neq");
					exclude_b2bhub_custom1.setProperty("code");
					exclude_b2bhub_custom1.setValue("B2BHUB_CUSTOM_PRONTA_CONSEGNA");
					filters.add(exclude_b2bhub_custom1);
					res.setSuccess(true);
					res.setRoot(catalogTemplateDAO.getCatalog_templates(pagination, projections));
					res.setPagination(pagination);
				}catch(BaseException e) {
					// Errors are returned with HTTP 200; WebBaseException carries the failure in
					// its body, which matches every other error in this controller.
					throw new WebBaseException(HttpStatus.OK, e);
				}
				return new ResponseEntity<Response>(res, HttpStatus.OK);
			}else {
				throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
			}
		}else {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
	}
	
	/**
	 * The catalog status update and the queued request share one transaction, so a failure in
	 * either rolls back both.
	 */
	@Transactional(transactionManager = "companyTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	@DeleteMapping(value = "/{operation}")
	public Object delete(@RequestBody Catalog catalog_par, @PathVariable String operation) throws WebBaseException {
		if (!session.isLogged()) {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
		
		if (!commonUtils.checkPermission("pre_sales")) {
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		
		Catalog catalog = catalogDAO.getCatalogById(catalog_par.getId());
		
		// An unknown id is treated as already deleted, and the call succeeds, so repeating a
		// delete does not fail.
		if(catalog == null) {
			logger.info("Catalog {} requested for {} not found on database", catalog_par.getId(), operation);
			Response<Void> res = new Response<Void>();
			res.setSuccess(true);
			return new ResponseEntity<Response<Void>>(res, HttpStatus.OK);
		}
		
		int catalogDeleteRequestPriority;
		// Only an admin erase marks pending catalog_import requests as done and raises the delete
		// request to priority 1000; every other caller gets priority 10.
		if (commonUtils.isAdmin() && operation.equalsIgnoreCase("erase")) {
			// This must run before the working-request count, so requests that have not started
			// yet cannot block an admin erase; requests already working still block it.
			runRequestDAO.setDoneWhereNotYetWorking("catalog_import", "catalog", catalog.getId());
			catalogDeleteRequestPriority = 1000;
		} else {
			catalogDeleteRequestPriority = 10;
		}
		
		// A catalog with a catalog_import request still working cannot be emptied or deleted; the
		// caller gets a failure response, not an exception.
		if(runRequestDAO.countWorkingRequests("catalog_import", "catalog", catalog.getId()) > 0) {
			return Response.buildFailure(getWorkingImportsRunningErrorMessage(catalog.getId(), catalog.getName()));
		}
		
		try {
			Company company = session.getCompany();
			// A danea catalog holds its account token in setting.key; the matching token, with
			// context danea, is removed from the account so it stops working once the catalog is
			// gone.
			if (catalog.getCatalog_type().equalsIgnoreCase("danea")) {
				Account account = null;
				try {
					String uuid = catalog.getSetting().get("key").asText();
					account = accountDAO.getByToken(uuid, "danea");
					if(account != null) {
						ObjectNode token = (ObjectNode) account.getTokens();
						boolean tokenFound = false;
						if (token != null && token.get("values") != null) {
							ArrayNode values = (ArrayNode) token.get("values");
								int i = 0;
								for (JsonNode n : values) {
									if (n.get("token") != null && n.get("token").asText().equalsIgnoreCase(uuid) && n.get("context") != null && n.get("context").asText().equalsIgnoreCase("danea")) {
										// Removing while iterating is safe only because the loop
										// breaks at once, and only the first match is removed.
										values.remove(i);
										tokenFound = true;
										break;
									}
									i++;
								}
						}
						// The account is written only when a token was actually removed, and only
						// the modified and tokens columns are updated.
						if(tokenFound) {
							account.setTokens(token.toString());
							account.setModified(new Date());
							List<String> pp = new ArrayList<String>();
							pp.add("modified");
							pp.add("tokens");
	            			accountDAO.update(account.getId(), account, pp);
						}
					}
				} catch (BaseException e) {
					String message = "Unable to reset user ("+ (account != null ? account.getId() : "unknown") +") token for danea catalog: " + e.getOriginalMessage();
					logger.warn(message, e);
					commonUtils.sendAdminNotificationEmail("WARN", message, message, e);
				}catch(Exception e) {
					String message = "Unable to reset user ("+ (account != null ? account.getId() : "unknown") +") token for danea catalog: " + e.getLocalizedMessage();
					logger.warn(message, e);
					commonUtils.sendAdminNotificationEmail("WARN", message, message, e);
				}
			}
			// empty only queues an empty request and leaves the catalog status alone; any other
			// operation disables the catalog first and then queues a delete request with the
			// priority chosen above.
			if (operation.equalsIgnoreCase("empty")) {
				IAccount me = session.getAccount();
				webCommonCore.createCatalogEmptyRequest(company, catalog.getId(), me.getId());
			}else {
				// The catalog is disabled at once, inside the transaction, so it reads as disabled
				// while the queued delete request is still pending.
				catalog.setStatus("disabled");
				catalog.setModified(new Date());
				List<String> projections = new ArrayList<>();
				projections.add("status");
				projections.add("modified");
				catalogDAO.update(catalog, projections);
				IAccount me = session.getAccount();
				webCommonCore.createCatalogDeleteRequest(company, catalogDeleteRequestPriority, catalog.getId(), me.getId());	
			}
			IAccount me = session.getAccount();
			logger.info("Delete/empty Request inserted for Company Catalog {} by User {}", catalog.getId(), me.getId());
			Response res = new Response();
            res.setSuccess(true);
            return new ResponseEntity<Response>(res, HttpStatus.OK);
		}catch(Exception e) {
			// the exception message may carry a serialized BaseException as JSON
			String message = e.getLocalizedMessage();
			try {
				ObjectMapper mapper = new ObjectMapper();
	    		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	    		// A message that is not JSON throws here and ends in the generic
	    		// CATALOG_DELETE_ERROR below, so ordinary exceptions never reach the BaseException
	    		// rebuild.
	    		JsonNode exception = (JsonNode) mapper.readValue(message, JsonNode.class);
	    		if(exception != null) {
	    			HashMap<String, Object> args = (HashMap<String, Object>)mapper.convertValue(exception.get("object_data"), new TypeReference<HashMap<String, Object>>() {});
	    			// Turns placeholders of the form _name_ in the key into {_name_}, so the
	    			// matching entries of object_data can fill them; a key such as ERR_id_X
	    			// becomes ERR{_id_}X.
	    			BaseException be = new BaseException(exception.get("object_key").asText().replaceAll("_([a-zA-Z0-9]+)_", "{_$1_}"), exception.get("object_context").asText(), message, args);
	    			throw new WebBaseException(HttpStatus.OK, be);
	    		}else {
	    			throw new WebBaseException(HttpStatus.OK, "CATALOG_DELETE_ERROR", "sr_company_ws.error.product", message, e);	    			
	    		}
			}catch(WebBaseException e1) {
				throw e1;
			}catch(Exception e1) {
				throw new WebBaseException(HttpStatus.OK, "CATALOG_DELETE_ERROR", "sr_company_ws.error.product", message, e);	    			
			}
		}
	}
	
	@GetMapping(value = "/{id}/canbedeleted")
	public Object canBeDelete(@PathVariable Long id) throws WebBaseException {
		Response res = new Response();
		if (session.isLogged()) {
			if (commonUtils.checkPermission("pre_sales")) {
				Catalog catalog = catalogDAO.getCatalog(id, null);
				if (catalog != null) {
					try {
						res.setSuccess(true);
						Map<String, Object> deletionCounters = catalogDAO.getDeletionCounters(catalog);
						// Admins may delete whenever no import is working and no company service
						// refers to the catalog; other users also need zero run requests for
						// catalog and listing and zero pending listings.
						if (commonUtils.isAdmin()) {
							int workingRequests = runRequestDAO.countWorkingRequests("catalog_import", "catalog", catalog.getId());
							// The counters are compared with 0L, so they must come back as Long;
							// an Integer 0 would make the catalog look not deletable.
							deletionCounters.put("is_deletable", workingRequests == 0 && Objects.equals(deletionCounters.get("company_service_referred"), 0L));
							deletionCounters.put("working_run_request_catalog", workingRequests);
						} else {
							deletionCounters.put("is_deletable",	Objects.equals(deletionCounters.get("run_request_catalog"), 0L) &&
											Objects.equals(deletionCounters.get("run_request_listing"), 0L) &&
											Objects.equals(deletionCounters.get("pending_listing"), 0L) &&
											Objects.equals(deletionCounters.get("company_service_referred"), 0L));
						}
						res.setRoot(deletionCounters);
					} catch (BaseException e) {
						throw new WebBaseException(HttpStatus.OK, e);
					}
					return new ResponseEntity<Response>(res, HttpStatus.OK);
				}else {
					throw new WebBaseException(HttpStatus.OK, "CATALOG_NOT_FOUND", "sr_company_ws.error.catalog", null, null, new Object[]{id});
				}
			} else {
				throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
			}
		} else {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
	}
	
	@GetMapping
	public Object getCatalogs(Pagination pagination, @RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {
		Response res;
		if (!session.isLogged()) {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
		
		if (!commonUtils.checkPermission("pre_sales")) {
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		
		List<CatalogView> catalogs;
		
		Company company = session.getCompany();
		// Archived companies always get an empty list, with no query made.
		if(company._isArchived()) {
			catalogs = new ArrayList<CatalogView>();
		}else {
			catalogs = catalogDAO.getCatalogs(pagination, projections);
			// When anonymization is enabled for the session, catalog names are masked before they
			// are returned.
			if(Anonymizer.isAnonymizationEnabled(session)) {
				catalogs.forEach(c -> {
					c.setName(Anonymizer.maskSensitiveInfoOfCatalogName(c.getName()));
				});
			}
		}
		
		res = new Response<List<CatalogView>>();
		((Response<List<CatalogView>>) res).setSuccess(true);
		((Response<List<CatalogView>>) res).setRoot(catalogs);
		res.setPagination(pagination);

		return new ResponseEntity<Response<List<CatalogView>>>((Response<List<CatalogView>>) res, HttpStatus.OK);
	}
	
	@GetMapping(value = "/{id}/categories")
	public Object getCatalogCategories(@PathVariable Long id, Pagination pagination, @RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {
		Response res = new Response();
		res.setSuccess(false);
		if (session.isLogged()) {
			if (commonUtils.checkPermission("pre_sales")) {
				res.setSuccess(true);
				res.setRoot(catalogDAO.getCatalogCategories(id ,pagination, projections));
				res.setPagination(pagination);
				return new ResponseEntity<Response>(res, HttpStatus.OK);
			}else {
				throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
			}
		}else {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
	}	
	
	@PostMapping(value = "/{id}/categories")
	public Object upsertCatalogCategories(@PathVariable Long id, @RequestBody List<Catalog_category> categories, @RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {
		Response res = new Response();
		res.setSuccess(false);
		if (session.isLogged()) {
			if (commonUtils.checkPermission("pre_sales")) {
				try {
					res.setSuccess(true);
					res.setRoot(catalogDAO.upsertCatalogCategories(categories, projections));
				} catch (BaseException e) {
					throw new WebBaseException(HttpStatus.OK, e);
				}
				return new ResponseEntity<Response>(res, HttpStatus.OK);
			}else {
				throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
			}
		}else {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
	}
	
	/**
	 * Rolls back on any exception, checked ones included, so a failed custom-field upsert leaves
	 * nothing behind.
	 */
	@Transactional(transactionManager = "companyTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	@PostMapping(value = "/{catalog_id}/customfields")
	public Object upsertCustomFields(@PathVariable Long catalog_id, @RequestBody ObjectNode customFields) throws WebBaseException {
		if (!session.isLogged()) {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
		
		if (!commonUtils.checkPermission("pre_sales")) {
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		
		try {
		    Response<ObjectNode> res = new Response<ObjectNode>();
		    res.setSuccess(true);
			
            ObjectNode resCustomFields = catalogDAO.upsertCustomFields(catalog_id, customFields);
            
			res.setRoot(resCustomFields);
			return new ResponseEntity<Response<ObjectNode>>(res, HttpStatus.OK);
		}catch(BaseException e){
			throw new WebBaseException(HttpStatus.OK, e);
		}
	}

}
