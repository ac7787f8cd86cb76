/*
 * Spring REST controller under /catalog that lets a logged-in company user manage catalogs, their
 * categories, the shop_catalog links that publish a catalog on a shop, and each link's settings,
 * rules and category map. Nearly every endpoint first checks session.isLogged and then a
 * permission or the admin flag, throws WebBaseException carrying HTTP 200 on failure, and wraps
 * DAO or service results in a Response with success, root and pagination. Writes that affect
 * published listings go through WebCommonCore and UpdateListingAction, which flag listings for
 * update, recompute listing actions or record run requests. Many catch blocks try to parse a
 * failing exception's message as JSON with object_key, object_context and object_data and rebuild
 * a BaseException from it. Four LoadingCache fields memoise, per marketplace code, feature flags
 * read from MarketplaceDriver for the life of the controller bean.
 */
package com.veldeza.company.ws.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.veldeza.catalog.download.CatalogFeedException;
import com.veldeza.catalog.download.CatalogFeedInfo;
import com.veldeza.catalog.download.CatalogFeedProvider;
import com.veldeza.catalog.download.CatalogFeedProviderImpl;
import com.veldeza.catalog.enums.SecurityProtocolEnum;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.ShopCatalogChanges;
import com.veldeza.common.catalog.CatalogUtils;
import com.veldeza.common.core.CatalogImportBuilder;
import com.veldeza.common.core.ListingActionUpdateBuilder;
import com.veldeza.common.core.QueueRequestDto;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.export.ExportProfile;
import com.veldeza.common.export.ExportProfileField;
import com.veldeza.common.export.ExportProfileFieldOperation;
import com.veldeza.common.export.MetaDataBundle;
import com.veldeza.common.export.ProfileDownloadResult;
import com.veldeza.common.listing.UpdateListingAction;
import com.veldeza.common.model.Filter;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.Response;
import com.veldeza.common.model.db.company.Catalog;
import com.veldeza.common.model.db.company.Catalog_category;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Run_request;
import com.veldeza.common.model.db.company.Shop;
import com.veldeza.common.model.db.company.Shop_catalog;
import com.veldeza.common.model.db.company.Shop_category_map;
import com.veldeza.common.model.db.company.Shop_rule;
import com.veldeza.common.model.db.master.Account;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Channel_category;
import com.veldeza.common.model.db.master.Channel_category_attribute_value;
import com.veldeza.common.model.db.master.Channel_payment;
import com.veldeza.common.model.db.master.Channel_shipping;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.common.model.db.master.Marketplace;
import com.veldeza.common.model.db.master.Setting;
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
import com.veldeza.common.shop.rules.ShopRuleOnListingService;
import com.veldeza.common.timer.CoreTimer;
import com.veldeza.common.timer.CoreTimerImpl;
import com.veldeza.common.timer.CoreTimerNoopImpl;
import com.veldeza.common.timer.MessagesContainerList;
import com.veldeza.company.template.controller.ShopTemplate;
import com.veldeza.company.template.controller.ShopTemplateRule;
import com.veldeza.company.ws.api.utils.JwtService;
import com.veldeza.company.ws.dao.CatalogDAO;
import com.veldeza.company.ws.dao.ListingDAO;
import com.veldeza.company.ws.dao.ProductDAO;
import com.veldeza.company.ws.dao.Shop_catalogDAO;
import com.veldeza.company.ws.dao.Shop_category_mapDAO;
import com.veldeza.company.ws.dao.Shop_ruleDAO;
import com.veldeza.company.ws.service.CatalogService;
import com.veldeza.company.ws.view.CatalogView;
import com.veldeza.company.ws.view.ChannelCategoryAttributeView;
import com.veldeza.company.ws.view.Shop_ruleView;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.MarketplaceDriver;
import com.veldeza.marketplace.MarketplaceException;
import com.veldeza.marketplace.comparator.ComparatorDriver;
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
import com.veldeza.supplier.b2bhub.B2bhubCatalogStructure;
import com.veldeza.supplier.b2bhub.B2bhubDriver;
import com.veldeza.webcommon.Anonymizer;
import com.veldeza.webcommon.WebCommonUtils;
import com.veldeza.ws.core.WebCommonCore;
import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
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
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.io.output.FileWriterWithEncoding;
import org.apache.commons.lang.text.StrSubstitutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.InputStreamResource;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpHeaders;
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
import org.springframework.web.multipart.MultipartFile;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.exception.SuperCsvException;
import org.supercsv.io.CsvMapReader;
import org.supercsv.io.ICsvMapReader;
import org.supercsv.prefs.CsvPreference;

/**
 * REST endpoints for custom catalog mapping, catalog shops, similar shops and shop settings copying,
 * together with the CSV reading helper they use.
 */
/**
 * REST controller for catalogs and their shop links.
 */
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
	 * Each cache is unbounded with no expiry, so a marketplace code's answer is loaded once per
	 * controller instance and reused by every later request. A loader that throws stores nothing
	 * for that code, and getUnchecked rethrows the failure as an unchecked exception, so the next
	 * call retries the driver. This one feeds the isProductTaxCodeSupported flag returned by the
	 * tax-code and category-map endpoints.
	 */
	private LoadingCache<String, Boolean> isProductTaxCodeSupported = CacheBuilder.newBuilder().build(CacheLoader.from(code -> checkProductTaxCodeSupported(code)));
	/**
	 * Supplies the enabled value of force_update_on_close in getCatalogSettingRulesKeys before the
	 * mandatory flag below may override it.
	 */
	private LoadingCache<String, Boolean> isRelevanceSupported = CacheBuilder.newBuilder().build(CacheLoader.from(code -> isRelevanceSupportedFor(code)));
	/**
	 * When true for a code, getCatalogSettingRulesKeys locks force_update_on_close on: enabled,
	 * readonly, not blank and defaulting to true.
	 */
	private LoadingCache<String, Boolean> isRelevanceMandatory = CacheBuilder.newBuilder().build(CacheLoader.from(code -> isRelevanceMandatoryFor(code)));
	/**
	 * Used only by getCatalogSettings to decide whether a non-comparator link gets a feedUrl; its
	 * loader does not wrap exceptions, so whatever the driver throws reaches the cache as is.
	 */
	private LoadingCache<String, Boolean> isExchangeFileRequired = CacheBuilder.newBuilder().build(CacheLoader.from(code -> isExchangeFileRequiredFor(code)));
	
	/**
	 * Generic item DAO used where no typed DAO call is made: getItem/updateItem in disable and
	 * activate, the partial loads in the commission report, and the data source handed to
	 * ShopRuleOnListingService. upsertCatalogSettings repoints it with setDbName at the company
	 * database before rules are matched, so that state lives on this shared field.
	 */
	@Deprecated
	@Autowired
    @Qualifier("sr_company_baseDao")
    private CompanyBaseDao companyBaseDAO; 
	
	/**
	 * Lists the catalog templates a company may choose from. The caller's own filter list from
	 * pagination is extended in place with extra constraints before the DAO query, and since the
	 * same Pagination object is returned, the response's filter list includes those added
	 * constraints.
	 */
	@GetMapping(value = "/template")
	public Object getCatalogTemplate(Pagination pagination, @RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {
		Response res = new Response();
		res.setSuccess(false);
		if (session.isLogged()) {
			if (commonUtils.checkPermission("pre_sales")) {
				try {
					Company company = session.getCompany();
					List<Filter> filters = pagination.getFilter();
					// Non-admins only see templates flagged showcase = 1; admins also see
					// templates that are not in the showcase.
					if (!commonUtils.isAdmin()) {
						Filter showcase = new Filter();
						showcase.setOperator("eq");
						showcase.setProperty("showcase");
						showcase.setValue(1);
						filters.add(showcase);
					}
					// Only templates with a supplier set are listed, through an is-not-null
					// condition on the supplier column.
					Filter supplier = new Filter();
					supplier.setOperator("is not null");
					supplier.setProperty("supplier");
					supplier.setValue(true);
					filters.add(supplier);
					// Demo companies, those with demo == 1, are limited to templates that have
					// allow_demo = 1; other companies see both kinds.
					if (company.getDemo() == 1) {
						Filter demo = new Filter();
						demo.setOperator("eq");
						demo.setProperty("allow_demo");
						demo.setValue(1);
						filters.add(demo);
					}
					// Two custom template codes are always excluded with not-equal filters; the
					// first is the code that catalogImport(Long) writes onto migrated catalogs, so
					// such catalogs never show their template here.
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
	 * Handles both emptying and deleting a catalog, chosen by the path segment: "empty" in any
	 * letter case queues an empty request, any other value disables the catalog and queues a
	 * delete request. Runs in one company-database transaction that rolls back on any exception,
	 * so the disable update is undone if creating the request fails.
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
		
		// A catalog that is not found is answered with success instead of an error, so repeating a
		// delete for an id that is already gone still returns success.
		Catalog catalog = catalogDAO.getCatalogById(catalog_par.getId());
		
		if(catalog == null) {
			logger.info("Catalog {} requested for {} not found on database", catalog_par.getId(), operation);
			Response<Void> res = new Response<Void>();
			res.setSuccess(true);
			return new ResponseEntity<Response<Void>>(res, HttpStatus.OK);
		}
		
		// Admins calling with operation "erase" first mark the catalog's not-yet-working import
		// requests as done and get delete priority 1000; every other call uses priority 10.
		// Example: admin with "erase" clears pending imports and queues at 1000, admin with
		// "delete" queues at 10, a non-admin with "erase" also queues at 10 with pending imports
		// untouched.
		int catalogDeleteRequestPriority;
		if (commonUtils.isAdmin() && operation.equalsIgnoreCase("erase")) {
			runRequestDAO.setDoneWhereNotYetWorking("catalog_import", "catalog", catalog.getId());
			catalogDeleteRequestPriority = 1000;
		} else {
			catalogDeleteRequestPriority = 10;
		}
		
		// Imports already working block the operation. The method returns a failure Response with
		// a translated message instead of throwing, so apart from the admin clearing of pending
		// imports above nothing has been written yet.
		if(runRequestDAO.countWorkingRequests("catalog_import", "catalog", catalog.getId()) > 0) {
			return Response.buildFailure(getWorkingImportsRunningErrorMessage(catalog.getId(), catalog.getName()));
		}
		
		try {
			Company company = session.getCompany();
			// For catalogs of the type tested here, the catalog setting's key field holds a token
			// that an account also stores in its tokens JSON; the entry with that same token and
			// the same context string is removed from the account so it no longer lists the token
			// once the catalog is emptied or deleted.
			if (catalog.getCatalog_type().equalsIgnoreCase("danea")) {
				Account account = null;
				try {
					// When the setting has no key field, get returns null and the resulting
					// NullPointerException lands in the generic catch below, where it is only
					// logged and mailed, so the empty or delete request is still created.
					String uuid = catalog.getSetting().get("key").asText();
					account = accountDAO.getByToken(uuid, "danea");
					if(account != null) {
						ObjectNode token = (ObjectNode) account.getTokens();
						boolean tokenFound = false;
						if (token != null && token.get("values") != null) {
							ArrayNode values = (ArrayNode) token.get("values");
								// The index i follows the for-each position so the matched element
								// can be removed by index; the loop breaks right after the
								// removal, so iteration never continues over the modified array.
								int i = 0;
								for (JsonNode n : values) {
									if (n.get("token") != null && n.get("token").asText().equalsIgnoreCase(uuid) && n.get("context") != null && n.get("context").asText().equalsIgnoreCase("danea")) {
										values.remove(i);
										tokenFound = true;
										break;
									}
									i++;
								}
						}
						// The account is rewritten only when an entry was actually removed, and
						// only its modified and tokens columns are written.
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
					// Token cleanup failures are never fatal: both catch blocks log a warning and
					// mail admins, and execution falls through to creating the empty or delete
					// request.
					String message = "Unable to reset user ("+ (account != null ? account.getId() : "unknown") +") token for danea catalog: " + e.getOriginalMessage();
					logger.warn(message, e);
					commonUtils.sendAdminNotificationEmail("WARN", message, message, e);
				}catch(Exception e) {
					String message = "Unable to reset user ("+ (account != null ? account.getId() : "unknown") +") token for danea catalog: " + e.getLocalizedMessage();
					logger.warn(message, e);
					commonUtils.sendAdminNotificationEmail("WARN", message, message, e);
				}
			}
			// equalsIgnoreCase, so "EMPTY" or "Empty" also selects the empty request; the
			// catalog's status is left unchanged on this path.
			if (operation.equalsIgnoreCase("empty")) {
				IAccount me = session.getAccount();
				webCommonCore.createCatalogEmptyRequest(company, catalog.getId(), me.getId());
			}else {
				// The catalog is marked disabled before the delete request is queued, so it
				// already shows as disabled while the request waits; status and modified are the
				// only columns written.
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
			// Tries to rebuild a structured error from the message. Placeholders in object_key are
			// rewritten by the regex from _name_ to {_name_}; for example the key ERROR_id_
			// becomes ERROR{_id_}. A message that is not JSON, is null or lacks object_key or
			// object_context throws inside this try and ends in the generic CATALOG_DELETE_ERROR.
			try {
				ObjectMapper mapper = new ObjectMapper();
	    		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	    		JsonNode exception = mapper.readValue(message, JsonNode.class);
	    		if(exception != null) {
	    			HashMap<String, Object> args = mapper.convertValue(exception.get("object_data"), new TypeReference<HashMap<String, Object>>() {});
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
	
	/**
	 * Reports whether a catalog may be deleted, returning the counters from getDeletionCounters
	 * plus an is_deletable flag; the rule that decides the flag differs for admins and everyone
	 * else.
	 */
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
						if (commonUtils.isAdmin()) {
							int workingRequests = runRequestDAO.countWorkingRequests("catalog_import", "catalog", catalog.getId());
							// Admins may delete when no import request is working and
							// company_service_referred equals 0L; the working count is also
							// returned. The DAO must return that counter as a Long, because
							// Objects.equals against 0L treats an Integer 0 as different.
							deletionCounters.put("is_deletable", workingRequests == 0 && Objects.equals(deletionCounters.get("company_service_referred"), 0L));
							deletionCounters.put("working_run_request_catalog", workingRequests);
						} else {
							// Non-admins need run_request_catalog, run_request_listing,
							// pending_listing and company_service_referred all equal to 0L. A key
							// missing from the map gives null, which never equals 0L, so the
							// catalog is then reported as not deletable.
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
					// An unknown id is an error here, unlike delete, which answers success for a
					// missing catalog.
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
		// Archived companies get an empty list without a DAO query, yet still a successful
		// response carrying the pagination that was sent.
		if(company._isArchived()) {
			catalogs = new ArrayList<CatalogView>();
		}else {
			catalogs = catalogDAO.getCatalogs(pagination, projections);
			// When anonymization is enabled for the session, each catalog name is masked in the
			// returned views before they are serialized; nothing stored changes.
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
				// The category list is paged and filtered by the DAO with the given pagination and
				// projections for the catalog in the path.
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
					// The posted categories are saved in a single DAO call and its return value
					// becomes the root; success is set first, but any BaseException replaces the
					// whole response with an error.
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
	 * Upserts the custom-field definition of the catalog in the path and returns the object the
	 * DAO hands back; the transaction rolls back on any exception.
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


	/**
	 * <pre>
	 * delete the category linked to the catalog
	 * if the category is linked to some product the category will not be delete
	 * if category with id categoryToDelete not exists a 200 wil be returned
	 * 
	 * DELETE /catalog/{catalogId}/categories/{categoryIdToDelete}</br>
	 * </pre>
	 */
	@Transactional(value = "companyTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	@DeleteMapping(value = { "/{catalogId}/categories/{categoryId}" })
	public Object deleteCategories(@PathVariable("catalogId") Long catalogId, @PathVariable("categoryId") Long categoryIdToDelete) throws WebBaseException {

		// Login is checked first; the permission required next is post_sales, whereas most other
		// endpoints of this controller require pre_sales.
		if (!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

		/** PERMISSION CHECK **/
		if (!commonUtils.checkPermission("post_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");

		try {
			Catalog_category catalogCategory = catalogDAO.getCategory(categoryIdToDelete);
			
			if (catalogCategory == null) {
				Response res = new Response();
				res.setSuccess(true);
				return new ResponseEntity(res, HttpStatus.OK);
			}
			// Rejects a category that belongs to a different catalog, so a request on one
			// catalog's path cannot remove another catalog's categories.
			if(!catalogCategory.getCatalog().equals(catalogId)) {
				throw new WebBaseException(HttpStatus.OK, "CATEGORIES_NOT_DELETED", "sr_company_ws.error.catalog", "catalog category with id "+ categoryIdToDelete + " not linked to catalog " + catalogId);
			}

			// Any product still linked to the category blocks deletion; the count must be exactly
			// zero.
			Long productLinkedToCategoryToDelete = productDAO.countProductLinkedToCategory(catalogCategory);

			if (productLinkedToCategoryToDelete > 0l) {
				throw new WebBaseException(HttpStatus.OK, "CATEGORIES_NOT_DELETED", "sr_company_ws.error.catalog", "catalog category with id " + categoryIdToDelete + " is linked to some product. Unable to delete it");
			}

			boolean success = catalogDAO.deleteCategoryById(categoryIdToDelete);

			// A false from the DAO, meaning nothing was deleted, is reported as an error instead
			// of a silent success.
			if (!success) {
				throw new WebBaseException(HttpStatus.OK, "CATEGORIES_NOT_DELETED", "sr_company_ws.error.catalog", "Unable to delete catalog category with id " + categoryIdToDelete);
			}

			Response res = new Response();
			res.setSuccess(true);
			return new ResponseEntity(res, HttpStatus.OK);

		} catch (BaseException be) {
			// Every BaseException raised while checking or deleting is reported under the same
			// CATEGORIES_NOT_DELETED code, keeping the original exception as the cause.
			throw new WebBaseException(HttpStatus.OK, "CATEGORIES_NOT_DELETED", "sr_company_ws.error.catalog", be);
		}
	}

	/**
	 * <pre>
	 * GET /catalog/{id}/brands </br>
	 * 
	 * return a list of brands linked to catalog
	 * </pre>
	 * 
	 * @param id
	 * @param pagination
	 * @param projections
	 * @return
	 * @throws WebBaseException
	 */
	@GetMapping(value = { "/{id}/brands" })
	public Object getBrands(@PathVariable Long id, Pagination pagination, @RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {
		Response res = new Response<>();
		res.setSuccess(false);

		if (!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

		if (!commonUtils.checkPermission("pre_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");

		res.setSuccess(true);
		// Brands are collected by the DAO for the catalog with the given pagination and
		// projections.
		res.setRoot(catalogDAO.getBrands(id, pagination, projections));
		res.setPagination(pagination);

		return new ResponseEntity(res, HttpStatus.OK);
	}

	/**
	 * PUT /catalog/{id}/disable
	 * 
	 * Disable a catalog.
	 * 
	 * @param id
	 * @return
	 * @throws WebBaseException
	 */
	@PutMapping(value = { "/{id}/disable" })
	public Object disable(@PathVariable Long id) throws WebBaseException {
		Response res = null;

		if (!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

		/** PERMISSION CHECK **/
		if (!commonUtils.checkPermission("pre_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		// Besides pre_sales, only admins may disable a catalog.
		if (!commonUtils.isAdmin()) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");

		Catalog catalog = companyBaseDAO.getItem(id, Catalog.class);
		if (catalog == null) throw new BaseException("CATALOG_NOT_FOUND", "sr_company_ws.error.catalog", "Catalog " + id + " not found", id);

		// Disabling an already disabled catalog is a no-op success, so the call can be repeated;
		// otherwise only status and modified are written through the generic DAO.
		if (catalog.getStatus().equals("disabled")) {
			res = new Response<Void>();
			res.setSuccess(true);
			return new ResponseEntity(res, HttpStatus.OK);
		}

		catalog.setStatus("disabled");
		catalog.setModified(new Date());
		companyBaseDAO.updateItem(catalog, new String[] { "status", "modified" });
		res = new Response<Void>();
		res.setSuccess(true);
		return new ResponseEntity(res, HttpStatus.OK);
	}

	/**
	 * PUT /catalog/{id}/activate
	 * 
	 * Activate a catalog.
	 * 
	 * @param id
	 * @return
	 * @throws WebBaseException
	 */
	@PutMapping(value = { "/{id}/activate" })
	public Object activate(@PathVariable Long id) throws WebBaseException {
		Response res = null;

		if (!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

		/** PERMISSION CHECK **/
		if (!commonUtils.checkPermission("pre_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");

		Catalog catalog = companyBaseDAO.getItem(id, Catalog.class);
		if (catalog == null) throw new BaseException("CATALOG_NOT_FOUND", "sr_company_ws.error.catalog", "Catalog " + id + " not found", id);

		// An already active catalog returns success without queuing another import.
		if (catalog.getStatus().equals("active")) {
			res = new Response<Void>();
			res.setSuccess(true);
			return new ResponseEntity(res, HttpStatus.OK);
		}
		
		// Only admins may reactivate a disabled catalog; a catalog in any status other than active
		// or disabled may be activated by any pre_sales user.
		if(catalog.getStatus().equals("disabled")) {
			if(!commonUtils.isAdmin()) {
				throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
			}
		}
		
		
		// The catalog is marked active, then a full import is queued with caching off, a forced
		// full update, priority 1000 and the current account as requester; the run request
		// returned is not used in the response.
		catalogDAO.updateCatalogAsActive(catalog.getId());
		
		Company company = session.getCompany();
		IAccount me = session.getAccount();

		CatalogImportBuilder catalogImportBuilder = CatalogImportBuilder.createForCatalog(company, catalog.getId())
				.withNoCache()
				.withForceFullUpdate()
				.priority(1000)
				.idAccount(me.getId());
		
		webCommonCore.createRunRequest(catalogImportBuilder);
		res = new Response<Void>();
		res.setSuccess(true);
		return new ResponseEntity(res, HttpStatus.OK);
	}
	
	
	
	
	
	
	/**
	 * PUT /catalog/{id}/changeToB2Bhubcustom
	 * 
	 * Migrate a B2B Hub catalog to the B2B Hub custom template
	 * 
	 * @param id
	 * @return
	 * @throws WebBaseException
	 */
	@PutMapping(value = { "/{id}/changeToB2Bhubcustom" })
	public Object catalogImport(@PathVariable Long id) throws WebBaseException {
		
		// Admin only; no pre_sales permission is checked, and the template checks below are the
		// only other gate.
		if (!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

		/** PERMISSION CHECK **/
		if (!commonUtils.isAdmin()) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		
		CatalogView catalog = catalogDAO.getCatalog(id, null);
		
		// catalog_template -> B2B Hub catalog code
		Map<Long, String> mapToNewCodice = new HashMap<>();
		// Keys are the catalog_template ids that may be migrated; each value is a catalog code
		// looked up in the driver's catalog structure to build the new setting.
		mapToNewCodice.put(695L, "B2BHUB_SPECIAL_ITA");
		mapToNewCodice.put(714L, "B2BHUB_TECH_ITA");
		mapToNewCodice.put(733L, "B2BHUB_REVERSE_ITA");
		mapToNewCodice.put(781L, "B2BHUB_FASHION_LISCIO_ITA");
		mapToNewCodice.put(784L, "B2BHUB_FASHION_VARIANTI_ITA");
		mapToNewCodice.put(838L, "B2BHUB_SEXXXY_LISCIO_ITA");
		mapToNewCodice.put(871L, "B2BHUB_ECOMMERCE_ITA");
		
		
		Long catalog_template_to_migrate = null;
		
		// A catalog on template 4 is looked up as template 871; path with asText("") turns a
		// missing catalog-url into an empty string, which fails the archive-name check and is
		// refused.
		if (catalog.getCatalog_template().equals(4L)) {
			// only catalogs whose URL points to the B2B Hub ecommerce archive can be migrated
			if (catalog.getSetting().path("catalog-url").asText("").indexOf("_all_b2bhub_per_ecommerce_ita.zip")<0) {
				throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
			}
			catalog_template_to_migrate = 871l;
		}
		else if(mapToNewCodice.keySet().contains(catalog.getCatalog_template())){
			catalog_template_to_migrate = catalog.getCatalog_template();
		}
		else {
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		
		
		ObjectMapper om = new ObjectMapper();
		
		// The new setting always carries b2bhub_catalog and b2bhub_sku_prefix, starting as an
		// empty string and an empty array, so the stored JSON has the same shape even when no
		// structure entry matches.
		ObjectNode setting = om.createObjectNode();
		
		setting.put("b2bhub_catalog", "");
		setting.putArray("b2bhub_sku_prefix");
		
		// The driver's structure list is filtered to entries whose catalog equals the chosen code;
		// when any match, the code is stored and each matching entry appends its SKU prefix in
		// list order, so two entries sharing a code give two prefixes.
		if (mapToNewCodice.containsKey(catalog_template_to_migrate)) {
			String codiceCatalog = mapToNewCodice.get(catalog_template_to_migrate);
			List<B2bhubCatalogStructure> listCatalogStructure = new B2bhubDriver()
						.getB2bhubCatalogStructure()
						.stream()
						.filter(cs1 -> cs1.getCatalog().equals(codiceCatalog))
						.collect(Collectors.toList());
			if (listCatalogStructure.size()>0) {
				setting.put("b2bhub_catalog", codiceCatalog);
				ArrayNode arrayNode = (ArrayNode) setting.path("b2bhub_sku_prefix");
				for (B2bhubCatalogStructure cs : listCatalogStructure) {
					arrayNode.add(cs.getSkuPrefix());
				}
			}
		}
		
		try {
			Catalog catalogToUpdate = new Catalog();
			catalogToUpdate.setId(catalog.getId());
			// Every migrated catalog moves to template 841 with its definition reset to {}; only
			// the five listed columns are written, so name and status stay as they were.
			catalogToUpdate.setCatalog_template(841L);
			// code custom import
			catalogToUpdate.setCode("B2BHUB_CUSTOM");
			catalogToUpdate.setSetting(om.writeValueAsString(setting));
			catalogToUpdate.setDefinition("{}");
			catalogToUpdate.setModified(new Date());
			catalogDAO.update(catalogToUpdate, Arrays.asList("catalog_template","code","setting", "modified", "definition"));
			
			Response<Catalog> res = new Response<>();
			res.setSuccess(true);
			// The catalog is read again after the update so the response shows the stored values
			// rather than the partial object built above.
			res.setRoot(catalogDAO.getCatalog(id, null));

			return new ResponseEntity(res, HttpStatus.OK);
			
		}catch (Exception e) {
			throw new WebBaseException(HttpStatus.OK, "COMPANY_CATALOG_UPDATE_ERROR", "sr_company_ws.error.catalog", e.getLocalizedMessage(), e);
		}
	}	
	
	
	

	/**
	 * PUT /catalog
	 * 
	 * Activate a catalog and create the related import request.
	 * 
	 * @param _catalog
	 * @return
	 * @throws WebBaseException
	 */
	@PutMapping
	public Object catalogImport(@RequestBody Catalog _catalog) throws WebBaseException {
		if (!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

		/** PERMISSION CHECK **/
		if (!commonUtils.checkPermission("pre_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");

		// A non-admin may not reactivate a catalog that is currently disabled. When the body has
		// no id, or no catalog exists for it, this check is skipped and the steps below run with
		// that id.
		if (_catalog.getId() != null) {
			Catalog existing = companyBaseDAO.getItem(_catalog.getId(), Catalog.class);
			if (existing != null && "disabled".equals(existing.getStatus()) && !commonUtils.isAdmin()) {
				throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
			}
		}

		try {
			Company company = session.getCompany();
			IAccount me = session.getAccount();
			
			// Marks the catalog active, then queues a full import with caching off, forced full
			// update and priority 1000; the created run request, or null when none is returned,
			// becomes the response root.
			catalogDAO.updateCatalogAsActive(_catalog.getId());
			
			CatalogImportBuilder catalogImportBuilder = CatalogImportBuilder.createForCatalog(company, _catalog.getId()).withNoCache().withForceFullUpdate().priority(1000).idAccount(me.getId());
			
			Optional<Run_request> importRequest = webCommonCore.createRunRequest(catalogImportBuilder);
					
			Response<Run_request> res = new Response<Run_request>();
			res.setSuccess(true);
			res.setRoot(importRequest.orElse(null));
			return new ResponseEntity(res, HttpStatus.OK);
		}
		catch (Exception e) {
			// the message may carry a serialized error (object_key, object_context, object_data)
			String message = e.getLocalizedMessage();
			// Same JSON-message recovery as delete, falling back to
			// CATALOG_INSERT_IMPORT_REQUEST_ERROR when the message cannot be read as a structured
			// error.
			try {
				ObjectMapper mapper = new ObjectMapper();
				mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				JsonNode exception = mapper.readValue(message, JsonNode.class);

				if (exception != null) {
					HashMap<String, Object> args = mapper.convertValue(exception.get("object_data"), new TypeReference<HashMap<String, Object>>() {
					});

					BaseException be = new BaseException(exception.get("object_key").asText().replaceAll("_([a-zA-Z0-9]+)_", "{_$1_}"), exception.get("object_context").asText(), message, args);

					throw new WebBaseException(HttpStatus.OK, be);
				} else {
					throw new WebBaseException(HttpStatus.OK, "CATALOG_INSERT_IMPORT_REQUEST_ERROR", "sr_company_ws.error.catalog", message, e);
				}
			}catch (WebBaseException e1) {
				throw e1;
			} 
			catch (Exception e1) {
				throw new WebBaseException(HttpStatus.OK, "CATALOG_INSERT_IMPORT_REQUEST_ERROR", "sr_company_ws.error.catalog", message, e);
			}
		}
	}

	/**
	 * INSERT /update a catalog
	 * 
	 * POST /catalog
	 * 
	 * 
	 * @return
	 * @throws WebBaseException 
	 */
	@PostMapping
	public Object upsertCatalog(@RequestBody Catalog catalog, @RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {
		if (!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED","sr_company_ws.error.generic");
		
		if (!commonUtils.checkPermission("pre_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED","sr_company_ws.error.account");
		
		// Validation and persistence are left to CatalogService; a null result is turned into a
		// plain RuntimeException, which this method does not convert into a WebBaseException.
		Catalog cat = catalogService.upsertCatalog(catalog,projections);
		if(cat == null) {
			throw new RuntimeException("Unable to upsert catalog");
		}
		
		Response<Catalog> res = new Response<Catalog>();
		res.setSuccess(true);
		res.setRoot(cat);
		return new ResponseEntity(res, HttpStatus.OK);		
	}

	/**
	 * Previews a custom CSV feed before a catalog is saved: the first statement of the posted
	 * definition supplies URL, credentials and CSV format, the feed is downloaded and sampled by
	 * readCsvConfigWithLib, and the response lists sample values per column plus the Product field
	 * names a column can be mapped to and the mandatory ones.
	 */
	@PostMapping(value="/custom")
	public Object getCustomMapping(@RequestBody Catalog catalog, @RequestParam (value="fields_map", required = false) String fieldsMapStr) throws WebBaseException
	{
		Response	res = new Response<>(); res.setSuccess(false);

		if (session.isLogged())
		{
			if (commonUtils.checkPermission("pre_sales"))
			{
				JsonNode definitionCheck = catalog.getDefinition();
				JsonNode setting = catalog.getSetting();

				// Requires definition.statements to be a non-empty JSON array; otherwise the whole
				// preview is skipped and the response stays unsuccessful with no root.
				if (definitionCheck != null && definitionCheck.get("statements") instanceof ArrayNode && ((ArrayNode) definitionCheck.get("statements")).size() > 0)
				{
					if (catalog.getCode().equals("SCABOO_COMPARATOR"))
						((ObjectNode) setting).put("catalog-url", setting.get("catalog-url").asText()
								.replace("https://www.", "").replace("http://www.", "")
								.replace("https://", "").replace("http://", ""));

					// fillCatalogDefinition rebuilds the definition from its JSON text and the
					// catalog, and everything below reads the filled result rather than the posted
					// definition.
					catalog.setDefinition(CatalogUtils.fillCatalogDefinition(definitionCheck.toString(), catalog));
					ObjectNode	definition = catalog.getDefinition();


					// Only statement 0 is read. url, fields_separator, text_qualifier,
					// rows_separator, encoding and skip_rows are read without presence checks,
					// while username, password and url_options.security_protocol fall back to
					// empty strings when absent.
					String url = definition.get("statements").get(0).get("url").asText();

					String username = definition.get("statements").get(0).has("username") ? definition.get("statements").get(0).get("username").asText() : "";
					String password = definition.get("statements").get(0).has("password") ? definition.get("statements").get(0).get("password").asText() : "";

					String securityProtocol = (definition.get("statements").get(0).has("url_options") && definition.get("statements").get(0).get("url_options").has("security_protocol")) ? definition.get("statements").get(0).get("url_options").get("security_protocol").asText():"";

					SecurityProtocolEnum security = SecurityProtocolEnum.fromField(securityProtocol);

					String separator = definition.get("statements").get(0).get("fields_separator").asText();
					String text_qualifier = definition.get("statements").get(0).get("text_qualifier").asText();
					// Escape sequences typed as text become real control characters; for example
					// the four characters backslash, r, backslash, n become a carriage return
					// followed by a line feed.
					String rowDelimiter = definition.get("statements").get(0).get("rows_separator").asText()
							.replaceAll("\\\\n", "\n")
							.replaceAll("\\\\r", "\r")
							.replaceAll("\\\\t", "\t");
					String charset = definition.get("statements").get(0).get("encoding").asText();
					// skip_rows is only compared with zero later: 0 gives generated column names,
					// any other value keeps the file's own header names.
					int skiRows = definition.get("statements").get(0).get("skip_rows").asInt();

					JsonNode	_fieldsMap = null;

					// fields_map is optional JSON whose field names, in their order, become column
					// names; text that fails to parse is silently ignored and treated as absent.
					if (fieldsMapStr != null)
						try
						{
							ObjectMapper mapper = new ObjectMapper();
							mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
							_fieldsMap = mapper.readValue(fieldsMapStr, JsonNode.class);
						}
						catch (Exception e)
						{
							_fieldsMap = null;
						}

					// _fieldsMap is reassigned in the catch above, so it cannot be captured by the
					// lambda below; its final value is copied into this variable for that purpose.
					final JsonNode fieldsMap = _fieldsMap;


					// Credentials are embedded in the URL; quoted so that '$' or '\' in them are taken literally
					if (!username.equals("") && !password.equals(""))
						url = url.replaceAll("^(ht|f)tp(s)?://", "$1tp$2://" + Matcher.quoteReplacement(username + ":" + password + "@"));


					// Only URLs that have a query string after position 0 and contain
					// sr_company_ws get the API key treatment: the query part is percent-encoded
					// for slash, colon and question mark, for example a=x/y becomes a=x%2Fy, and
					// then __api_key__ is replaced in both parts by the caller's token. The
					// placeholder holds none of the encoded characters, so it survives the
					// encoding.
					if ((url.indexOf("?") > 0) && url.contains("sr_company_ws"))
					{
						IAccount	me = session.getAccount();
						String		apiKey = "";

						// The key is the token of the first entry in the account's tokens.values
						// whose context is "api"; with no such entry apiKey stays empty and the
						// placeholder is left in the URL.
						if (me != null && me.getTokens() != null && me.getTokens().has("values") && me.getTokens().get("values").isArray())
						{
							ArrayNode	tokens = (ArrayNode)me.getTokens().get("values");
							JsonNode	token = null;

							for (JsonNode n: tokens)
								if (n.has("context") && n.get("context").asText().equals("api"))
								{
									token = n;

									break;
								}

							if (token != null)
								apiKey = token.get("token").asText();
						}

						int idx = url.indexOf("?");

						String	baseUrl = url.substring(0, idx);
						String queryString = url.substring(url.indexOf("?") + 1);


						queryString = queryString.replace("/", "%2F").replace(":", "%3A").replace("?", "%3F");

						if (!apiKey.equals(""))
						{
							queryString = queryString.replace("__api_key__", apiKey);
							baseUrl = baseUrl.replace("__api_key__", apiKey);
						}

						url = baseUrl + "?" + queryString;
					}


					// Holds the response root: map with the column samples, filled by the consumer
					// during the download, then fields and mandatory_fields added afterwards.
					HashMap<String, Object>	root = new HashMap<String, Object>();

					// The consumer receives the downloaded stream inside
					// readCatalogFeedAsInputStream; IOException is wrapped in RuntimeException
					// because a Consumer cannot throw checked exceptions.
					Consumer<InputStream> readCsvConfigWithLibConsumer = (InputStream in)->
					{
						try
						{
							root.put("map", readCsvConfigWithLib(in, separator, rowDelimiter, text_qualifier, skiRows, charset, fieldsMap));

						}
						catch (IOException ioe)
						{
							throw new RuntimeException(ioe);
						}
					};

					// A JWT for the current account is built only when the statement's
					// security_protocol maps to bearer_rest; otherwise the token passed on is null
					// and only the username and password go with the URL.
					final String token = SecurityProtocolEnum.bearer_rest.equals(security) ?
							jwtService.buildTrustedTokenSystem(session.getAccount()).getToken() : null;

					try
					{
						CatalogFeedInfo catalogFeedInfo = CatalogFeedProvider.build(url, username, password, token);
						CatalogFeedProviderImpl feedProvider = new CatalogFeedProviderImpl();
						feedProvider.readCatalogFeedAsInputStream(catalogFeedInfo, readCsvConfigWithLibConsumer);
					}
					catch (CatalogFeedException e)
					{
						Map<String, Object> args = new HashMap<>();
						args.put("responseCode", e.getResponseCode());
						args.put("responseMessage", e.getResponseMessage());
						if (Strings.isNullOrEmpty(e.getResponseCode())){
							throw new WebBaseException(HttpStatus.OK, "ERROR_DOWNLOADING_CUSTOM_CATALOG_FILE", "sr_company_ws.error.account", "", e, args);
						}
						throw new WebBaseException(HttpStatus.OK, "ERROR_DOWNLOADING_CUSTOM_CATALOG_FILE", "sr_company_ws.error.account", "", e, args);
					}
					catch (Exception e){
						Map<String, Object> args = new HashMap<>();
						args.put("responseCode", "N/A");
						args.put("responseMessage", "N/A");
						throw new WebBaseException(HttpStatus.OK, "ERROR_DOWNLOADING_CUSTOM_CATALOG_FILE", "sr_company_ws.error.account", "", e, args);
					}
					try
					{
						try
						{
							// Candidate target fields are the JavaBean property names of Product
							// found by introspection, so a new getter on Product adds a field
							// here; the class property from getClass is reported too and stays in
							// the list unless the excluded-field settings name it.
							BeanInfo beanInfo = Introspector.getBeanInfo(Product.class);
							List<PropertyDescriptor> descriptors = Arrays.asList(beanInfo.getPropertyDescriptors());

							List<String> fields = new ArrayList<>();
							List<String> ef = new ArrayList<>(); // Excluded Fields
							List<String> naef = new ArrayList<>(); // Non Admin Excluded Fields
							List<String> mandatoryFields = new ArrayList<>();


							// Mandatory fields
							try
							{
								// Mandatory, excluded and admin-only field lists each come from a
								// child of the pre-sales-catalog meta_template setting, taking the
								// value of every allowedValues entry. A failure reading one list
								// is mailed to admins and that list stays empty, so the preview
								// still succeeds.
								JsonNode mandatory = CommonUtils.searchSettingForEntity(settingDAO.getSetting("pre-sales-catalog", "meta_template").getSetting().get("children"), "pre-sales-catalog-settings-mandatoryfields");

								for (JsonNode field: mandatory.get("allowedValues"))
									mandatoryFields.add(field.get("value").asText());
							}
							catch (Exception e)
							{
								String message = "Unable to read \"pre-sales-catalog-settings-mandatoryfields\" from DB: " + e.getLocalizedMessage();

								commonUtils.sendAdminNotificationEmail("WARN", message, message, e);
							}


							// Excluded fields
							try
							{
								// Fields in this list are hidden from every user, admins included,
								// unless they also appear in the admin-only list.
								JsonNode excludedFields = CommonUtils.searchSettingForEntity(settingDAO.getSetting("pre-sales-catalog", "meta_template").getSetting().get("children"), "pre-sales-catalog-custom-settings-excludedfields");

								for (JsonNode efValue: excludedFields.get("allowedValues"))
									ef.add(efValue.get("value").asText());
							}
							catch (Exception e)
							{
								String message = "Unable to read \"pre-sales-catalog-custom-settings-excludedfields\" from DB: " + e.getLocalizedMessage();

								commonUtils.sendAdminNotificationEmail("WARN", message, message, e);
							}


							// Non Admin Excluded fields
							try
							{
								// Fields in this list are hidden from non-admins only.
								JsonNode nonAdminExcludedFields = CommonUtils.searchSettingForEntity(settingDAO.getSetting("pre-sales-catalog", "meta_template").getSetting().get("children"), "pre-sales-catalog-custom-settings-excludedfields-nonadmin");

								for (JsonNode naefValue: nonAdminExcludedFields.get("allowedValues"))
									naef.add(naefValue.get("value").asText());
							}
							catch (Exception e)
							{
								String message = "Unable to read \"pre-sales-catalog-custom-settings-excludedfields-nonadmin\" from DB: " + e.getLocalizedMessage();

								commonUtils.sendAdminNotificationEmail("WARN", message, message, e);
							}


							for (PropertyDescriptor descriptor: descriptors)
							{
								String name = descriptor.getName();

								// Example: a name in neither list is kept; in the excluded list
								// only it is dropped; in the admin-only list only it is kept for
								// admins; in both lists it is still kept for admins, because the
								// second clause does not look at the excluded list.
								if
								(
										(!ef.contains(name) && !naef.contains(name)) // All Fields
										|| (naef.contains(name) && commonUtils.isAdmin()) // Non Admin Excluded fields
								)
									fields.add(name);
							}

							// Two extra names are appended after the introspected ones, so they
							// are always offered regardless of the settings lists.
							fields.add("catalog_category_all");
							fields.add("url_image_all");

							root.put("fields", fields);
							root.put("mandatory_fields", mandatoryFields);

							res.setSuccess(true);
							res.setRoot(root);
						}
						catch (Exception e)
						{
							throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_DOWNLOAD_CUSTOM_CATALOG_FILE", "sr_company_ws.error.account", e.getLocalizedMessage(), e);
						}
					}
					catch (Throwable e)
					{
						throw e;
					}
				}

				// Also reached when the definition has no statements, returning the unsuccessful
				// response with no root.
				return new ResponseEntity<Response>(res, HttpStatus.OK);
			}
			else
				throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		else
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

	}

	/**
	 * Standalone entry point that samples a local CSV with readCsvConfigWithLib, using a semicolon
	 * separator, double-quote qualifier, skip_rows 1 and an empty field map, then prints the
	 * columns. The controller is built with new, so nothing is injected, which
	 * readCsvConfigWithLib does not need because it reads no fields.
	 */
	public static void main(String[] args) throws Exception
	{
		String separator = ";";
		String rowDelimiter = "\n";
		String text_qualifier = "\"";
		int skipRows = 1;
		String charset = "UTF-8";
		JsonNode fieldMap = new ObjectMapper().createObjectNode();

		try (InputStream is = Files.newInputStream(Paths.get("C:\\Users\\demo\\Downloads", "export.csv")))
		{
			List<Map<String, Object>> res =
					new CatalogController().readCsvConfigWithLib(is, separator, rowDelimiter, text_qualifier, skipRows, charset, fieldMap);

			System.out.println(res);
		}
	}

	/**
	 * Samples a CSV stream into one entry per column, in column order, each a map with name and
	 * values holding up to 10 non-empty values. Reading stops once every column has 10 values or
	 * when the row counter passes 200. Parse problems are rethrown as RuntimeException naming the
	 * row reached.
	 */
	private List<Map<String, Object>> readCsvConfigWithLib(InputStream input, String _separator, String _rowDelimiter, String text_qualifier, int skipRows, String charset, JsonNode _fieldMap) throws IOException
	{
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

		final String rowDelimiter;

		// A null or empty delimiter falls back to CRLF; otherwise escaped text becomes control
		// characters, and running this on an already converted value changes nothing because no
		// backslash sequences remain.
		if (_rowDelimiter == null || "".equalsIgnoreCase(_rowDelimiter))
			rowDelimiter = "\r\n";
		else
			rowDelimiter = _rowDelimiter
					.replaceAll("\\\\n", "\n")
					.replaceAll("\\\\r", "\r")
					.replaceAll("\\\\t", "\t");

		if (_separator == null)
		{
			throw new IllegalArgumentException("Separator cannot be null");
		}

		// Only the first character of the separator is used, after backslash-t text is turned into
		// a tab, so the separator must be non-empty for charAt(0).
		final String separator = _separator.replaceAll("\\\\t", "\t");

		// Without a text qualifier a Unicode noncharacter is used as the quote, so ordinary text
		// never opens a quoted field and quotes are read as plain characters.
		final Character quoteChar = (text_qualifier!=null && !text_qualifier.equals(""))?text_qualifier.charAt(0):'\ufffe';

		// surroundingSpacesNeedQuotes(false) keeps leading and trailing spaces as part of unquoted
		// values.
		CsvPreference PREFERENCES = new CsvPreference.Builder(quoteChar, separator.charAt(0), rowDelimiter).surroundingSpacesNeedQuotes(false).build();


		String[] hs = null;

		// A field map with at least one field supplies header names in its iteration order; a map
		// with no fields is treated exactly like a null map.
		if (_fieldMap != null)
		{
			List<String> list = new ArrayList<String>();
			_fieldMap.fieldNames().forEachRemaining(list::add);

			if (list.size() > 0)
			{
				hs = new String[list.size()];
				hs = list.toArray(hs);
			}
		}

		final String[] headers = hs;

		// BOMInputStream built this way detects and skips a UTF-8 byte order mark; when one is
		// found its charset name replaces the configured encoding.
		try (BOMInputStream bOMInputStream = new BOMInputStream(input))
		{
			ByteOrderMark bom = bOMInputStream.getBOM();
			String charsetName = bom == null ? charset : bom.getCharsetName();
			try (InputStreamReader reader = new InputStreamReader(bOMInputStream, charsetName);
					ICsvMapReader mapReader = new CsvMapReader(reader, PREFERENCES);)
			{

				// getHeader(true) consumes the first row, so it is never sampled as data even when
				// skipRows is 0; in that case its names are replaced by col1, col2 and so on. Any
				// other skipRows keeps the file's names and still skips exactly one row.
				String[] csvHeaders = mapReader.getHeader(true);

				if (skipRows == 0)
					for (int i = 0; i < csvHeaders.length; i++)
						csvHeaders[i] = "col" + (i + 1);

				// Field-map names override the header: with equal counts they replace it
				// wholesale, otherwise position by position up to the shorter length. Example: a
				// 4-column file with 2 map names renames the first two columns and keeps the last
				// two; with 6 names only the first four are used.
				if (headers != null && headers.length > 0)
				{
					if (headers.length == csvHeaders.length)
						csvHeaders = headers;
					else
						for (int i = 0; i < csvHeaders.length && i < headers.length; i++)
							csvHeaders[i] = headers[i];
				}

				/*
				 * All Optional
				 */
				List<CellProcessor> processors = new ArrayList<CellProcessor>();
				// map links each header name to its index in data. With duplicate names the row
				// map holds one value per name and map points at the last such column, so the
				// earlier entry stays empty and, never reaching 10 values, keeps the early stop
				// from firing.
				Map<String, Integer> map = new HashMap<String, Integer>();

				int l = 0;

				for (String header : csvHeaders)
				{
					// Optional lets empty cells, read as null, through without any constraint, so
					// no cell content can fail validation.
					processors.add(new org.supercsv.cellprocessor.Optional());

					HashMap<String, Object> item = new HashMap<String, Object>();
					item.put("name", header);
					item.put("values", new ArrayList<String>());

					data.add(item);

					map.put(header, l);

					l++;
				}

				final CellProcessor[] aprocessors = processors.toArray(new CellProcessor[processors.size()]);

				Map<String, Object> row;

				int i = 0;

				try
				{
					while((row = mapReader.read(csvHeaders, aprocessors)) != null) {

						for (String key : row.keySet())
						{
							List<String> values = (List<String>) data.get(map.get(key)).get("values");

							// A value is kept only when it is non-null, not empty and its column
							// has fewer than 10, so each column keeps its first 10 non-empty
							// values in row order.
							if (row.get(key) != null && !row.get(key).toString().equalsIgnoreCase("") && values.size() < 10)
								values.add(row.get(key).toString());
						}

						/*
						 * Stop once every column has 10 sample values
						 */
						boolean breakable = true;

						for (Map<String, Object> item : data)
						{
							List<String> values = (List<String>) item.get("values");

							if (values.size() < 10)
							{
								breakable = false;

								break;
							}
						}

						if (breakable)
							break;

						// The counter is tested before it is incremented, so the loop ends after
						// the 202nd data row at most, even if some column never fills up.
						if ((i > 200))
							break;

						i++;
					}
				}
				catch (SuperCsvException sve)
				{
					// The reported row is the 0-based data row counter, which does not count the
					// header; Super CSV parse errors also carry their CSV context.
					throw new RuntimeException("Problem parsing csv row " + i + " with context: " + sve.getCsvContext(), sve);
				}
				catch (RuntimeException re)
				{
					throw new RuntimeException("Problem parsing csv row " + i, re);
				}
				catch (IOException ioe)
				{
					throw new RuntimeException("Problem parsing csv row " + i, ioe);
				}
			}
		}

		return data;
	}

	@GetMapping(value = "/{id}/shops")
	public Object getCatalogShops(@PathVariable Long id, Pagination pagination) throws WebBaseException
	{
		if (!session.isLogged())
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

		if (!commonUtils.checkPermission("pre_sales"))
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");

		Response res = new Response<>();
		res.setSuccess(true);

		List<Map<String, Object>> data = catalogService.getCatalogShops(id, pagination);

		// With anonymization on, every row gets a description rebuilt from marketplace name,
		// masked account id and country; rows are changed in place, so the service must return
		// mutable maps.
		if (Anonymizer.isAnonymizationEnabled(session))
			data.forEach(row->
			{
				String marketplace_name = (String) row.get("marketplace_name");
				String account_id = Anonymizer.maskSensitiveInformationAsEmail((String) row.get("account_id"));
				String country = (String) row.get("country");

				String description = marketplace_name + " - " + account_id + " - " + country;

				row.put("description", description);
			});

		res.setRoot(data);
		res.setPagination(pagination);

		return new ResponseEntity<Response>(res, HttpStatus.OK);
	}

	/**
	 * Lists shop templates similar to the given shop_catalog. Admins also receive remote
	 * candidates for the shop's channel, marked local=false and prefixed with "(Only Admin)",
	 * appended after the local page outside the DAO's pagination call.
	 */
	@GetMapping(value = "/shop/{id}/similar")
	public ResponseEntity<Response<List<ShopTemplate>>> getSimilarShops(@PathVariable Long id, Pagination pagination, @RequestParam (value="projections", required = false) List<String> projections) throws WebBaseException
	{
		if (!session.isLogged())
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

		if (!commonUtils.checkPermission("pre_sales"))
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");

		Response<List<ShopTemplate>> res = new Response<>(); res.setSuccess(false);

		res.setSuccess(true);

		List<ShopTemplate> similarShops = catalogDAO.getSimilarShops(id, pagination);

		if (commonUtils.isAdmin())
		{
			// The path id is a shop_catalog id; its shop is loaded only to find the channel for
			// the remote lookup.
			Shop_catalog shopCatalog = shop_catalogDAO.getShop_catalog(id);

			Shop shop = shopDAO.getShop(shopCatalog.getShop());

			List<ShopTemplate> remoteSimilarShops = catalogDAO.getRemoteSimilarShops(shop.getChannel());

			remoteSimilarShops.forEach(st->st.setLocal(false));
			remoteSimilarShops.forEach(st->st.setDescription("(Only Admin) " + st.getDescription()));

			similarShops.addAll(remoteSimilarShops);
		}

		res.setRoot(similarShops);

		res.setPagination(pagination);

		return new ResponseEntity<Response<List<ShopTemplate>>>(res, HttpStatus.OK);
	}

	/**
	 * Returns another link's settings and rules rewritten for the target id, filtered to the
	 * requested rule types. With local=false, allowed to admins only, the source is read remotely
	 * and only rules come back; the local path also returns the catalog setting and, when types
	 * includes "categories", copies the category map in the database.
	 */
	@PostMapping(value = "/shop/{id}/copy")
	public Object copyShopSettings(@PathVariable Long id, @RequestParam (value="shop_catalog", required = true) Long from, @RequestParam (value = "local", required = false, defaultValue = "true") boolean local, @RequestParam(value = "types", required = true) List<String> types) throws WebBaseException
	{
		/*
		 * Checks
		 */
		if (!session.isLogged())
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

		if (!commonUtils.checkPermission("pre_sales"))
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");

		ObjectNode out;

		if (local)
		{
			out = copyShopSettingsFromLocalCompany(id, from, types);
		}
		else
		{
			if (!commonUtils.isAdmin())
				throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");

			out = copyShopSettingsFromRemoteCompany(id, from, types);
		}

		Response<ObjectNode> res = new Response<>(); res.setRoot(out); res.setSuccess(true);

		return new ResponseEntity<Response<ObjectNode>>(res, HttpStatus.OK);
	}

	/**
	 * Each remote rule whose type is requested is converted to JSON with shop_catalog set to the
	 * target id; its own id is kept, unlike the local copy, which clears it.
	 */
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
			// An unknown source id fails inside this try and is reported as
			// SETTING_COPY_RULES_ERROR.
			out.set("catalog", shop_catalog.getSetting());
			List<Shop_ruleView> rules = shop_ruleDAO.getShop_rules(from);
			// The backwards loop lets rules of unrequested types be removed by index without
			// shifting the entries still to visit; kept rules get a null id and the target
			// shop_catalog.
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

		// The category map is copied only when types includes "categories", using the source
		// link's catalog; shop_catalog is set here because any failure above has already thrown.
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

	/**
	 * Links a catalog to the company's pre_sales shop for a channel and credential, creating that
	 * shop when none exists, then computes listing actions for the pair and marks the catalog
	 * active; the catalog id is read from the body.
	 */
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
		// All seven body keys must be present. JSON null still counts as present, because get
		// returns null only for a missing key; for example "channel": null passes and asLong reads
		// it as 0.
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
				// Example name: marketplace "M", merchant "42", country "IT" gives "Pre Sales for
				// M - 42 - IT", which is also used as the description.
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
			// Linking the same catalog to the same shop twice is refused before insert; a
			// DuplicateKeyException wrapped in a BaseException is mapped separately in the catch
			// below.
			if(alreadyExists) throw new WebBaseException(HttpStatus.OK, "SHOP_CATALOG_ALREADY_EXISTING", "sr_company_ws.error.catalog", null, null, new Object[0]);

			// create shop-catalog relation
			Shop_catalog shopCatalog = new Shop_catalog();
			shopCatalog.setCatalog(catalog);
			shopCatalog.setShop(shop.getId());
			// New links start disabled with an empty {} setting; they can be activated later
			// through the shop settings endpoints of this controller.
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
			// Listing actions are computed for this catalog and shop pair without a queue request
			// and with filterOnly false.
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
			// A DuplicateKeyException inside a BaseException becomes DUPLICATED_SHOP_CATALOG; any
			// other BaseException keeps its own code.
			if (e.getException() instanceof DuplicateKeyException) {
				throw new WebBaseException(HttpStatus.OK, "DUPLICATED_SHOP_CATALOG", "sr_company_ws.error.catalog", e.getException().getLocalizedMessage(), e.getException());
			}
			throw new WebBaseException(HttpStatus.OK, e);
		} catch (Exception e) {
			throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_CREATE_SHOP_CATALOG", "sr_company_ws.error.catalog", e.getLocalizedMessage(), e);
		}
		return new ResponseEntity(res, HttpStatus.OK);
	}

	/**
	 * Updates a link with the posted fields named in projections. When the stored result is
	 * active, the catalog is marked active, its listings for the shop are forced to update, and
	 * listing actions are computed with a queue request and filterOnly true.
	 */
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
			// modified is added only when a projections list was sent; without one the DAO
			// receives null for the column list.
			if (projections != null) projections.add("modified");
			shopCatalog = shop_catalogDAO.update(shopCatalog, projections);
			if (shopCatalog == null) {
				throw new BaseException("SHOP_CATALOG_NOT_FOUND", "sr_company_ws.error.catalog", "Shop catalog " + id + " not found after update", new Object[]{id});
			}
			Company company = session.getCompany();
			List<Long> catalogIds = new ArrayList<>();
			catalogIds.add(shopCatalog.getCatalog());
			List<Long> shopIds = new ArrayList<>();
			shopIds.add(shopCatalog.getShop());
			// The status tested is the one returned after the update, while the catalog and shop
			// used for the guard come from the row as it was read before the update.
			if("active".equals(shopCatalog.getStatus())) {
				Catalog catalog = catalogDAO.getCatalogById(shop_catalog.getCatalog());
				Shop shop = shopDAO.getShop(shop_catalog.getShop());

				// Non-admins may not activate a link that republishes a marketplace catalog onto
				// the same channel and credential it imports from while its import_schedule is
				// non-empty; admins skip this guard.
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
			// The BaseException's code is kept, but the context is set to
			// sr_company_ws.error.catalog and the link id is added as a message argument.
			throw new WebBaseException(HttpStatus.OK, e.getCode(), "sr_company_ws.error.catalog", e.getOriginalMessage(), e.getException(), new Object[]{id});
		} catch (Exception e) {
			throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_SET_SHOP_CATALOG_STATUS", "sr_company_ws.error.catalog", e.getLocalizedMessage(), e, new Object[]{id});
		}
		return new ResponseEntity(res, HttpStatus.OK);
	}


	/**
	 * Removes a catalog-to-shop link and then its listings. It is refused while the catalog has
	 * working import requests, and non-admins also need isShopCatalogDeletable to pass.
	 */
	@Transactional(value = "companyTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	@DeleteMapping(value = "/shop")
	public Object delete(@RequestBody Shop_catalog shopCatalog) throws WebBaseException {
		Response res = new Response();
		if(!session.isLogged()) throw new WebBaseException(HttpStatus.OK,"USER_NOT_LOGGED", "sr_company_ws.error.generic");
		if(commonUtils.checkPermission("pre_sales")) {
			try {
				// admin can delete also if shop_catalog is linked to products
				Long catalogId = shopCatalog.getCatalog();
				// The catalog id comes from the request body, not from the stored link; a running
				// import returns a failure Response naming the catalog rather than throwing.
				if (this.runRequestDAO.countWorkingRequests("catalog_import", "catalog", catalogId) > 0) {
					CatalogView catalogNameView = catalogDAO.getCatalog(catalogId, Arrays.asList("name"));
					return Response.buildFailure(getWorkingImportsRunningErrorMessage(catalogId, catalogNameView.getName()));
				}
				if (shop_catalogDAO.isShopCatalogDeletable(shopCatalog) || commonUtils.isAdmin()) {
					// Listings are removed only after the link deletion reports success, and both
					// run in one transaction rolled back on any exception.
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

					// Admins only need no working import on the linked catalog and also get that
					// count; others get just the isShopCatalogDeletable result.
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
				// A missing link is reported with the CATALOG_NOT_FOUND code and the shop_catalog
				// id as argument.
				throw new WebBaseException(HttpStatus.OK,"CATALOG_NOT_FOUND", "sr_company_ws.error.catalog", null, null, new Object[]{id});
			}
		} else {
			throw new WebBaseException(HttpStatus.OK,"OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		return new ResponseEntity(res, HttpStatus.OK);
	}

    /**
     * Builds the translated message for CATALOG_DELETE_ERROR_RUNNING_REQUESTS with catalogId and
     * catalogName placeholders; the last argument is an Italian text with the same placeholders.
     * Map.of rejects null values, so the catalog name must be non-null.
     */
    private String getWorkingImportsRunningErrorMessage(Long catalogId, String catalogName) {
        return commonUtils.translate(
            "CATALOG_DELETE_ERROR_RUNNING_REQUESTS",
            "sr_company_ws.error.catalog",
            Map.of("catalogId", catalogId, "catalogName", catalogName),
            "E' in corso un'importazione del catalogo {catalogId} - {catalogName}, riprovare più tardi");
    }


    /**
     * Returns one level of a catalog's category tree below parent. It differs from the light
     * variant only in the last DAO flag, true here and false there.
     */
    @GetMapping("/{id}/categories/{level}")
    @Deprecated
    public ResponseEntity<Response<List<Map<String, Object>>>> getCatalogCategories(
        @PathVariable Long id, @PathVariable Integer level, @RequestParam String parent, Pagination pagination, @RequestParam(value = "projections", required = false) List<String> projections)
            throws WebBaseException {
        if (!session.isLogged())
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

        if (!commonUtils.checkPermission("pre_sales"))
            throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");

        try {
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
            // Same query as the level endpoint above, with false as the DAO's last flag.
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

        Response res = new Response<>();
        res.setSuccess(false);

        if (!session.isLogged())
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

        if (!commonUtils.checkPermission("pre_sales"))
            throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");

        res.setSuccess(true);
        // The mapped-field list is built entirely by the DAO for the catalog in the path, with the
        // given pagination.
        res.setRoot(catalogDAO.getCatalogMappedFields(id, pagination));
        res.setPagination(pagination);
        return new ResponseEntity<>(res, HttpStatus.OK);
    }

    /**
     * Activates a link if needed, then either recomputes listing actions at once or queues a
     * listing run request whose id, or 0 when none is created, is returned as run_request.
     */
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

            // Both flags default to false when absent; their names match the keys
            // upsertCatalogSettings puts in its response.
            Boolean action_updated=false;
            if(setting.get("action_updated")!=null) action_updated = setting.get("action_updated").asBoolean();

            Boolean has_filter_change=false;
            if(setting.get("has_filter_change")!=null) has_filter_change = setting.get("has_filter_change").asBoolean();

            // An inactive link goes through the same marketplace republish guard as
            // updateShopCatalog, but here it applies to admins as well; only status and modified
            // are then written.
            if (!"active".equalsIgnoreCase(shop_catalog.getStatus())) {
                Catalog catalog = catalogDAO.getCatalog(shop_catalog.getCatalog(), null);
                Shop shop = shopDAO.getShop(shop_catalog.getShop());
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
                List<String> projections = new ArrayList<>();
                projections.add("status");
                projections.add("modified");
                shop_catalog.setStatus("active");
                shop_catalog.setModified(new Date());
                shop_catalog = shop_catalogDAO.update(shop_catalog, projections);
            }
            if (shop_catalog == null)
                throw new BaseException("SHOP_CATALOG_NOT_FOUND", "sr_company_ws.error.catalog");

            ObjectNode out = JsonNodeFactory.instance.objectNode();

            // Example: action_updated false and has_filter_change true recompute listing actions
            // for the catalog and shop pair with both trailing flags true and no timer; every
            // other combination queues a listing request for this link.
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


    @Transactional(value = "companyTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = { Exception.class })
    @PutMapping("/shop/{id}/settings")
    public Object updateCatalogSettings(@PathVariable Long id, @RequestBody JsonNode setting) throws WebBaseException {
        if (!session.isLogged()) {
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
        }
        // Admins pass even without pre_sales; everyone else needs pre_sales.
        if (!commonUtils.isAdmin() && !commonUtils.checkPermission("pre_sales")) {
            throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
        }

        Response<ObjectNode> res = new Response<>();
        res.setSuccess(false);
        try {
            // All work is done by CatalogService.updateCatalogSettings; its errors follow the same
            // JSON-message recovery as the other settings endpoints.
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

        // An unknown link answers 0 as a bare body, not wrapped in a Response, just like the count
        // returned below.
        Shop_catalog shop_catalog =  shop_catalogDAO.getShop_catalog(id);
        if (shop_catalog == null)
            return new ResponseEntity<>(0L, HttpStatus.OK);

        Company company = session.getCompany();
        // A no-op timer and a fresh shop_catalog cache are built for each call, so nothing is
        // shared between requests.
        CoreTimer coreTimer = new CoreTimerNoopImpl();
        LoadingCache<Long, Shop_catalog> cacheShopCatalog = ShopRuleOnListingService.buildCacheShopCatalog(companyBaseDAO);
        ShopRuleOnListingService service = new ShopRuleOnListingService(companyBaseDAO, company, coreTimer, cacheShopCatalog);

        try {
            ObjectMapper om = new ObjectMapper();

            // The rule arrives as a JSON string query parameter; JSON that is not an object fails
            // the ObjectNode cast, and malformed text surfaces as UncheckedIOException.
            ObjectNode json = (ObjectNode) om.readTree(ruleAsJsonString);
            Shop_rule rule = new Shop_rule(json);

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
        // POST variant that takes the rule as a JSON body; it otherwise matches the GET endpoint,
        // including the bare Long response.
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

        Shop_rule rule = new Shop_rule(ruleAsJson);

        Long res = service.countProductsMatching( Arrays.asList(rule), shop_catalog.getCatalog());
        return new ResponseEntity<>(res, HttpStatus.OK);
    }


    /**
     * Saves a link's setting, category map and rules in one request, then decides which listings
     * need refreshing. Three signals drive that: hasCatalogChanged when the setting JSON or a
     * reused default rule differs, needToRecalculateState when a filter rule that is added,
     * changed or deleted matches products, and productIdsToUpdate with products matched by other
     * changed rules or remapped categories.
     */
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

                    // simulate, activate and reset_categories default to false when absent.
                    // simulate only stops the final listing recomputation from running live and
                    // the queue requests; settings, categories and rules are still saved.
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

                    // catalog is the complete new setting JSON and replaces the stored setting
                    // wholesale rather than being merged into it.
                    ObjectNode catalog = (ObjectNode) setting.get("catalog");

                    Shop_catalog shop_catalog = shop_catalogDAO.getShop_catalog(id);
                    if (shop_catalog == null) {
                        throw new BaseException("SHOP_CATALOG_NOT_FOUND", "sr_company_ws.error.catalog");
                    }

                    boolean hasBeenActivated = false;
                    // Activation runs first so the status checks further down see the new value;
                    // hasBeenActivated is true only when the status actually changed.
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

                    if (shop_catalog == null) {
                        throw new BaseException("SHOP_CATALOG_NOT_FOUND", "sr_company_ws.error.catalog");
                    }

                    logger.info("upsertCatalogSettings for shop {} and catalog {}", shop_catalog.getShop(), shop_catalog.getCatalog());

                    logger.info("New Catalog: {}", catalog.toString());
                    logger.info("Old Catalog: {}", shop_catalog.getSetting().toString());

                    boolean hasCatalogChanged = false;
                    ObjectNode oldCatalog = shop_catalog.getSetting();
                    ObjectNode newCatalog = catalog;

                    // Change detection uses JSON tree equality, so key order does not matter but
                    // any value difference does, for example 10 and 10.0 count as different.
                    hasCatalogChanged = !newCatalog.equals(oldCatalog);

                    logger.info("Catalog has changes: {}", hasCatalogChanged);

                    shop_catalog.setSetting(catalog.toString());

                    List<String> categoryMap = new ArrayList<>();

                    logger.info("before categories");
                    // With reset_categories every existing mapping's three category levels are
                    // recorded as changed keys and all mappings of the link are deleted, so the
                    // posted list rebuilds the map from scratch.
                    if(reset_categories){
                        Pagination pagination = new Pagination();
                        pagination.setStart(-1L);
                        pagination.setLimit(-1);

                        List<Map<String, Object>> oldCategories = shop_category_mapDAO.getCatalogCategoriesMap(id, pagination, null);
                        for(Map<String,Object> map: oldCategories){
                            // Values are concatenated with an empty string, so a null level
                            // becomes the text null in the key, as addCategoryMap produces for
                            // null strings too.
                            addCategoryMap(categoryMap, ""+map.get("catalog_category1"), ""+map.get("catalog_category2"), ""+map.get("catalog_category3"));
                        }

                        logger.info("before deleteByShopCatalog");
                        shop_category_mapDAO.deleteByShopCatalog(shop_catalog);
                    }

                    ArrayNode categories = (ArrayNode) setting.get("categories");
                    logger.info("updating/inserting {} categories", categories.size());
                    // For each posted entry: null or id-less entries are skipped; remove=true
                    // deletes the stored row only if it belongs to this link; a positive id
                    // updates an existing row of this link; any other id goes to upsert as a new
                    // row. Every saved or removed entry records its category key.
                    for (JsonNode category : categories) {
                        if (category == null) continue;
                        Shop_category_map shop_category_map = mapper.convertValue(category, Shop_category_map.class);
                        if (shop_category_map.getId() == null) continue;
                        if (category.path("remove").asBoolean(false)) {
                            Shop_category_map dbCopy = shop_category_mapDAO.get(shop_category_map.getId());
                            if (dbCopy != null && Objects.equals(dbCopy.getShop_catalog(), id)) {
                                addCategoryMap(categoryMap, dbCopy.getCatalog_category1(), dbCopy.getCatalog_category2(), dbCopy.getCatalog_category3());
                                shop_category_mapDAO.delete(shop_category_map.getId());
                            }
                            continue;
                        }

                        // Only keys present in the posted JSON, except id, are written, so a
                        // partial entry leaves other columns untouched on update.
                        List<String> ps = new ArrayList<>();
                        Iterator<String> fieldNames = category.fieldNames();

                        while (fieldNames.hasNext()) {
                            String fieldName = fieldNames.next();
                            if (!fieldName.equals("id")) ps.add(fieldName);
                        }

                        if (shop_category_map.getId() > 0) {
                            Shop_category_map existing = shop_category_mapDAO.get(shop_category_map.getId());
                            // Rows that are missing or belong to another link are skipped
                            // silently.
                            if (existing == null || !Objects.equals(existing.getShop_catalog(), id)) continue;
                            ps.add("modified");
                            shop_category_map.setModified(new Date());
                            shop_category_map.setShop_catalog(id);
                        } else {
                            shop_category_map.setShop_catalog(id);
                        }
                        shop_category_mapDAO.upsert(shop_category_map, ps);
                        addCategoryMap(categoryMap, shop_category_map.getCatalog_category1(), shop_category_map.getCatalog_category2(), shop_category_map.getCatalog_category3());
                    }
                    logger.info("end updating/inserting {} categories");

                    Set<Long> productIdsToUpdate = new HashSet<>();
                    // Products under any touched category key are collected for a listing refresh;
                    // keys have the form cat1|cat2|cat3.
                    if (!categoryMap.isEmpty()) {
                        productIdsToUpdate.addAll(shop_category_mapDAO.getAffectedProductIds(shop_catalog, categoryMap));
                    }
                    logger.info("found {} productIdsToUpdate affected by categoryMap changes", productIdsToUpdate.size());

                    // Rule priorities of the stored rules are normalized before the posted rules
                    // are processed.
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
                                // Example: id "123" gives 123 and is recorded; "ext-5" is blanked
                                // by the regex and gives 0, a new rule; a JSON null reads as the
                                // text null and also gives 0. A value like "12abc" starts with a
                                // digit, passes the regex unchanged and makes Long.parseLong
                                // throw.
                                ruleId = sRuleId.equals("") ? 0 : Long.parseLong(sRuleId);
                                if(ruleId > 0){
                                    toDeleteIds.add(ruleId);
                                }
                            }
                        }

                        oRule.put("id", ruleId);
                        // setting is stored as a JSON string; a missing setting becomes "{}".
                        oRule.put("setting", jRule.get("setting") != null ? jRule.get("setting").toString() : "{}");

                        // The rule is converted twice: rule is what gets saved, while the clone
                        // feeds ShopRule, whose parsed shop setting, when present, is serialized
                        // back as rule's setting string.
                        Shop_rule rule = mapper.convertValue(oRule, Shop_rule.class);
                        toDeleteTypes.remove(rule.getRule_type());

                        Shop_rule clonedShop_rule = mapper.convertValue(oRule, Shop_rule.class);
                        toDeleteTypes.remove(clonedShop_rule.getRule_type());

                        ShopRule r = new ShopRule(clonedShop_rule);
                        if (r.getShopSetting() != null) {
                            rule.setSetting( mapper.convertValue(r.getShopSetting(), JsonNode.class).toString() );
                        }

                        parsedRules.add(rule);

                    }

                    // When no positive id was posted the list gets a single 0, so the id list
                    // handed to the DAO is never empty.
                    if(toDeleteIds.size() == 0){
                        toDeleteIds.add(0L);
                    }

                    logger.info("found {} rules to update", parsedRules);

                    List<Shop_rule> toDelete = shop_ruleDAO.getRulesToDelete(shop_catalog, toDeleteIds, toDeleteTypes);
                    logger.info("for rule types to delete {} found {} rules to be deleted", toDeleteTypes, toDelete.size());

                    boolean needToRecalculateState = false;

                    // Before deleting, each rule about to go is matched against the catalog: a
                    // filter rule matching any product sets needToRecalculateState, and matching
                    // of further filters stops once it is true; rules of other types add their
                    // matched products to productIdsToUpdate.
                    if (toDelete.size() > 0) {
                        // setDbName changes the shared companyBaseDAO field to this company's
                        // database before match uses it.
                        companyBaseDAO.setDbName(company.getDb_sr_company());
                        for(Shop_rule rule: toDelete) {
                            ShopRule sRule = new ShopRule(rule);
                            if ("filter".equalsIgnoreCase(rule.getRule_type())) {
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

                    // Posted rules are saved: id 0 with priority 0 and a non-filter type reuses
                    // the existing default rule of that type when there is one, otherwise it is
                    // inserted; other id-0 rules are inserted; positive ids update only rules
                    // owned by this link and skip the rest.
                    for (Shop_rule rule : parsedRules) {

                        rule.setShop_catalog(shop_catalog.getId());

                        if (rule.getId() == 0) {
                            if (rule.getPriority() == 0 && !"filter".equalsIgnoreCase(rule.getRule_type())) {
                                Shop_rule previousDefault = shop_ruleDAO.getDefaultRuleByTypeForShop(id, rule.getRule_type());
                                if (previousDefault != null) {
                                    rule.setId(previousDefault.getId());

                                    Shop_rule oldRuleEntity = shop_ruleDAO.getShop_rule(rule.getId());
                                    boolean hasRuleChanged = hasRuleChanged(rule, oldRuleEntity);

                                    // Only a changed default rule also sets hasCatalogChanged,
                                    // which leads to a forced update of every listing of the link
                                    // below; other updated rules only add their matched products.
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
                                    // Newly inserted rules are always treated as changed and
                                    // matched right away.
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
                            // For an updated rule both the new and the old version are matched, so
                            // products entering or leaving the rule are refreshed; for filters
                            // either version matching sets the recalculation flag.
                            Shop_rule oldRuleEntity = shop_ruleDAO.getShop_rule(rule.getId());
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

                    // Persists the new setting assigned earlier, calling the DAO with null
                    // projections.
                    shop_catalogDAO.update(shop_catalog, null);
                    logger.info("Updated shop_catalog");

                    // has_filter_change reports whether this call activated the link, not whether
                    // a filter rule changed.
                    out.set("has_filter_change", mapper.convertValue(hasBeenActivated, JsonNode.class));

                    logger.info("Before update listings: hasBeenActivated={} hasCatalogChanged={} productIdsToUpdate.size={} needToRecalculateState={}", hasBeenActivated, hasCatalogChanged, productIdsToUpdate.size(), needToRecalculateState);

                    UpdateListingAction updateListingAction = webCommonCore.buildUpdateListingAction(company);

                    // Branch taken when the link was activated or its setting or a default rule
                    // changed: every listing of the link is forced to update, then listing actions
                    // are recomputed when filters changed or the link was activated, otherwise a
                    // queue request may follow. The else branch refreshes only the listings of
                    // affected products.
                    if (hasBeenActivated || hasCatalogChanged) {

                        logger.info("Update of listing.action online by shop_catalog {}", shop_catalog.getId());

                        UpdateListingAction.UpdateListingActionCtx ctx = updateListingAction.buildCtxByShopCatalog(shop_catalog);
                        Long listingUpdated = updateListingAction.forceListingToUpdate(ctx);
                        logger.info("setted listing.action='update' to {} listings", listingUpdated);

                        if(needToRecalculateState || hasBeenActivated){
                            logger.info("filter is changed or shop_catalog has been activated");

                            List<Long> catalogIds = new ArrayList<>();
                            catalogIds.add(shop_catalog.getCatalog());
                            List<Long> shopIds = new ArrayList<>();
                            shopIds.add(shop_catalog.getShop());

                            session.getAccount();

                            MessagesContainerList _messages = new MessagesContainerList();
                            CoreTimer coreTimer = new CoreTimerImpl("updateListingActions", _messages);
                            // The fourth flag is true only for a live call on an active link; the
                            // timer's collected messages are logged at trace level afterwards.
                            webCommonCore.updateListingActions(catalogIds, shopIds, coreTimer, !simulate && "active".equalsIgnoreCase(shop_catalog.getStatus()), true);

                            for (String message : _messages.getMessages()) {
                                logger.trace("updateListingActions message: {}", message);
                            }

                            logger.info("updated listing actions for catalogIds {} and shopIds {}", catalogIds, shopIds);

                            // action_updated tells the caller that listing actions were already
                            // recomputed; activateAndQueueShopCatalog reads the same key.
                            out.set("action_updated", mapper.convertValue(true, JsonNode.class));

                        }else{
                            // Without filter or activation changes, a queue request is created
                            // only when listings were flagged and the call is live on an active
                            // link; its id, or 0, is returned as run_request.
                            if(listingUpdated > 0){
                                if(!simulate && "active".equalsIgnoreCase(shop_catalog.getStatus())) {
                                    logger.info("filter is not changed");

                                    session.getAccount();
                                    Optional<Run_request> rr = webCommonCore.createListingQueueRequest(Arrays.asList(shop_catalog.getId()), "shop_catalog");

                                    logger.info("created listing queue request for listings {}", listingUpdated);
                                    out.put("run_request", rr.map(Run_request::getId).orElse(0L));

                                }
                            }
                        }

                    } else {
                        // Runs only when a filter changed or some product was matched; otherwise
                        // no listing work is done and the response still succeeds.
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
                            // Product ids are turned into listing ids of this shop and catalog in
                            // chunks of 10000, so no single DAO query gets more ids than that.
                            for (List<Long> productIdList : Lists.partition(List.copyOf(productIdsToUpdate), 10000)) {
                                listingIds.addAll(listingDAO.getByProductIds(productIdList, shop_catalog.getShop(), shop_catalog.getCatalog()));
                            }

                            logger.info("Loaded {} listingIds", listingIds.size());

                            if (listingIds.size() > 0) {
                                Long listingUpdated = 0L;
                                logger.info("Update of listing.action online by {} listings partitioned by {}", listingIds.size(), 10000);
                                // Listings are forced to update in chunks of 10000 as well, and
                                // listingUpdated adds up the counts.
                                for (List<Long> listingIdsPartitioned : Lists.partition(List.copyOf(listingIds), 10000)) {
                                    UpdateListingAction.UpdateListingActionCtx ctx = updateListingAction.buildCtxByListingIds(listingIdsPartitioned);
                                    listingUpdated += updateListingAction.forceListingToUpdate(ctx);
                                }
                                logger.info("setted listing.action='update' to {} listings", listingUpdated);

                                // The count of listings whose errors were reset is added too, so a
                                // queue request can follow even when only errors were cleared.
                                listingUpdated += webCommonCore.resetErrorForListings(company, listingIds);

                                // A queue request is created only when listing actions were not
                                // recomputed in this branch, something was updated, and the call
                                // is live on an active link.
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
                    // The response returns the new setting and parsedRules, whose ids reflect the
                    // default-rule reuse above.
                    out.set("catalog", shop_catalog.getSetting());
                    out.set("rules", mapper.convertValue(parsedRules, JsonNode.class));
                    res.setRoot(out);
                    res.setSuccess(true);

                    // The catalog is marked active last, after all settings and rules are saved.
                    catalogDAO.updateCatalogAsActive(shop_catalog.getCatalog());

                } catch (BaseException e) {
                    throw new WebBaseException(HttpStatus.OK, e);
                } catch (Exception e) {
                    String message = e.getLocalizedMessage();

                    try {
                        ObjectMapper mapper = new ObjectMapper();
                        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

                        JsonNode exception = mapper.readValue(message, JsonNode.class);
                        if (exception != null) {
                            HashMap<String, Object> args = mapper.convertValue(exception.get("object_data"), new TypeReference<HashMap<String, Object>>() {
                            });

                            BaseException be = new BaseException(exception.get("object_key").asText().replaceAll("_([a-zA-Z0-9]+)_", "{_$1_}"), exception.get("object_context").asText(), message, args);
                            throw new WebBaseException(HttpStatus.OK, be);
                        } else {
                            throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_UPDATE_SETTINGS", "sr_company_ws.error.catalog", message, e);
                        }
                    } catch (WebBaseException e1) {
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

	// compares two rules ignoring their created/modified timestamps
	private boolean hasRuleChanged(Shop_rule rule, Shop_rule oldRuleEntity) {
		// A missing old rule counts as changed.
		if(oldRuleEntity == null) {
			return true;
		}
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// Both rules are compared as Jackson trees with created and modified set to null, so a
		// rule differing only in timestamps is unchanged; every other serialized property,
		// including id and shop_catalog, takes part in the comparison.
		JsonNode newRule = mapper.convertValue(rule, JsonNode.class);
		((ObjectNode)newRule).putNull("created");
		((ObjectNode)newRule).putNull("modified");
		if(logger.isTraceEnabled()) {
			logger.trace(newRule.toString());
		}
		JsonNode oldRule = mapper.convertValue(oldRuleEntity, JsonNode.class);
		((ObjectNode)oldRule).putNull("created");
		((ObjectNode)oldRule).putNull("modified");
		if(logger.isTraceEnabled()) {
			logger.trace(oldRule.toString());
		}
		return !newRule.equals(oldRule);
	}

	/**
	 * Builds the key cat1|cat2|cat3, with nulls becoming the text null, and keeps the list free of
	 * duplicates with a linear contains check; for example ("A","B",null) gives "A|B|null".
	 */
	private void addCategoryMap(List<String> map, String category1, String category2, String category3) {
		String key = category1 + "|" + category2 + "|" + category3;
		if(!map.contains(key)) {
			map.add(key);
		}
	}

	/**
	 * Returns a link's setting and rules, with each rule's setting serialized again from
	 * ShopRule's parsed setting, plus a feedUrl for comparator marketplaces and for marketplaces
	 * whose cached flag says an exchange file is required, except one code excluded by name.
	 */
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
				rule.setSetting(mapper.convertValue(r.getShopSetting(), JsonNode.class).toString());
			}
		}
		out.set("rules", mapper.convertValue(rules, JsonNode.class));

		// feed url only for comparators, or for marketplaces requiring an exchange file except Cdiscount
		Shop shop = shopDAO.getShop(shop_catalog.getShop());
		Channel channel = channelDAO.getChannel(shop.getChannel());
		Marketplace marketplace = marketplaceDAO.getMarketplace(channel.getMarketplace());
		String marketplaceType = marketplace.getMarketplace_type();
		String marketplaceCode = marketplace.getCode();
		// && binds tighter than ||, so the test reads: comparator, or exchange file required and
		// not the excluded code; a comparator therefore always gets a URL whatever its code.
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
					// When the comparator driver cannot be loaded the error is only logged and the
					// URL is returned without the .zip extension.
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

	/**
	 * Maps rule_type to a new setting entity, lets MarketplaceDriver fill its keys for the shop's
	 * marketplace code and returns it as JSON. policy is not an accepted type here, although the
	 * all-types endpoint below includes it, and any unknown type is reported as
	 * CANNOT_PARSE_SETTING.
	 */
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

			ObjectNode oParsedEntity = mapper.convertValue(parsedEntity, ObjectNode.class);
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
			// An unknown link answers success=false with an empty object instead of throwing an
			// error.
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

			// One entry per setting type, keyed by the names used as rule types; GPSR keys from
			// the driver are added afterwards under their own names and replace an earlier entry
			// if a name repeats.
			entities.set("markup", mapper.convertValue(MarketplaceDriver.getSettingKeys(marketplace.getCode(), new MarkupSetting()), JsonNode.class));
			entities.set("shipping", mapper.convertValue(MarketplaceDriver.getSettingKeys(marketplace.getCode(), new ShippingSetting()), JsonNode.class));
			entities.set("quantity", mapper.convertValue(MarketplaceDriver.getSettingKeys(marketplace.getCode(), new QuantitySetting()), JsonNode.class));
			entities.set("template", mapper.convertValue(MarketplaceDriver.getSettingKeys(marketplace.getCode(), new TemplateSetting()), JsonNode.class));
			entities.set("title", mapper.convertValue(MarketplaceDriver.getSettingKeys(marketplace.getCode(), new TitleSetting()), JsonNode.class));
			entities.set("payment", mapper.convertValue(MarketplaceDriver.getSettingKeys(marketplace.getCode(), new PaymentSetting()), JsonNode.class));
			entities.set("policy", mapper.convertValue(MarketplaceDriver.getSettingKeys(marketplace.getCode(), new PolicySetting()), JsonNode.class));
			
			Map<String, Map<String, FieldSettingConstraint>> mapGpsrSettingKeys = MarketplaceDriver.getGpsrSettingKeys(marketplace.getCode());
			for(Map.Entry<String, Map<String, FieldSettingConstraint>> e : mapGpsrSettingKeys.entrySet()) {
				entities.set(e.getKey(), mapper.convertValue(e.getValue(), JsonNode.class));
			}
			
			// general.fieldConstraints.force_update_on_close.enabled comes from the cached
			// relevance flag; when relevance is mandatory it is forced to enabled, readonly, not
			// blank and defaulting to true.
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
			// Start and limit are set to -1 because the whole driver list is returned; each driver
			// entry becomes a map with id set to the key and label set to the value.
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
		// Start and limit are set to -1 before the DAO query, as in the other list endpoints here.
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
		// Shipping methods are read for the shop's channel, so every link on the same channel gets
		// the same list.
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
				// Each day count becomes an id and a translated label, using the singular key for
				// 1 and the plural key otherwise, with the number as argument; for example 3 uses
				// "{0} days".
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

    @GetMapping("/{type}/fields")
    public Object getCatalogTemplateFields(@PathVariable String type, Pagination pagination, @RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {
        var res = new Response<>();
        res.setSuccess(false);
        if (session.isLogged()) {
            if (commonUtils.checkPermission("pre_sales")) {
                pagination.setStart(-1L);
                pagination.setLimit(-1);

                Setting defaultSettings = settingDAO.getSetting("pre-sales-template", "meta_template");
                if (defaultSettings == null) throw new WebBaseException(HttpStatus.OK, "META_SETTING_KEY_NOT_FOUND", "sr_company_ws.error.setting");
                // Reads the child named pre-sales-template-product- plus type, for example type
                // body gives pre-sales-template-product-body, and returns its allowedValues as
                // label (translated), name (raw label) and value.
                var defaultTypedSettings = CommonUtils.searchSettingForEntity(defaultSettings.getSetting().get("children"), "pre-sales-template-product-" + type);
                logger.debug("defaultTypedSettingsValues: {}", defaultTypedSettings);

                var fields = defaultTypedSettings.get("allowedValues");
                var oFields = JsonNodeFactory.instance.arrayNode();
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

    /**
     * Renders a template against sample products so the user can preview it. Only type "template"
     * does any work; "title" and every other type fall through to an empty result that is reported
     * as a failure message.
     */
    @PostMapping("/shop/{id}/simulate/{type}")
    public ResponseEntity<Response> simulate(@PathVariable Long id, @PathVariable String type, @RequestBody ObjectNode body) throws WebBaseException {
        if (!session.isLogged()) {
            throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
        }
        if (!commonUtils.checkPermission("pre_sales")) {
            throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
        }

        // An empty or missing template returns success with an empty list before the link is even
        // loaded.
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
                case "template":
                    // Pick the products to simulate on, then collect the getters used to fill the template
                    HashMap<String, Method> productInfoGets = null;
                    HashMap<String, Method> shopCategoryMapInfoGets = null;
                    List<Product> products = null;
                    // With catalog_rule in the body only the first product matching that rule is
                    // used; with no rule or no match the link's products are used, falling back to
                    // every product of the catalog when the link has none.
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
                    if (products == null) {
                        products = productDAO.getProductsByShopCatalog(shop_catalog.getShop(), shop_catalog.getCatalog());
                        if (products.isEmpty()) {
                            products = productDAO.getProductsByCatalog(shop_catalog.getCatalog());
                        }
        
                    }

                    try {
                        BeanInfo productInfo = null, shopCategoryMapInfo = null;
                        // Builds maps from property name to getter for every readable bean
                        // property of Product and Shop_category_map.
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
                        MapSqlParameterSource args = new MapSqlParameterSource();
                        args.addValue("object_key", "pre-sales-template");
                        args.addValue("object_type", "meta_template");
                        // Placeholder names come from the pre-sales-template-product-body setting:
                        // each label, lower-cased, maps to a getter. Values lose their sr_company.
                        // prefix; those starting with product. map to Product getters, the rest
                        // lose shop_category_map. and map to Shop_category_map getters; unknown
                        // properties are skipped.
                        var defaultTypedSettings = CommonUtils.searchSettingForEntity(settingDAO.getSetting("pre-sales-template", "meta_template").getSetting().get("children"), "pre-sales-template-product-body");
                        var fields = defaultTypedSettings.get("allowedValues");
                        for (var field : fields) {
                            String _key = field.get("label").asText(), _value = field.get("value").asText().replace("sr_company.", "");
                            if (_value.startsWith("product.")) {
                                _value = _value.replace("product.", "");
                                if (productInfoGets.containsKey(_value)) productInterpolationMap.put(_key.toLowerCase(), productInfoGets.get(_value));
                                continue;
                            }
                            _value = _value.replace("shop_category_map.", "");
                            if (shopCategoryMapInfoGets.containsKey(_value)) categoryInterpolationMap.put(_key.toLowerCase(), shopCategoryMapInfoGets.get(_value));
                        }
                    } catch (Exception ex) {
                        // If any of this setup fails, the plain property-name maps are used
                        // instead, which are still null when introspection itself failed.
                        productInterpolationMap = productInfoGets;
                        categoryInterpolationMap = shopCategoryMapInfoGets;
                    }

                    // Each product yields one rendered string: product placeholders are filled
                    // first, then category placeholders when the link has a category map row for
                    // the product.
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

        Shop_catalog shop_catalog = shop_catalogDAO.getShop_catalog(id);
        Shop shop = shopDAO.getShop(shop_catalog.getShop());

        MapSqlParameterSource args = new MapSqlParameterSource();
        // Payment methods of the shop's channel are sorted by name ascending through the sort JSON
        // set on pagination.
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
                    // Attributes are loaded for the shop and the channel category id; the total is
                    // set to the list size because no paging applies.
                    List<ChannelCategoryAttributeView> channel_categories_attributes = channel_categoryDAO.loadChannelCategoryAttributeView(shop, category_id);
                    res.setRoot(channel_categories_attributes);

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
                    // Values are loaded for one attribute code of the channel category; the total
                    // again equals the list size.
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

    /**
     * Serves the channel category tree of the shop's channel. Without filters it returns the
     * children of node, where "root" or no node means the top level; with filters it returns the
     * matching categories with full ancestor paths as names, each reported as a leaf.
     */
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
                    if (pagination.getFilter() == null || pagination.getFilter().size() == 0) {
                        // IFNULL(parent_id,'') = :parent_id lets top-level rows, whose parent is
                        // NULL, match the empty string used for "root" or a missing node.
                        conditions.add("IFNULL(parent_id,'') = :parent_id");
                        args.addValue("parent_id", (node != null && !node.equals("root")) ? node : "");
                    }
                    conditions.add("channel = :channel");
                    args.addValue("channel", shop.getChannel());
                    List<Channel_category> channel_categories = this.channel_categoryDAO.getChannel_categories(args, conditions, pagination, null);
                    ArrayNode categories = JsonNodeFactory.instance.arrayNode();

                    if (channel_categories.isEmpty()) {
                        res.setRoot(categories);

                        pagination.setTotal(categories.size());
                        res.setSuccess(true);
                        res.setPagination(pagination);
                        return new ResponseEntity<>(res, HttpStatus.OK);
                    }

                    Map<String, Object> idsWithAttributes = new HashMap();

                    try {
                        List<String> category_ids = new ArrayList();
                        for (Channel_category category : channel_categories) {
                            category_ids.add(category.getCategory_id());
                         }
                        // Attribute counts per category id come from one DAO call for the whole
                        // result; any failure is reported as
                        // ERROR_CHECKING_CHANNEL_CATEGORY_ATTRIBUTES.
                        idsWithAttributes = channel_categoryDAO.loadChannelCategoryAttributeMapCategoryIdToCount(shop, channel_categories);
                    } catch (Exception ex) {
                        throw new WebBaseException(HttpStatus.OK, new BaseException("ERROR_CHECKING_CHANNEL_CATEGORY_ATTRIBUTES", "sr_company_ws.error.category", ex.getLocalizedMessage(), ex));
                    }

                    ObjectMapper mapper = new ObjectMapper();
                    for (Channel_category category : channel_categories) {
                        ObjectNode oCategory = mapper.convertValue(category, ObjectNode.class);
                        oCategory.put("id", category.getCategory_id());
                        if (pagination.getFilter() != null && pagination.getFilter().size() > 0) {
                            List<String> tokens = new ArrayList<>();
                            Channel_category lastCategory = category;
                            // Walks up parent_id with one DAO call per level until level 1,
                            // prepending names, so a level-3 match reads A > B > C.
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
                        // Every name gets the category id appended in brackets, for example Shoes
                        // [123]; oname keeps the plain name.
                        oCategory.put("name", oCategory.get("name").asText() + " [" + category.getCategory_id() + "]");
                        oCategory.put("oname", category.getName());
                        // A single result is marked expanded; with filters every row is reported
                        // as a leaf, otherwise only real leaves are.
                        oCategory.put("expanded", channel_categories.size() == 1);
                        oCategory.put("is_leaf", category.getIs_leaf() == 1);
                        oCategory.put("leaf", category.getIs_leaf() == 1 || (pagination.getFilter() != null && pagination.getFilter().size() > 0));
                        if (null != idsWithAttributes && idsWithAttributes.containsKey(category.getCategory_id())) {
                            // Counts are parsed through toString into Long; categories with no
                            // entry get 0.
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

	@GetMapping(value = { "/shop/{id}/categories_map/tax_codes" })
	public Object getCatalogCategoriesMapTaxCodes(@PathVariable Long id) throws WebBaseException {

		Response res = new Response();
		res.setSuccess(false);

		if (session.isLogged()) {
			if (commonUtils.checkPermission("pre_sales")) {

				Shop_catalog shop_catalog = shop_catalogDAO.getShop_catalog(id);
				if (shop_catalog != null) {
					try {

						Shop shop = shopDAO.getShop(shop_catalog.getShop());
						Channel channel = channelDAO.getChannel(shop.getChannel());
						Marketplace marketplace = marketplaceDAO.getMarketplace(channel.getMarketplace());
						res.setSuccess(true);
						Map<String, Object> root = new HashMap<>();
						// Each tax code becomes an entry with id and value both set to the code
						// and label set to its description; isProductTaxCodeSupported comes from
						// the per-code cache.
						Map<String, String> taxCodes = MarketplaceDriver.getProductTaxCodes(marketplace.getCode(), channel);
						List<Map<String, Object>> taxCodesList = new ArrayList<>();
						for (String k : taxCodes.keySet()) {
							Map<String, Object> entry = new HashMap<>();
							entry.put("id", k);
							entry.put("value", k);
							entry.put("label", taxCodes.get(k));
							taxCodesList.add(entry);
						}
						root.put("taxCodes", taxCodesList);

						root.put("isProductTaxCodeSupported", isProductTaxCodeSupported.getUnchecked(marketplace.getCode()));

						res.setRoot(root);

					} catch (Exception ex) {
						throw new WebBaseException(HttpStatus.OK, "ERROR_READING_CATEGORIES_MAP", "sr_company_ws.error.generic", ex);
					}

					return new ResponseEntity<Response>(res, HttpStatus.OK);
				}
				throw new WebBaseException(HttpStatus.OK, "SHOP_CATALOG_NOT_FOUND", "sr_company_ws.error.shop_catalog");
			}
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	}

	@GetMapping(value = { "/shop/{id}/categories_map" })
	public Object getCatalogCategoriesMap(@PathVariable Long id, Pagination pagination, @RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {

		Response res = new Response();
		res.setSuccess(false);

		if (session.isLogged()) {
			if (commonUtils.checkPermission("pre_sales")) {

				Shop_catalog shop_catalog = shop_catalogDAO.getShop_catalog(id);
				if (shop_catalog != null) {
					try {

						Shop shop = shopDAO.getShop(shop_catalog.getShop());
						Channel channel = channelDAO.getChannel(shop.getChannel());
						Marketplace marketplace = marketplaceDAO.getMarketplace(channel.getMarketplace());
						res.setSuccess(true);

						// maxId is the highest mapping id before the refresh below; the rows
						// returned afterwards by the maxId query are flagged isNew and appended to
						// the existing list.
						Long maxId = 0l;
						List<Map<String, Object>> map = shop_category_mapDAO.getCatalogCategoriesMap(id, pagination);
						for (Map<String, Object> cat : map) {
							Long catId = Long.parseLong("" + cat.get("id"));
							if (catId > maxId) {
								maxId = catId;
							}
						}

						try {
							Company company = session.getCompany();
							List<Long> shopIds = new ArrayList<>();
							shopIds.add(shop_catalog.getShop());

							// The refresh is best effort: a failure is mailed to admins and the
							// endpoint still returns the rows it has.
							webCommonCore.updateShopCategoryMap(company, shop_catalog.getCatalog(), shopIds);

						} catch (Exception rte) {
							String message = "Unable to update Shop Category Map for Shop Catalog: " + id + ": " + rte.getLocalizedMessage();
							commonUtils.sendAdminNotificationEmail("WARN", message, message, rte);
						}

						List<Map<String, Object>> newMap = shop_category_mapDAO.getCatalogCategoriesMap(id, pagination, maxId);

						for (Map<String, Object> newCat : newMap) {
							newCat.put("isNew", true);
						}

						map.addAll(newMap);

						Map<String, Object> root = new HashMap<>();
						root.put("map", map);

						root.put("isProductTaxCodeSupported", isProductTaxCodeSupported.getUnchecked(marketplace.getCode()));

						try {

							List<String> ps = new ArrayList<>();
							ps.add("catalog_template");
							CatalogView catalog = catalogDAO.getCatalog(shop_catalog.getCatalog(), ps);
							// exist_channel_category_map tells whether the catalog's template has
							// channel category mappings; any error while checking reads as false.
							root.put("exist_channel_category_map", channel_category_mapDAO.isNotEmpty(catalog.getCatalog_template()));
						} catch (Exception e) {
							root.put("exist_channel_category_map", false);
						}

						res.setRoot(root);

						res.setPagination(pagination);

					} catch (Exception ex) {
						throw new WebBaseException(HttpStatus.OK, "ERROR_READING_CATEGORIES_MAP", "sr_company_ws.error.generic", ex);
					}

					return new ResponseEntity<Response>(res, HttpStatus.OK);
				}
				throw new WebBaseException(HttpStatus.OK, "SHOP_CATALOG_NOT_FOUND", "sr_company_ws.error.shop_catalog");
			}
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	}

	/**
	 * Emails the admin address a proposed commission correction for a channel category; every fee
	 * value is a required request parameter and appears in the mail.
	 */
	@PostMapping("/category/report")
	public Object reportWrongCommission(@RequestParam(value = "id", required = true) Long id, @RequestParam(value = "category", required = true) String category, @RequestParam(value = "shop_catalog", required = true) Long shop_catalog_id, @RequestParam(value = "sale_fee_perc", required = true) Double sale_fee_perc, @RequestParam(value = "sale_fee", required = true) Double sale_fee,
			@RequestParam(value = "sale_fee_perc2", required = true) Double sale_fee_perc2, @RequestParam(value = "sale_fee2", required = true) Double sale_fee2, @RequestParam(value = "price_max", required = true) Double price_max, @RequestParam(value = "sale_fee_max", required = true) Double sale_fee_max) throws WebBaseException {

		Response res = new Response();
		res.setSuccess(false);

		if (session.isLogged()) {
			if (commonUtils.checkPermission("pre_sales")) {

				try {
					Company company = session.getCompany();

					String adminTo = commonUtils.getPropertyValueAsString("global", "smtp-admin-address");
					String subject = "Segnalazione errata Commissione su '{channel_name}' da {email}";
					HashMap<String, Object> args = new HashMap<String, Object>();
					args.put("email", company.getEmail());

					// Only id and shop are loaded for the link and only id and channel for the
					// shop, which is enough to reach the channel name.
					Shop_catalog shop_catalog = companyBaseDAO.getItem(shop_catalog_id, Shop_catalog.class, List.of("id", "shop"));
					if (shop_catalog == null)
						throw new IllegalArgumentException("Unable to load shop_catalog " + shop_catalog_id);

					Shop shop = companyBaseDAO.getItem(shop_catalog.getShop(), Shop.class, List.of("id", "channel"));
					if (shop == null)
						throw new IllegalArgumentException("Unable to load shop " + shop_catalog.getShop());

					Channel channel = channelDAO.getChannel(shop.getChannel());
					if (channel == null)
						throw new IllegalArgumentException("Unable to load catalog " + shop.getChannel());
					args.put("channel_name", channel.getName());
					args.put("channel_id", channel.getId());
					args.put("category", category);
					args.put("id", id);

					args.put("sale_fee_perc", sale_fee_perc);
					args.put("sale_fee", sale_fee);
					args.put("sale_fee_max", sale_fee_max);
					args.put("sale_fee_perc2", sale_fee_perc2);
					args.put("sale_fee2", sale_fee2);
					args.put("price_max", price_max);

					// Placeholders use {name} syntax; StrSubstitutor fills both subject and body
					// from args, so {channel_name} becomes the channel's name.
					StrSubstitutor sub = new StrSubstitutor(args, "{", "}");
					subject = sub.replace(subject);

					String body = "Proposta di cambio Commissione per la categoria:<br>";
					body += commonUtils.translate("Name", "sr_company_client") + ": {category}<br>"; // do not use {categoryId} but {id}
					body += "channel_id: {channel_id}<br>";
					body += "category_id: {id}<br>";
					body += commonUtils.translate("% Sale Fee", "sr_company_client") + ": {sale_fee_perc}<br>";
					body += commonUtils.translate("Sale Fee", "sr_company_client") + ": {sale_fee}<br>";
					body += commonUtils.translate("Price Max", "sr_company_client") + ": {price_max}<br>";
					body += commonUtils.translate("% Sale Fee2", "sr_company_client") + ": {sale_fee_perc2}<br>";
					body += commonUtils.translate("Sale Fee2", "sr_company_client") + ": {sale_fee2}<br>";
					body += commonUtils.translate("Max Sale Fee", "sr_company_client") + ": {sale_fee_max}";

					body = sub.replace(body);
					// The plain-text part is the HTML body with each <br> turned into a newline.
					String text = body.replaceAll("<br>", "\n");

					commonUtils.sendEmail(adminTo, subject, true, body, text);

					res.setSuccess(true);

				} catch (BaseException e) {
					String message = "Unable to send Wrong Commission Report: " + e.getLocalizedMessage();
					commonUtils.sendAdminNotificationEmail("WARN", message, message, null);
					throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_SEND_COMMISSION_REPORT", "sr_company_ws.error.catalog", e.getLocalizedMessage(), e);
				}

				return new ResponseEntity<Response>(res, HttpStatus.OK);
			}
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	}

	/**
	 * Streams the link's category map as a CSV download built from the field list of the
	 * export-profile-custom setting; only login is checked here.
	 */
	@GetMapping(value = { "/shop/{id}/categories/export" })
	public Object exportCategories(@PathVariable Long id) throws WebBaseException {

		if (session.isLogged()) {

			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmmss");
			String now = sdf.format(new Date().getTime());
			String fileName = "export_category_map";

			ExportProfile profile = null;
			Company company = session.getCompany();
			try {

				profile = getCategoriesExportProfile();
				logger.trace("fileName: {}", profile.getFileName());
				fileName = (profile.getFileName() != null && !profile.getFileName().equals("") ? profile.getFileName() : fileName);

				// getCategoriesExportProfile sets fileNameAppendSerial to false, so the timestamp
				// is never appended and the download is named export_category_map.csv.
				if (profile.getFileNameAppendSerial()) {
					fileName = fileName + "_" + now;
				}

				Pagination pagination = new Pagination();
				pagination.setLimit(-1);
				pagination.setStart(-1L);
				MetaDataBundle data = getCategoriesProfileData(id, company, profile, pagination);

				ProfileDownloadResult res = commonUtils.getProfileDownloadAsInputStream(profile, data);

				// Set header for direct download
				HttpHeaders responseHeaders = new HttpHeaders();
				// The content type carries the profile's charset, and the length comes from the
				// prepared download result.
				responseHeaders.set("Content-Type", "application/csv; charset=" + profile.getCharsetEncoding());
				responseHeaders.set("Content-Disposition", "attachment; filename=" + fileName + ".csv");
				responseHeaders.setContentLength(res.getLength());

				InputStreamResource inputStreamResource = new InputStreamResource(res.getIs());
				return new ResponseEntity<InputStreamResource>(inputStreamResource, responseHeaders, HttpStatus.OK);

			} catch (BaseException e) {
				throw new WebBaseException(HttpStatus.OK, e);
			}
		}
		throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	}

	@SuppressWarnings("unchecked")
	@PostMapping(value = "/shop/{id}/categories/import", produces = "application/json;charset=UTF-8")
	public Object importCategories(@PathVariable Long id, @RequestParam("file") MultipartFile file) throws WebBaseException {

		File normalized = null;
		if (session.isLogged()) {

			try {

				Shop_catalog shop_catalog = shop_catalogDAO.getShop_catalog(id);
				if (shop_catalog == null) {
					throw new BaseException("SHOP_CATALOG_NOT_FOUND", "sr_company_ws.error.catalog");
				}
				// The upload is parsed with the same profile as the export, so a file produced by
				// exportCategories can be read back; it is first normalized into a temp file.
				ExportProfile profile = getCategoriesExportProfile();
				normalized = normalizeCSVFile(profile, file);
				Map<String, Object> out = readCategoryMapCSV(profile, normalized);

				List<Map<String, Object>> categories = (List<Map<String, Object>>) out.get("data");
				Map<String, Map<String, Object>> channelCategories = new HashMap<>();

				// Runs backwards so null rows, including the trailing null that readCategoryMapCSV
				// always appends, can be removed by index without disturbing rows still to visit.
				for (int i = categories.size() - 1; i >= 0; i--) {

					Map<String, Object> category = categories.get(i);

					if (category != null) {

						if (category.get("channel_category") != null && !"".equalsIgnoreCase("" + category.get("channel_category"))) {
							Map<String, Object> data = null;

							// Rows sharing a channel_category reuse the DAO result of the first
							// one met, which is the last in file order since the loop runs
							// backwards, and only re-check existence; rows without a
							// channel_category just get shop_catalog and the existence flag.
							if (channelCategories.containsKey(category.get("channel_category").toString())) {
								category.putAll(channelCategories.get(category.get("channel_category").toString()));
								category.put("shop_catalog", shop_catalog.getId());
								category.put("exist_category", shop_category_mapDAO.checkExistance(shop_catalog, category));
							} else {
								data = shop_category_mapDAO.fillShopCategoryMap(shop_catalog, category);
								channelCategories.put(category.get("channel_category").toString(), data);
								category.putAll(data);
							}

						} else {
							category.put("shop_catalog", shop_catalog.getId());
							category.put("exist_category", shop_category_mapDAO.checkExistance(shop_catalog, category));
						}
					} else {
						categories.remove(i);
					}
				}

				Response res = new Response<>();
				res.setRoot(out);
				res.setSuccess(true);
				return new ResponseEntity<Response>(res, HttpStatus.OK);

			} catch (BaseException e) {
				throw new WebBaseException(HttpStatus.OK, e);
			} finally {

				// The temp file is deleted whether reading succeeded or not.
				if (normalized != null && normalized.exists()) {
					normalized.delete();
				}
			}
		}
		throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

	}

	/**
	 * Turns each profile field into a SQL projection of the form field as `header`, with newlines
	 * removed from the header and every sr_company in the field replaced by the company's database
	 * name.
	 */
	private MetaDataBundle getCategoriesProfileData(Long shop_catalog, Company company, ExportProfile profile, Pagination pagination) throws BaseException {

		List<String> projections = new ArrayList<>();

		for (ExportProfileField field : profile.getFields()) {
			String header = field.getHeader().replaceAll("\n", "");
			String fieldName = field.getField();
			fieldName = fieldName.replaceAll("sr_company", company.getDb_sr_company());
			projections.add(fieldName + " as `" + header + "`");
		}

		return shop_category_mapDAO.getCategoriesData(shop_catalog, profile, pagination, projections);
	}

	/**
	 * Builds a fixed CSV profile: semicolon delimiter, double-quote qualifier, CRLF given as
	 * escaped text and decoded by the readers, no header row, and fields taken from the
	 * pre-sales-category-export-custom allowedValues, with label as header and value as field. A
	 * missing or empty list throws EXPORT_CATEGORY_MAP_ERROR.
	 */
	private ExportProfile getCategoriesExportProfile() throws BaseException {

		List<ExportProfileField> fields = new ArrayList<>();

		ExportProfile profile = new ExportProfile();
		profile.setFileName("export_category_map");
		profile.setKey("Categories Export");
		profile.setCharsetEncoding("utf-8");
		profile.setDateFormat("yyyy-MM-dd");
		profile.setDecimalSeparator(".");
		profile.setLabelsOnFirstRow(false);
		profile.setFileNameAppendSerial(false);
		profile.setRowDelimiter("\\r\\n");
		profile.setTabulationTextDelimiter(false);
		profile.setSubFieldSeparator(">");
		profile.setTextQualifier("\"");
		profile.setCustomTextDelimiter(";");

		// One empty operations list is shared by every field.
		List<ExportProfileFieldOperation> operations = new ArrayList<>();

		JsonNode settings = settingDAO.getSetting("export-profile-custom", "meta_template").getSetting().get("children");
		JsonNode definedFields = CommonUtils.searchSettingForEntity(settings, "pre-sales-category-export-custom");

		if (definedFields != null) {
			ArrayNode allowedValues = (ArrayNode) definedFields.get("allowedValues");
			if (allowedValues != null && allowedValues.size() > 0) {
				for (JsonNode f : allowedValues) {
					ExportProfileField field = new ExportProfileField();
					field.setHeader(f.get("label").asText());
					field.setFieldName(f.get("value").asText());
					field.setField(f.get("value").asText());
					field.setLength(0);
					field.setOperations(operations);
					fields.add(field);
				}

				profile.setFields(fields);
			} else
				throw new BaseException("EXPORT_CATEGORY_MAP_ERROR", "sr_company_ws.error.catalog");
		} else
			throw new BaseException("EXPORT_CATEGORY_MAP_ERROR", "sr_company_ws.error.catalog");

		return profile;
	}

	private File normalizeCSVFile(ExportProfile profile, MultipartFile file) throws BaseException{
		//HERE WE CONVERT STRING(QUALIFIER) IN MULTI COLUMNS TO QUALIFIED STRINGS FOR SUPER CSV
		//e.g.
		//a,b,,d,,,f,g -> "a,b,""",d,""",f,g ->  "a","b","""","d","""","f","g"
		String line =null;
		// Uses the custom row delimiter when set, else the profile's, decoding escaped text as
		// elsewhere; this delimiter ends every line written.
		String rowDelimiter = profile.getCustomRowDelimiter() != null && !profile.getCustomRowDelimiter().equals("") ? profile.getCustomRowDelimiter() : profile.getRowDelimiter();
		if (rowDelimiter == null || "".equalsIgnoreCase(rowDelimiter)) { //row delimiter is mandatory, if not specified try with the default one
			rowDelimiter = "\r\n";
		} else{
			rowDelimiter = rowDelimiter.replaceAll("\\\\n", "\n");
			rowDelimiter = rowDelimiter.replaceAll("\\\\r", "\r");
			rowDelimiter = rowDelimiter.replaceAll("\\\\t", "\t");
		}
		try( 
			InputStream is = file.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is,Charset.forName("UTF8")));
			) {
			// Output goes to a new temp file in UTF-8; importCategories deletes it when done.
			File normalized = File.createTempFile("normalized_map", ".csv");
			try(
				FileWriterWithEncoding fw = new FileWriterWithEncoding(normalized, Charset.forName("UTF8"));
				){
				while ((line = br.readLine()) != null) {
					if(line.equals("")){
						//JUST SKIP EMPTY LINES
						continue;
					} 
					if(line.indexOf(profile.getTextQualifier())==-1){
						//HERE NO QUALIFIED STRING IN SAME COLUMN, WE JUST PAD THE TOKENS
						String[] tokens =line.split(profile.getCustomTextDelimiter());
						List<String> ts = new ArrayList<String>(Arrays.asList(tokens));
						while(ts.size()< profile.getFields().size()){
							//ADD EMPTY TO NORMALIZE ALL TOKENS!
							ts.add("");
						}
						fw.write(String.join(profile.getCustomTextDelimiter(), ts) + rowDelimiter);
					} else {
						String[] tokens =line.split(profile.getCustomTextDelimiter());
						int j = 0;
						for(String token:tokens){
							// Tokens that contain the qualifier without being wrapped in it get
							// each lone double quote doubled, scanning right to left so insertions
							// never shift positions still to visit; an already doubled pair is
							// stepped over by the extra decrement. Example: 5" screen becomes 5""
							// screen.
							if(token.indexOf(profile.getTextQualifier()) != -1 && (!token.startsWith(profile.getTextQualifier()) || !token.endsWith(profile.getTextQualifier()))){
								//HERE MUST START AND BEGIN WITH QUALIFIED STRING DELIMITER, UNLESS THEY ARE ALREADY ESCAPED WITH ""
								//NOT ENCLOSED STRINGS MUST ALSO HAVE " AT BEGIN AND END
								for (int i = token.length() - 1; i >= 0; i -= 1) {
									if(token.charAt(i) == '"'){
										if(i==0 || token.charAt(i-1) != '"'){
											token = new StringBuilder(token).insert(i, profile.getTextQualifier()).toString();
											tokens[j] = token; //REPLACE ELEMENT IN ARRAY!
										}
										i--; //DECREMENT I
									} 
								}
							}
							j++;
						}
						List<String> ts = new ArrayList<String>(Arrays.asList(tokens));
						while(ts.size()< profile.getFields().size()){
							//ADD EMPTY TO NORMALIZE ALL TOKENS!
							ts.add("");
						}
						//NOW TOKENS MUST BE NORMALIZED!
						fw.write(String.join(profile.getCustomTextDelimiter(), ts) + rowDelimiter);
					} 
				}
				fw.flush();
			}
			
			
			return normalized;
		} catch (IOException e) {
			throw new BaseException("IMPORT_CATEGORY_MAP_NORMALIZATION_ERROR", "sr_company_ws.error.catalog", e.getLocalizedMessage(),e);
		}
			
	}
	
   	/**
   	 * Parses the normalized file with the profile's headers, treating the first row as data, into
   	 * out.data, and collects translated per-row errors in out.errors instead of stopping; out.data
   	 * always ends with a null that marks the end of the file.
   	 */
   	private Map<String,Object> readCategoryMapCSV(ExportProfile profile, File file) throws BaseException{
   		Map<String,Object> out = new HashMap<String,Object>();
   		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
   		List<String> errors = new ArrayList<String>();
   		out.put("data",data);
   		out.put("errors",errors);
		List<CellProcessor> processors = new ArrayList<CellProcessor>();
	    List<String> headers = new ArrayList<String>();
		
		String rowDelimiter = profile.getCustomRowDelimiter() != null && !profile.getCustomRowDelimiter().equals("") ? profile.getCustomRowDelimiter() : profile.getRowDelimiter();
		if (rowDelimiter == null || "".equalsIgnoreCase(rowDelimiter)) { //row delimiter is mandatory, if not specified try with the default one
			rowDelimiter = "\r\n";
		} else{
			rowDelimiter = rowDelimiter.replaceAll("\\\\n", "\n");
			rowDelimiter = rowDelimiter.replaceAll("\\\\r", "\r");
			rowDelimiter = rowDelimiter.replaceAll("\\\\t", "\t");
		}
		// The quote defaults to a double quote and the delimiter to the custom one, else tab or
		// comma by the profile flag; ignoreEmptyLines(true) skips blank lines.
		char quoteChar = profile.getTextQualifier() != null && !profile.getTextQualifier().equals("") ? profile.getTextQualifier().charAt(0) : '"';
		char delimiterChar = profile.getCustomTextDelimiter() != null && !profile.getCustomTextDelimiter().equals("") ? profile.getCustomTextDelimiter().charAt(0) : ( profile.getTabulationTextDelimiter() ? '\t' : ',');
        final CsvPreference PREFERENCES = new CsvPreference.Builder(quoteChar, delimiterChar, rowDelimiter)
        		.surroundingSpacesNeedQuotes(false)
        		.ignoreEmptyLines(true)
        		.build();
		for(ExportProfileField field : profile.getFields()){
			//IT'S OPTIONAL
			processors.add(new org.supercsv.cellprocessor.Optional());
			headers.add(field.getHeader());
		}
		try (FileInputStream stream = new FileInputStream(file);InputStreamReader reader = new InputStreamReader(stream)){
		      ICsvMapReader mapReader = new CsvMapReader( reader, PREFERENCES);
		      try {
		         String[] aheaders = headers.toArray(new String[headers.size()]);
		     	 CellProcessor[] aprocessors = processors.toArray(new CellProcessor[processors.size()]);
		         Map<String, Object> row = null;
		         int i = 1;
		         // i counts read attempts from 1, failed ones included, and is passed to
		         // translateCSVError to place each error.
		         while( true ) {
		            try{	
		            	row = mapReader.read(aheaders, aprocessors);
		            	data.add(row);
		            	if(row == null){
		            		break;
		            	}
		            } catch( Exception e2 ){
						errors.add(commonUtils.translateCSVError(e2, i));
		            }
		            i++;
		         }
		         
		         return out;
		         
		      } finally {
		    	  mapReader.close();
		      }
		} catch(Exception e){
			throw new BaseException("IMPORT_CATEGORY_MAP_ERROR", "sr_company_ws.error.catalog", e.getLocalizedMessage(),e);
		}
	}
   	
	   /**
	    * Admin only: flags every listing of the link for update with image cleaning on, then
	    * queues a listing request for the link with the two extra flags false and true.
	    */
	   @PutMapping("/shop/{id}/update_images")
	   @Transactional(value="companyTransactionManager",propagation=Propagation.REQUIRED,rollbackFor=Exception.class)
	   public Object updateListingsImages(@PathVariable Long id) throws WebBaseException {
	      if (!session.isLogged()){
	    	  throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	      }
	      if (!commonUtils.isAdmin()){
	    	  throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
	      }
	      
	      try{
			   Shop_catalog shop_catalog = shop_catalogDAO.getShop_catalog(id);
			   if(shop_catalog==null){
					throw new BaseException("SHOP_CATALOG_NOT_FOUND", "sr_company_ws.error.catalog");
			   }
			   Company company = session.getCompany();
			   Long shopCatalog = shop_catalog.getId();

			   UpdateListingAction updateListingAction = webCommonCore.buildUpdateListingAction(company);
			   UpdateListingAction.UpdateListingActionCtx ctx = updateListingAction.buildCtxByShopCatalog(shop_catalog);
			   ctx.setCleanImages(true);
			   updateListingAction.forceListingToUpdate(ctx);
			   
			   List<Long> idList = new ArrayList<Long>();
			   idList.add(shopCatalog);
			   webCommonCore.createListingQueueRequest(idList, "shop_catalog", false, true);
			   Response res = new Response();
			   res.setSuccess(true);
			   
			   
			   return new ResponseEntity(res, HttpStatus.OK);
			   
		   } catch(BaseException e){
			   throw new WebBaseException(HttpStatus.OK, e);
		   } catch(Exception e){
			   String message = e.getLocalizedMessage();
			   //FORWARD WITH BASE EXCEPTION
				try{
					ObjectMapper mapper = new ObjectMapper();
					mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
					JsonNode exception = mapper.readValue(message, JsonNode.class);
					if(exception != null){
						HashMap<String, Object> args = mapper.convertValue(exception.get("object_data"), new TypeReference<HashMap<String, Object>>() {});
						BaseException be = new BaseException(exception.get("object_key").asText().replaceAll("_([a-zA-Z0-9]+)_", "{_$1_}"), exception.get("object_context").asText(), message, args);
					    throw new WebBaseException(HttpStatus.OK, be);
					} else {
						throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_UPDATE_LISTINGS_IMAGES", "sr_company_ws.error.catalog", message, e);
					}
				} catch(WebBaseException we){
					throw we;
				} catch(Exception ex){
					throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_UPDATE_LISTINGS_IMAGES", "sr_company_ws.error.catalog", message, e);
				}	
		   }
	   }
	   
	   /**
	    * Admin only: rather than touching listings now, records one run request at priority 5000
	    * asking to force every listing of the link to update and to queue them; the request id,
	    * when one is created, is the root.
	    */
	   @PutMapping("/shop/{id}/forceupdate")
	   @Transactional(value="companyTransactionManager",propagation=Propagation.REQUIRED,rollbackFor=Exception.class)
	   public Object updateEntireCatalog(@PathVariable Long id) throws WebBaseException {
	      if (!session.isLogged()){
	    	  throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	      }
	      if (!commonUtils.isAdmin()){
	    	  throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
	      }
	  	  
  	      try{
  	    	Shop_catalog shop_catalog = shop_catalogDAO.getShop_catalog(id);
  	    	if(shop_catalog==null){
   	    		throw new BaseException("SHOP_CATALOG_NOT_FOUND", "sr_company_ws.error.catalog");
   	    	}
  	    	Company company = session.getCompany();
  	    	IAccount me = session.getAccount();
  	  
	  	    ShopCatalogChanges shopCatalogChanges = new ShopCatalogChanges();
	  	    shopCatalogChanges.setForceListingToUpdate(true);
  	    	ListingActionUpdateBuilder listingActionUpdate = ListingActionUpdateBuilder.createForShopCatalogIds(company, List.of(shop_catalog.getId()))
  	    			.priority(5000)
  	    			.idAccount(me.getId())
					.queueListings(true)
  	    			.shopCatalogChanges(shopCatalogChanges);
  	    	Optional<Run_request> request = webCommonCore.createRunRequest(listingActionUpdate);
			Response res = new Response();
			if(request.isPresent()){
				res.setRoot(request.get().getId());
			}
			res.setSuccess(true);
						   
		    return new ResponseEntity(res, HttpStatus.OK);
				
		   } catch(BaseException e){
			   throw new WebBaseException(HttpStatus.OK, e);
		   } catch(Exception e){
			   String message = e.getLocalizedMessage();
			   //FORWARD WITH BASE EXCEPTION
				try{
					ObjectMapper mapper = new ObjectMapper();
					mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
					JsonNode exception = mapper.readValue(message, JsonNode.class);
					if(exception != null){
						HashMap<String, Object> args = mapper.convertValue(exception.get("object_data"), new TypeReference<HashMap<String, Object>>() {});
						BaseException be = new BaseException(exception.get("object_key").asText().replaceAll("_([a-zA-Z0-9]+)_", "{_$1_}"), exception.get("object_context").asText(), message, args);
					    throw new WebBaseException(HttpStatus.OK, be);
					} else {
						throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_UPDATE_ENTIRE_CATALOG", "sr_company_ws.error.catalog", message, e);
					}
				} catch(WebBaseException we){
					throw we;
				} catch(Exception ex){
					throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_UPDATE_ENTIRE_CATALOG", "sr_company_ws.error.catalog", message, e);
				}	
		   }
	   }
	   
	   /**
	    * Admin only: records a listing-actions request for the link flagged as if its filter had
	    * changed, attributed to the current account.
	    */
	   @PutMapping("/shop/{id}/executeallactions")
	   public Object executeAllActions(@PathVariable Long id) throws WebBaseException {
		   Response res = new Response();
	      res.setSuccess(false);
	      if (!session.isLogged()){
	    	  throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	      }
	      if (!commonUtils.isAdmin()){
	    	  throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
	      }
		  
	      try{
			   Shop_catalog shop_catalog = shop_catalogDAO.getShop_catalog(id);
			   if(shop_catalog==null){
					throw new BaseException("SHOP_CATALOG_NOT_FOUND", "sr_company_ws.error.catalog");
			   }
			   Company company = session.getCompany();
			   IAccount me = session.getAccount();

			   List<Long> shopCatalog = Arrays.asList(id);

			   ShopCatalogChanges shopCatalogChanges = new ShopCatalogChanges();
			   shopCatalogChanges.setFilterChanged(true);
			   webCommonCore.createUpdateListingActionsRequest(company, shopCatalog, shopCatalogChanges, me.getId());

			   res.setSuccess(true);
						   
			   return new ResponseEntity(res, HttpStatus.OK);
				
		   } catch(BaseException e){
			   throw new WebBaseException(HttpStatus.OK, e);
		   } catch(Exception e){
			   String message = e.getLocalizedMessage();
			   //FORWARD WITH BASE EXCEPTION
				try{
					ObjectMapper mapper = new ObjectMapper();
					mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
					JsonNode exception = mapper.readValue(message, JsonNode.class);
					if(exception != null){
						HashMap<String, Object> args = mapper.convertValue(exception.get("object_data"), new TypeReference<HashMap<String, Object>>() {});
						BaseException be = new BaseException(exception.get("object_key").asText().replaceAll("_([a-zA-Z0-9]+)_", "{_$1_}"), exception.get("object_context").asText(), message, args);
					    throw new WebBaseException(HttpStatus.OK, be);
					} else {
						throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_EXECUTE_ALL_ACTION_ON_CATALOG", "sr_company_ws.error.catalog", message, e);
					}
				} catch(WebBaseException we){
					throw we;
				} catch(Exception ex){
					throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_EXECUTE_ALL_ACTION_ON_CATALOG", "sr_company_ws.error.catalog", message, e);
				}	
		   }
		}
	   
	   /**
	    * Only counts the catalog's products whose price is blocked; the POST twin below unblocks
	    * them. Both need pre_sales and admin and return the Response object itself rather than a
	    * ResponseEntity.
	    */
	   @GetMapping("{catalog_id}/unlock_price_threeshold")
	   public Object unlock_price_threeshold_check(@PathVariable Long catalog_id) throws WebBaseException {
		   if (!session.isLogged()){
		      throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		   }
		   if (!commonUtils.checkPermission("pre_sales")){
			  throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		   }
		   if (!commonUtils.isAdmin()) {
			  throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		   }
		   int count = productDAO.countProductWithPriceBlockedByCatalog(catalog_id);
		   Response<Integer> res = new Response<Integer>();
		   res.setRoot(count);
		   res.setSuccess(true);
		   return res;
	   }
	   
	   /**
	    * Unblocks every price-blocked product of the catalog in one DAO call and answers success.
	    */
	   @PostMapping("{catalog_id}/unlock_price_threeshold")
	   public Object unlock_price_threeshold(@PathVariable Long catalog_id) throws WebBaseException {
		   if (!session.isLogged()){
		      throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		   }
		   if (!commonUtils.checkPermission("pre_sales")){
			  throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		   }
		   if (!commonUtils.isAdmin()) {
			  throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		   }
		   productDAO.unlockProductPriceBlockedByCatalog(catalog_id);
		   Response<Void> res = new Response<Void>();
		   res.setSuccess(true);
		   return res;
	   }

	// Marketplace features read from the driver, for the caches above
	private Boolean checkProductTaxCodeSupported(String code) {
		// Checked exceptions are wrapped in IllegalStateException because CacheLoader.from takes a
		// Function, which cannot throw them; the relevance loaders below do the same.
		try {
			return MarketplaceDriver.isProductTaxCodeSupported(code);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private Boolean isRelevanceSupportedFor(String code) {
		try {
			return MarketplaceDriver.isRelevanceSupported(code);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private Boolean isRelevanceMandatoryFor(String code) {
		try {
			return MarketplaceDriver.isRelevanceMandatory(code);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * No wrapping here: any unchecked exception from the driver goes straight to the cache.
	 */
	private Boolean isExchangeFileRequiredFor(String code) {
		return MarketplaceDriver.isExchangeFileRequired(code);
	}

}
