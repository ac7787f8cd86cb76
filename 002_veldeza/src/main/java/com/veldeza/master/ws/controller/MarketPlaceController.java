/*
 * Spring REST endpoints for the marketplace area of a logged-in company. They list marketplaces,
 * channels, shops and credentials, and they run the credential authorization flows. The two-step
 * flows work as follows: a getsessionid POST builds a pending CredentialBundle, asks the driver
 * for a session id and sign-in URL, and stores the bundle as JSON in the SessionManager. The
 * matching settoken GET reads that bundle back, obtains the token, inserts or updates the
 * Credential, finalizes it through MarketplaceService, and returns an HTML page that calls a
 * callback on the opener window. The other settoken routes delegate to
 * MarketplaceService.authorizeMarketplace and let OAuthService build the page. Each endpoint
 * checks session.isLogged() first, and every WebBaseException raised here carries HttpStatus.OK,
 * so failures reach the client in the body rather than as an HTTP error status.
 */
package com.veldeza.master.ws.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.Response;
import com.veldeza.common.model.db.company.Shop;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.common.model.db.master.Marketplace;
import com.veldeza.company.ws.exceptions.ApplicationErrorException;
import com.veldeza.company.ws.exceptions.UserNotLoggedException;
import com.veldeza.company.ws.service.MarketplaceService;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.MarketplaceDriver;
import com.veldeza.marketplace.MarketplaceException;
import com.veldeza.marketplace.aliexpress.AliexpressDriver;
import com.veldeza.marketplace.ebay.EbayDriver;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.dao.ChannelDAO;
import com.veldeza.master.ws.dao.CredentialDAO;
import com.veldeza.master.ws.dao.MarketplaceDAO;
import com.veldeza.master.ws.dao.ShopDAO;
import com.veldeza.master.ws.marketplace.oauth.OAuthService;
import com.veldeza.master.ws.view.CredentialView;
import com.veldeza.master.ws.view.MarketplaceView;
import com.veldeza.webcommon.Anonymizer;
import com.veldeza.webcommon.WebCommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

/**
 * Singleton controller whose only per-request state lives in the injected SessionManager. The two
 * LoadingCache fields are shared by all requests.
 */
@RestController
public class MarketPlaceController {

	private static final Logger logger = LoggerFactory.getLogger(MarketPlaceController.class.getName());
	/**
	 * Bound by Spring from the default.start property when the bean is created.
	 */
	@Value("${default.start}")
	private Long defaultStart;

	/**
	 * Bound by Spring from the default.limit property when the bean is created.
	 */
	@Value("${default.limit}")
	private Integer defaultLimit;

	/**
	 * Source of login state, current company and account, and string session attributes. The
	 * settoken handlers for ebay and aliexpress depend on attributes written earlier in the same
	 * session by the matching getsessionid handler.
	 */
	@Autowired
	private SessionManager session;

	@Autowired
	private MarketplaceDAO marketplaceDAO;

	@Autowired
	private CredentialDAO credentialDAO;

	@Autowired
	private ChannelDAO channelDAO;

	@Autowired
	private ShopDAO shopDAO;

	/**
	 * Shared helper used here for message translation, permission and admin checks, property
	 * lookup and email sending.
	 */
	@Autowired
	private WebCommonUtils commonUtils;

	/**
	 * Performs the credential creation and authorization work that most endpoints delegate to.
	 */
	@Autowired
	private MarketplaceService	marketplaceService;

	/**
	 * Memoizes MarketplaceDriver.isPreSaleSupported per marketplace code, with no size limit or
	 * expiry, so each code is checked once for the life of the bean. A failing check is cached as
	 * FALSE after one admin notification and is not retried. The loader can use commonUtils
	 * because it only runs on the first getUnchecked call, which comes after field injection.
	 */
	private LoadingCache<String, Boolean> isPreSalesSupported = CacheBuilder.newBuilder().build(CacheLoader.from((String code) -> {
		try {
			return MarketplaceDriver.isPreSaleSupported(code);
		} catch (Exception e) {
			// The exception text is appended so the notification says why the check failed for
			// this code.
			String message = "Unable to check Pre Sales for Marketplace: " + code + ": " + e.getLocalizedMessage();
			commonUtils.sendAdminNotificationEmail("WARN", message, message, e);
			logger.error("Error during isPreSalesSupported for {}", code, e);
			return Boolean.FALSE;
		}
	}));

	/**
	 * Same memoization as isPreSalesSupported, but for MarketplaceDriver.isPostSaleSupported;
	 * errors are likewise cached as FALSE.
	 */
	private LoadingCache<String, Boolean> isPostSalesSupported = CacheBuilder.newBuilder().build(CacheLoader.from((String code) -> {
		try {
			return MarketplaceDriver.isPostSaleSupported(code);
		} catch (Exception e) {
			String message = "Unable to check Post Sales for Marketplace: " + code + ": " + e.getLocalizedMessage();
			commonUtils.sendAdminNotificationEmail("WARN", message, message, e);
			logger.error("Error during isPostSaleSupported for {}", code, e);
			return Boolean.FALSE;
		}
	}));

	/**
	 * Returns one page of marketplaces, enriched for the session company. Spring binds Pagination
	 * from the query parameters, and the same object is echoed back in the response. Projections
	 * are passed straight to the DAO.
	 */
	@GetMapping(value = "/marketplace")
	public Object getMarketplaces(
			Pagination pagination,
			@RequestParam(value = "projections", required = false) List<String> projections
			) throws WebBaseException {
		Response res = new Response();
		res.setSuccess(false);

		// The login check wraps the whole body; the else branch throws USER_NOT_LOGGED instead of
		// returning a response.
		if (session.isLogged()) {

			Company	company = session.getCompany();

			try {
				// The DAO applies the pagination and projections, so the loop below only touches
				// the rows of the current page.
				List<MarketplaceView>	marketplaces = marketplaceDAO.getMarketplaces(pagination, projections);
				for (MarketplaceView marketplace : marketplaces) {
					// One count query per listed marketplace, scoped to the session company's id.
					// Ten rows on a page mean ten extra queries.
					marketplace.setCredentials(marketplaceDAO.getCountCredentialForMarketplaces(company.getId(), marketplace.getId()));
					// getUnchecked hits the driver only on a cache miss; the loaders never throw,
					// so these calls always yield a Boolean.
					marketplace.setPreSales(isPreSalesSupported.getUnchecked(marketplace.getCode()));
					marketplace.setPostSales(isPostSalesSupported.getUnchecked(marketplace.getCode()));
					// The permission result is computed per request, unlike the cached
					// pre/post-sales flags, so permission changes show up immediately.
					marketplace.setAllowed(commonUtils.checkPermissionMarketplace(marketplace.getCode()));
				}
				res.setSuccess(true);
				res.setRoot(marketplaces);
				res.setPagination(pagination);
			} catch (BaseException e) {
				// BaseException is caught before the generic handler so its original message and
				// wrapped cause are forwarded unchanged.
				throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_GET_MARKETPLACE", "sr_company_ws.error.marketplace", e.getOriginalMessage(), e.getException());
			} catch (Exception e) {
				throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_GET_MARKETPLACE", "sr_company_ws.error.marketplace", e.getLocalizedMessage(), e);
			}
			return new ResponseEntity<>(res, HttpStatus.OK);
		} else
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");


	}
	
	/**
	 * @param authorizationCode
	 * @return
	 * @throws WebBaseException 
	 */
	@GetMapping(value="/marketplace/shopify/settoken")
	public Object marketplaceShopifySetToken(@RequestParam(name = "code") String authorizationCode) throws WebBaseException {

		// HTML page that hands the result back to the opener window and closes itself
		String in = "<html>";
		in += "<head>";
		in += "<script>";
		in += "\tvar Ext = opener.Ext;";
		in += "\tvar controller = Ext.getCmp('veldeza-settings').down('app-settings-credentials').getController();";
		in += "\tcontroller.onShopifyCallback.call(controller";
		// The page is assembled as in + args + out, so args must start with a comma to continue
		// the argument list after controller.
		String args = "";
		// The closing part ends the call and closes the popup window that the authorization
		// redirect opened.
		String out = "\t);window.close();";
		out += "</script>";
		out += "<body></body>";
		out += "</html>";
		String callbackName = "onShopifyCallback";
		// A new OAuthService is built per request from the injected DAOs and utils; the controller
		// keeps no reference to it.
		OAuthService	oauthService = new OAuthService(channelDAO, credentialDAO, commonUtils);
		try {
			if (!session.isLogged()) {
				String message = commonUtils.translate("USER_NOT_LOGGED", "sr_company_ws.error.generic");
				args = ", false, '" + message + "'";
				return oauthService.returnError(callbackName, message);
				
			} else {
				// The shopify flow passes no state and no extra parameters; only the authorization
				// code drives the service.
				String msgOk = marketplaceService.authorizeMarketplace(authorizationCode, null, null);

				// msgOk is inserted without quotes or escaping, so it becomes a raw JavaScript
				// expression. For example, a returned value 42 yields
				// controller.onShopifyCallback.call(controller, true, 42\t);window.close();.
				args = ", true, " + msgOk;
				
				HttpHeaders responseHeaders = new HttpHeaders();
				// The text/html content type makes the browser run the script in the popup instead
				// of showing it as text.
				responseHeaders.set("Content-Type", "text/html");

				return new ResponseEntity<String>(in + args + out, responseHeaders, HttpStatus.OK);
			}
		} catch (ApplicationErrorException ae) {
			// ApplicationErrorException is handled before the generic catch so the user sees its
			// original message rather than the localized one.
			return oauthService.returnError(callbackName, ae.getOriginalMessage());
		} catch (Exception e) {
			e.printStackTrace();
			return oauthService.returnError(callbackName, e.getLocalizedMessage());
		}
	}
	/**
	 * @param authorizationCode
	 * @return
	 * @throws WebBaseException 
	 */
	@GetMapping(value="/marketplace/mirakl/settoken")
	public Object marketplaceMirkakSetToken(@RequestParam(name = "code") String authorizationCode) throws WebBaseException {

		String callbackName = "onMiraklCallback";
		OAuthService	oauthService = new OAuthService(channelDAO, credentialDAO, commonUtils);
		try {
			if (!session.isLogged()) {
				String message = commonUtils.translate("USER_NOT_LOGGED", "sr_company_ws.error.generic");
				return oauthService.returnError(callbackName, message);
				
			} else {
				String msgOk = marketplaceService.authorizeMarketplace(authorizationCode, null, null);
				// returnOk receives the service message and the callback name, and the whole
				// response body comes from OAuthService.
				return oauthService.returnOk(callbackName, msgOk);
			}
		} catch (ApplicationErrorException ae) {
			return oauthService.returnError(callbackName, ae.getOriginalMessage());
		} catch (Exception e) {
			return oauthService.returnError(callbackName, e.getLocalizedMessage());
		}
	}

	/**
	 * Get Marketplace Session ID
	 * @param code
	 * @param setting
	 * @return
	 * @throws WebBaseException
	 */
	@PostMapping(value = { "/marketplace/{code}/getsessionid" }, headers = "Accept=application/json")
	public Object marketplaceGetSessionId(@PathVariable String code,@RequestBody JsonNode setting) throws WebBaseException {

		if (session.isLogged()) {

			Response res = new Response();
			res.setSuccess(false);

			try{

				// success is set only after createCredential returns, so any exception leaves it
				// false, though the catches below throw anyway.
				res.setRoot(marketplaceService.createCredential(code, setting));
				res.setSuccess(true);
			} catch (MarketplaceException e) {
				// The original driver message is also put under the key message in the args map
				// passed to WebBaseException.
				HashMap<String, Object> args = new HashMap<>();
				args.put("message", e.getOriginalMessage());
				logger.error("MarketplaceExceptionOriginalMessage", e);
				throw new WebBaseException(HttpStatus.OK, "AUTH_MARKETPLACE_CREDENTIAL_ERROR", "sr_company_ws.error.post_sales",e.getOriginalMessage(), e, args);
			} catch (BaseException e) {
				// Other BaseExceptions are wrapped as they are, keeping their own error code.
				throw new WebBaseException(HttpStatus.OK, e);
			}catch (Exception e) {
				HashMap<String, Object> args = new HashMap<>();
				args.put("message", e.getLocalizedMessage());
				logger.error("error", e);
				throw new WebBaseException(HttpStatus.OK, "AUTH_MARKETPLACE_CREDENTIAL_ERROR", "sr_company_ws.error.post_sales",e.getLocalizedMessage(), e, args);
			}
			return new ResponseEntity<Response>(res, HttpStatus.OK);
		} else
			throw new UserNotLoggedException();

	}

	/**
	 * @return
	 */
	@GetMapping("/marketplace/ebay/settoken")
	public Object marketplaceEbaySetToken() throws WebBaseException{

		String in = "<html>";
		in += "<head>";
		in += "<script>";
		in += "\tvar Ext = opener.Ext;";
		in += "\tvar controller = Ext.getCmp('veldeza-settings').down('app-settings-credentials').getController();";
		in += "\tcontroller.onEbayCallback.call(controller";
		String args = "";
		String out = "\t);window.close();";
		out += "</script>";
		out += "<body></body>";
		out += "</html>";
		try {
			// When not logged in, the translated message is escaped for a single-quoted JavaScript
			// string before it goes into the page.
			if (!session.isLogged())
			{
				String message = commonUtils.translate("USER_NOT_LOGGED", "sr_company_ws.error.generic");
				args = ", false, '" + StringEscapeUtils.escapeEcmaScript(message) + "'";
			} else {
				IAccount me = session.getAccount();
				Company	company = session.getCompany();
				// Reads the bundle JSON written by forceAttributes in marketplaceEbayGetSessionId.
				// A missing or unreadable value makes readTree fail, and the final catch turns
				// that into a false callback.
				String credentialBundleString = session.getAttribute("credentialBundle", String.class);
				// The stored session id is only logged here; the token request takes everything it
				// needs from the restored bundle.
				String eBaySessionId = session.getAttribute("eBaySessionId", String.class);
				logger.debug("credentialBundleString: {}", credentialBundleString);
				logger.debug("eBaySessionId: {}", eBaySessionId);
				ObjectMapper mapper = new ObjectMapper();
				JsonNode credentialBundleNode = mapper.readTree(credentialBundleString);
				// The JSON is deserialized into a CredentialBundle to rebuild the state that
				// existed before the redirect.
				CredentialBundle credentialBundle = mapper.convertValue(credentialBundleNode, CredentialBundle.class);
				logger.debug("credentialBundle return: {} for account id: {}", credentialBundleNode, me.getId());

				// With no credential in the bundle, out is swapped for a plain message page and
				// args stays empty.
				if (credentialBundle.credential == null) {
					out = "<html><head><body>Invalid Session from Ebay</body></html>";
				} else {
					// The driver comes from the factory under the code Ebay and is cast, so
					// getInstance must return an EbayDriver for that code. getToken returns the
					// updated bundle that replaces the local one.
					EbayDriver ebayDriver = (EbayDriver) MarketplaceDriver.getInstance("Ebay", credentialBundle);
					credentialBundle = ebayDriver.getToken();
					// The company is taken from the current session, not from the stored bundle,
					// before the credential is persisted.
					credentialBundle.getCredential().setCompany(company.getId());

					JsonNode c = mapper.convertValue(credentialBundle, JsonNode.class);
					logger.debug("credentialBundle: {}", c);

					// The modified timestamp is refreshed on both the update and the insert path.
					credentialBundle.getCredential().setModified(new Date());
					// An id above 0 means getsessionid loaded an existing credential. It keeps a
					// disabled status and otherwise becomes valid. An id of 0 is a new credential,
					// inserted as valid.
					if (credentialBundle.getCredential().getId() > 0) {
						if (!credentialBundle.getCredential().getStatus().equals("disabled"))
							credentialBundle.getCredential().setStatus("valid");

						credentialDAO.update(credentialBundle.getCredential());
					}
					else {
						credentialBundle.getCredential().setStatus("valid");
						credentialDAO.insert(credentialBundle.getCredential());
					}

					Marketplace	marketplace = marketplaceDAO.getMarketplaceByCode("Ebay");
					// Finalization runs only after the credential row is written, with the
					// marketplace looked up by its code.
					marketplaceService.finalizeCredentialCreation(credentialBundle, marketplace);

					// The credential id becomes the third callback argument; on the insert path it
					// is read after credentialDAO.insert.
					args = ", true, " + credentialBundle.getCredential().getId();
				}
			}
		} catch (MarketplaceException e) {
			logger.error("MarketplaceExceptionOriginalMessage", e);
			// The message holds HTML list markup for the client to show. It is escaped at the next
			// step so quotes or backslashes cannot end the JavaScript string early.
			String message = "Errors during autentication request:"
					+ "<br><ul><li>"
					+ "MarketplaceExceptionOriginalMessage: " + e.getOriginalMessage()
					+ "</li><li>"
					+ "MarketplaceExceptionMessage: " + e.getLocalizedMessage()
					+ "</li></ul>";
			args = ", false, '" + StringEscapeUtils.escapeEcmaScript(message) + "'";
		} catch (BaseException e) {
			logger.error("exception during marketplaceEbaySetToken", e);
			args = ", false, '" + StringEscapeUtils.escapeEcmaScript(e.getOriginalMessage()) + "'";
		} catch (Exception e) {
			logger.error("exception during marketplaceEbaySetToken", e);
			args = ", false, '" + StringEscapeUtils.escapeEcmaScript(e.getLocalizedMessage()) + "'";
		}

		// Reached on every path, including the error catches, so the client always gets an HTML
		// page with status 200.
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.set("Content-Type", "text/html");

		return new ResponseEntity<String>(in + args + out, responseHeaders, HttpStatus.OK);
	}

	/**
	 * get Session Id
	 * @param setting
	 * @return
	 * @throws WebBaseException
	 */
	@PostMapping(value = "/marketplace/ebay/getsessionid", headers = "Accept=application/json")
	public Object marketplaceEbayGetSessionId(@RequestBody JsonNode setting) throws WebBaseException {
		Response res = new Response();
		res.setSuccess(false);
		if (session.isLogged()){
			try{
				Company company = session.getCompany();
				logger.debug("Company settings: {}", company.getSetting());

				// Every setting key is this prefix plus a field name, for example
				// credential-ebay-country or credential-ebay-merchant-id.
				String prefix = "credential-ebay-";

				// Without a country key, nothing is created and the response is returned with
				// success false and no error.
				if (setting.get(prefix + "country") != null) {
					// The country value is treated as a channel id, and the channel supplies the
					// marketplace, marketplace area and channel id for the credential.
					Channel channel = channelDAO.getChannel(setting.get(prefix + "country").asLong());

					String context = "production";
					logger.debug("Channel: {} Contenxt: {}", channel, "production");
					// Work continues only when the channel exists; an unknown id also ends in
					// success false without an exception.
					if (!"production".isEmpty() && channel != null) {
						Boolean duplicated = false;
						// merchantId takes the first key that is present: merchant-id, then
						// username, then email, else the empty string. For example, a settings
						// object with only credential-ebay-username set to shop1 gives merchantId
						// shop1.
						String merchantId = setting.get(prefix + "merchant-id") != null ? setting.get(prefix + "merchant-id").asText() : (setting.get(prefix + "username") != null ? setting.get(prefix + "username").asText() : (setting.get(prefix + "email") != null ? setting.get(prefix + "email").asText() : ""));
						// Admins skip the duplicate check. For others, an id of 0 is passed when
						// no credential id is given, so a new credential is compared against all
						// existing ones.
						if (!this.commonUtils.isAdmin())
							duplicated = credentialDAO.isDuplicated(company.getId(), channel.getMarketplace(), merchantId, (setting.get(prefix + "id") != null ? setting.get(prefix + "id").asLong() : 0L));
						logger.debug("Duplicated credential: {} Company: {} Marketplace: {} Merchant Id: {}", duplicated, company, channel.getMarketplace(), merchantId);
						if (duplicated) {
							res.setSuccess(false);
							// Thrown inside the try, so the BaseException catch below turns it
							// into a WebBaseException with DUPLICATED_CREDENTIAL.
							throw new BaseException("DUPLICATED_CREDENTIAL", "sr_company_ws.error.credential");
						}
						else {
							CredentialBundle	credentialBundle = new CredentialBundle();
							// With an id, the stored credential is loaded and reused. Otherwise a
							// new one is built with status pending and context production.
							if (setting.get(prefix + "id") != null)
								credentialBundle.credential = credentialDAO.getCredential(setting.get(prefix + "id").asLong(), null);
							else {
								credentialBundle.credential = new Credential();
								// This branch runs only when the id key is absent, so the ternary
								// always yields 0L here. That 0 later sends
								// marketplaceEbaySetToken down the insert path.
								credentialBundle.credential.setId(setting.get(prefix + "id") != null ? setting.get(prefix + "id").asLong() : 0L);
								// The marketplace id is fixed at 1L here, while
								// marketplaceAliexpressGetSessionId looks its marketplace up by
								// code.
								credentialBundle.credential.setMarketplace(1L);
								credentialBundle.credential.setStatus( "pending");
								credentialBundle.credential.setContext("production");
							}
							// Merchant id, channel and marketplace area are overwritten on loaded
							// credentials as well, so the latest settings always win.
							credentialBundle.credential.setMerchant_id(merchantId);
							credentialBundle.credential.setChannel(channel.getId());
							credentialBundle.credential.setMarketplace_area(channel.getMarketplace_area());
							credentialBundle.channel = channel;

							credentialBundle.setMarketplace(marketplaceDAO.getMarketplace(channel.getMarketplace()));

							EbayDriver ebayDriver = new EbayDriver(credentialBundle);

							// getSessionId returns a bundle that carries the session id and
							// sign-in URL. It replaces the local variable, so the stored JSON
							// includes them.
							credentialBundle = ebayDriver.getSessionId();

							ObjectMapper mapper = new ObjectMapper();
					        JsonNode c = mapper.convertValue(credentialBundle, JsonNode.class);
					        logger.debug("credentialBundle: {}", c);

							// Both attributes are written together. marketplaceEbaySetToken parses
							// credentialBundle, so this string must stay in a shape Jackson can
							// read back into CredentialBundle.
							session.forceAttributes("credentialBundle", c.toString(), "eBaySessionId", credentialBundle.getSessionId());
							res.setSuccess(true);
							// The client receives only the sign-in URL; the bundle stays on the
							// server side in the session.
							res.setRoot(credentialBundle.getSignInUrl());
						}
					}
				}
			} catch (MarketplaceException e) {
				HashMap<String, Object> args = new HashMap<>();
				args.put("message", e.getOriginalMessage());
				logger.error("MarketplaceException: ", e);
				throw new WebBaseException(HttpStatus.OK, "EBAY_CREDENTIAL_ERROR", "sr_company_ws.error.post_sales",e.getOriginalMessage(), e, args);
			} catch (BaseException e) {
				throw new WebBaseException(HttpStatus.OK, e);
			} catch (RuntimeException e) {
				HashMap<String, Object> args = new HashMap<>();
				args.put("message", e.getLocalizedMessage());
				logger.error("unexpected exception", e);
				throw new WebBaseException(HttpStatus.OK, "EBAY_CREDENTIAL_ERROR", "sr_company_ws.error.post_sales",e.getLocalizedMessage(), e, args);
			}
			return new ResponseEntity<Response>(res, HttpStatus.OK);
		} else
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	}

	/**
	 * @param aliExpressCode
	 * @param aliExpressState
	 * @return
	 */
	@GetMapping("/marketplace/aliexpress/settoken")
	public Object marketplaceAliexpressSetToken(
			@RequestParam(value = "code", required = false) String aliExpressCode,
			@RequestParam(value = "state", required = false) String aliExpressState
			) throws WebBaseException {

		String in = "<html>";
		in += "<head>";
		in += "<script>";
		in += "\tvar Ext = opener.Ext;";
		in += "\tvar controller = Ext.getCmp('veldeza-settings').down('app-settings-credentials').getController();";
		in += "\tcontroller.onAliexpressCallback.call(controller";
		String args = "";
		String out = "\t);window.close();";
		out += "</script>";
		out += "<body></body>";
		out += "</html>";
		try {
			if (!session.isLogged())
			{
				String message = commonUtils.translate("USER_NOT_LOGGED", "sr_company_ws.error.generic");
				args = ", false, '" + StringEscapeUtils.escapeEcmaScript(message) + "'";
			} else {
				IAccount me = session.getAccount();

				Company	company = session.getCompany();

				String credentialBundleString = session.getAttribute("credentialBundle", String.class);
				// Besides being logged, the aliexpressSessionId attribute is re-read below as the
				// expected value of the state parameter.
				String aliexpressSessionId = session.getAttribute("aliexpressSessionId", String.class);
				logger.debug("credentialBundleString: {}", credentialBundleString);
				logger.debug("aliexpressSessionId: {}", aliexpressSessionId);
				ObjectMapper mapper = new ObjectMapper();
				JsonNode credentialBundleNode = mapper.readTree(credentialBundleString);
				CredentialBundle credentialBundle = mapper.convertValue(credentialBundleNode, CredentialBundle.class);
				logger.debug("credentialBundle return: {} for account id: {}", credentialBundleNode,  me.getId());

				if (credentialBundle.credential == null) {
					out = "<html><head><body>Invalid Session from Aliexpress</body></html>";
				} else if (!(session.getAttribute("aliexpressSessionId", String.class).equals(aliExpressState))) {
					out = "<html><head><body>Invalid Session id from Aliexpress</body></html>";
				} else {
					AliexpressDriver aliexpressDriver = (AliexpressDriver) MarketplaceDriver.getInstance("Aliexpress", credentialBundle);
					// Both the code and the state from the redirect go to the driver, which
					// returns the bundle that replaces the local one.
					credentialBundle = aliexpressDriver.getToken(aliExpressCode, aliExpressState);
					credentialBundle.getCredential().setCompany(company.getId());

					JsonNode c = mapper.convertValue(credentialBundle, JsonNode.class);
					logger.debug("credentialBundle: {}", c);

					credentialBundle.getCredential().setModified(new Date());
					// Same rule as the ebay flow: an existing credential keeps a disabled status
					// and otherwise becomes valid, and a new one is inserted as valid.
					if (credentialBundle.getCredential().getId() > 0 ) {
						if (!credentialBundle.getCredential().getStatus().equals("disabled"))
							credentialBundle.getCredential().setStatus("valid");
						credentialDAO.update(credentialBundle.getCredential());
					}
					else {
						credentialBundle.getCredential().setStatus("valid");
						credentialDAO.insert(credentialBundle.getCredential());
					}

					Marketplace	marketplace = marketplaceDAO.getMarketplaceByCode("Aliexpress");
					marketplaceService.finalizeCredentialCreation(credentialBundle, marketplace);

					// On success the callback gets true and the credential id.
					args = ", true, " + credentialBundle.getCredential().getId();
				}
			}
		} catch (MarketplaceException e) {
			logger.error("MarketplaceException", e);
			String message = "Errors during autentication request:"
					+ "<br><ul><li>"
					+ "MarketplaceExceptionOriginalMessage: " + e.getOriginalMessage()
					+ "</li><li>"
					+ "MarketplaceExceptionMessage: " + e.getLocalizedMessage()
					+ "</li></ul>";
			args = ", false, '" + StringEscapeUtils.escapeEcmaScript(message) + "'";
		} catch (BaseException e) {
			logger.error("BaseException", e);
			args = ", false, '" + StringEscapeUtils.escapeEcmaScript(e.getOriginalMessage()) + "'";
		} catch (Exception e) {
			logger.error("Exception", e);
			args = ", false, '" + StringEscapeUtils.escapeEcmaScript(e.getLocalizedMessage()) + "'";
		}


		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.set("Content-Type", "text/html");

		return new ResponseEntity<String>(in + args + out, responseHeaders, HttpStatus.OK);
	}

	/**
	 * get Session Id
	 * @param setting
	 * @return
	 * @throws WebBaseException
	 */
	@PostMapping(value = "/marketplace/aliexpress/getsessionid", headers = "Accept=application/json")
	public Object marketplaceAliexpressGetSessionId(@RequestBody JsonNode setting) throws WebBaseException {
		Response res = new Response();
		res.setSuccess(false);
		if (session.isLogged()){
			try{
				Company	company = session.getCompany();
				logger.debug("Company settings: {}", company.getSetting());
				String prefix = "credential-aliexpress-";

				if (setting.get(prefix + "country") != null) {
					Channel channel = channelDAO.getChannel(setting.get(prefix + "country").asLong());

					String context = "production";
					logger.debug("Channel: {} Context: {}", channel, context);
					// context is the literal production, so only a missing channel stops the flow
					// here.
					if (!context.isEmpty() && channel != null) {
						Boolean duplicated = false;
						// Unlike the ebay flow there is no fallback. If merchant-id is absent, get
						// returns null, asText throws NullPointerException, and the
						// RuntimeException catch reports ALIEXPRESS_CREDENTIAL_ERROR.
						String merchantId = setting.get(prefix + "merchant-id").asText();
						if (!this.commonUtils.isAdmin())
							duplicated = credentialDAO.isDuplicated(company.getId(), channel.getMarketplace(), merchantId, (setting.get(prefix + "id") != null ? setting.get(prefix + "id").asLong() : 0L));
						logger.debug("Duplicated credential: {} Company: {} Marketplace: {} Merchant Id: {}", duplicated, company, channel.getMarketplace(), merchantId);
						if (!duplicated) {
							CredentialBundle	credentialBundle = new CredentialBundle();
							if (setting.get(prefix + "id") != null)
								credentialBundle.credential = credentialDAO.getCredential(setting.get(prefix + "id").asLong(), null);
							else {
								credentialBundle.credential = new Credential();
								credentialBundle.credential.setId(setting.get(prefix + "id") != null ? setting.get(prefix + "id").asLong() : 0L);
								// New credentials take their marketplace id from the marketplace
								// looked up by the code Aliexpress.
								Marketplace	marketplace = marketplaceDAO.getMarketplaceByCode("Aliexpress");
								credentialBundle.credential.setMarketplace(marketplace.getId());
								credentialBundle.credential.setStatus( "pending");
								credentialBundle.credential.setContext(context);
							}
							credentialBundle.credential.setMerchant_id(merchantId);
							credentialBundle.credential.setChannel(channel.getId());
							credentialBundle.credential.setMarketplace_area(channel.getMarketplace_area());

							credentialBundle.setMarketplace(marketplaceDAO.getMarketplace(channel.getMarketplace()));

							credentialBundle.channel = channel;

							AliexpressDriver aliexpressDriver = new AliexpressDriver(credentialBundle);
							credentialBundle = aliexpressDriver.getSessionId();

							ObjectMapper mapper = new ObjectMapper();
							JsonNode c = mapper.convertValue(credentialBundle, JsonNode.class);
							logger.debug("credentialBundle: {}", c);

							// The session id stored here is what marketplaceAliexpressSetToken
							// later compares with the state parameter.
							session.forceAttributes("credentialBundle", c.toString(), "aliexpressSessionId", credentialBundle.getSessionId());
							res.setSuccess(true);
							res.setRoot(credentialBundle.getSignInUrl());
						} else {
							res.setSuccess(false);
							throw new BaseException("DUPLICATED_CREDENTIAL", "sr_company_ws.error.credential");
						}
					}
				}
			} catch (MarketplaceException e) {
				HashMap<String, Object> args = new HashMap<>();
				args.put("message", e.getOriginalMessage());
				logger.error("MarketplaceException", e);
				throw new WebBaseException(HttpStatus.OK, "ALIEXPRESS_CREDENTIAL_ERROR", "sr_company_ws.error.post_sales",e.getOriginalMessage(), e, args);
			} catch (BaseException e) {
				throw new WebBaseException(HttpStatus.OK, e);
			} catch (RuntimeException e) {
				HashMap<String, Object> args = new HashMap<>();
				args.put("message", e.getLocalizedMessage());
				logger.error("Unexpceted Exception", e);
				throw new WebBaseException(HttpStatus.OK, "ALIEXPRESS_CREDENTIAL_ERROR", "sr_company_ws.error.post_sales",e.getLocalizedMessage(), e, args);
			}
			return new ResponseEntity<Response>(res, HttpStatus.OK);
		} else
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	}

	/**
	 * @param marketplace
	 * @return
	 */
	@GetMapping("/marketplace/{marketplace}/channel")
	public Object getChannelByMarketplace(@PathVariable Long marketplace) {
		if (session.isLogged()) {
			Response<List<Channel>> res = new Response<>();

			res.setRoot(channelDAO.getChannelsByMarketplaceId(marketplace));
			res.setSuccess(true);
			return new ResponseEntity<Response>(res, HttpStatus.OK);
		} else
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	}

	/**
	 * get the shops of the company's credentials on a specific marketplace
	 * @param code
	 * @param pagination
	 * @param projections
	 * @return
	 */
	@GetMapping("/marketplace/{code}/shops/active")
	public Object getActiveMarketplaceShops(@PathVariable String code,
			Pagination pagination,
			@RequestParam(value = "projections", required = false) List<String> projections)
					throws WebBaseException {
		Response	res = new Response();
		res.setSuccess(false);
		if (this.session.isLogged()) {
			try {
				Company company = this.session.getCompany();
				// The path code is resolved to a marketplace first because the credential query
				// filters by numeric id.
				Marketplace marketplace = this.marketplaceDAO.getMarketplaceByCode(code);
				MapSqlParameterSource	args = new MapSqlParameterSource();
				args.addValue("company", company.getId());
				args.addValue("marketplace", marketplace.getId());

				// Pagination applies to credentials, not shops. For example, a limit of 10 with
				// three shops per credential can return 30 shop objects, and the echoed pagination
				// still describes credentials.
				List<CredentialView>	credentials = this.credentialDAO.getCredentials(args, pagination, projections);

				ObjectMapper	mapper = new ObjectMapper();
				ArrayNode		oshops = JsonNodeFactory.instance.arrayNode();
				for (Credential credential : credentials) {
					List<Shop>	shops = this.shopDAO.shopsByCredential(credential.getId());
					for (Shop shop : shops) {
						// Each Shop is converted to an ObjectNode so merchant_id can be added; any
						// shop property with that name is overwritten.
						ObjectNode	oshop = mapper.convertValue(shop, ObjectNode.class);
						oshop.put("merchant_id", credential.getMerchant_id());
						oshops.add(oshop);
					}
				}

				res.setSuccess(true);
				res.setRoot(oshops);
				res.setPagination(pagination);
			} catch (BaseException e) {
				throw new WebBaseException(HttpStatus.OK, e);
			}
			return new ResponseEntity<Response>(res, HttpStatus.OK);

		} else
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
	}

	/**
	 * @param marketplace
	 * @param projections
	 * @return
	 */
	@GetMapping("/marketplace/{marketplace}/credential")
	public Object getMarketplaceCredentials(@PathVariable Long marketplace,  @RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {
        
        if (!session.isLogged())
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
        
        Company company 	= session.getCompany();		
        // A new Pagination with start and limit -1 is sent to the DAO and echoed in the response;
        // request paging parameters are not read.
        Pagination pagination = new Pagination();
        pagination.setStart((long)-1);
        pagination.setLimit(-1);
        
        List<CredentialView> credentials; 
        // Marketplace id 0 short-circuits to an empty list without a query; the response still
        // reports success.
        if (marketplace == 0)
       		credentials = new ArrayList<>();
        else {
	        MapSqlParameterSource 	args = new MapSqlParameterSource();
	        List<String> status = new ArrayList<>();
	        status.add("valid");
	        // Admin rights widen the status filter; for everyone else only valid credentials
	        // match.
	        if (commonUtils.isAdmin()) status.addAll(Arrays.asList("invalid", "disabled"));
	        args.addValue("status", status);
	        args.addValue("company", company.getId());
	        args.addValue("marketplace", marketplace);
	        credentials = this.credentialDAO.getCredentials(args, pagination, projections);        	
        }
		// When anonymization is enabled for this session, each credential field is replaced by its
		// masked form before serialization.
		if (Anonymizer.isAnonymizationEnabled(session)) {
			credentials.forEach( c -> c.setCredential(Anonymizer.maskSensitiveInformationAsEmail(c.getCredential())));
		}
        
        Response<List<CredentialView>> res = new Response<>();
        res.setSuccess(true);
        res.setRoot(credentials);
        res.setPagination(pagination);
		return new ResponseEntity<Response>(res, HttpStatus.OK);
	}

	/**
	 * @param state
	 * @param authorizationCode
	 * @param sellingPartnerId
	 * @param mwsAuthToken
	 * @return
	 */
	@GetMapping("/marketplace/amazon/settoken")
	public Object amazonSetToken(@RequestParam(name = "state") String state,
			@RequestParam(name = "spapi_oauth_code") String authorizationCode,
			@RequestParam(name = "selling_partner_id") String sellingPartnerId,
			@RequestParam(name = "mws_auth_token", required = false) String mwsAuthToken
			) throws WebBaseException {
		
		logger.info("amazonSetToken - state: {} , sellingPartnerId: {}", state, sellingPartnerId);

		String callbackName = "onAmazonCallback";
		OAuthService	oauthService = new OAuthService(channelDAO, credentialDAO, commonUtils);
		try {
			if (!session.isLogged()) {
				String message = commonUtils.translate("USER_NOT_LOGGED", "sr_company_ws.error.generic");
				return oauthService.returnError(callbackName, message);
			} else {
				// Only non-blank optional values are added to the extra parameters.
				// authorizationWorkflow is always website, which sets this path apart from the
				// renewal endpoints below.
				JSONObject params = new JSONObject();
				if (StringUtils.isNotBlank(sellingPartnerId)) params.put("sellingPartnerId", sellingPartnerId);
				if (StringUtils.isNotBlank(mwsAuthToken)) params.put("mwsAuthToken", mwsAuthToken);
				params.put("authorizationWorkflow", "website");
				// Unlike the shopify and mirakl routes, this one passes both the state and the
				// extra parameters to the service.
				String msgOk = marketplaceService.authorizeMarketplace(authorizationCode, state, params);
				return oauthService.returnOk(callbackName, msgOk);
			}
		} catch (ApplicationErrorException ae) {
			return oauthService.returnError(callbackName, ae.getOriginalMessage());
		} catch (Exception e) {
			return oauthService.returnError(callbackName, e.getLocalizedMessage());
		}
	}

	@GetMapping
	public Object amazonRenewAuthorization(@RequestParam(name = "amazon_callback_uri") String amazonCallbackUri,
			@RequestParam(name = "amazon_state") String amazonState,
			@RequestParam(name = "selling_partner_id") String sellingPartnerId
			) throws WebBaseException {
		logger.info("amazonReceiveToken - state: " + amazonState + ", code: " + amazonCallbackUri + ", sellingPartnerId: " + sellingPartnerId);

		if (!session.isLogged())
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

		String	body = "";
		String text = "";

		Company company = session.getCompany();


		// The subject and body carry the company id and the three request values so the admins can
		// match the attempt to a customer.
		String	subject = "Trying to authorize amazon Veldeza id="+company.getId();
		body = "amazon_callback_uri="+amazonCallbackUri+"<br>amazon_state="+amazonState+"<br>selling_partner_id="+sellingPartnerId+"<br>";
		body += "Veldeza customer id: "+company.getId()+"<br>";
		// The plain-text version is derived from the HTML body. For example, a<br><b>b</b>&nbsp;c
		// becomes a, a newline, then b c.
		text = body.replaceAll("<br>", "\n");
		text = text.replaceAll("</?b[^>]{0,}>", "");
		text = text.replaceAll("&nbsp;", " ");

		body = commonUtils.fillEmailTemplate("global", "email-html-template", body);
		text = commonUtils.fillEmailTemplate("global", "email-text-template", text);

		// Recipients are the admin address from the global smtp-admin-address property plus one
		// fixed address.
		String[] recipient = {commonUtils.getPropertyValueAsString("global", "smtp-admin-address"), "hostmaster@mail.example"};
		commonUtils.sendEmail(recipient, subject, true, body, text);

		try {
			// The renewal result is used as a redirect target by prefixing redirect:, so the
			// service must return a URL.
			return new ModelAndView("redirect:" + marketplaceService.amazonRenewCredential(amazonCallbackUri, amazonState, sellingPartnerId));
		} catch (ApplicationErrorException ae) {
			throw new WebBaseException(HttpStatus.OK, "AMZ_TOKEN_AUTH_ERROR", "sr_company_ws.error.credential", ae.getOriginalMessage(), ae);
		} catch (Exception e) {
			throw new WebBaseException(HttpStatus.OK, "AMZ_TOKEN_AUTH_ERROR", "sr_company_ws.error.credential", e.getLocalizedMessage(), e);
		}
	}

	@GetMapping("/amazon_renew_auth_mirror")
	public Object amazonRenewAuthorizationMirror(@RequestParam(name = "amazon_callback_uri") String amazonCallbackUri,
			@RequestParam(name = "amazon_state") String amazonState,
			@RequestParam(name = "selling_partner_id") String sellingPartnerId
			) throws WebBaseException {
		logger.info("amazonReceiveTokenMirror - state: " + amazonState + ", code: " + amazonCallbackUri + ", sellingPartnerId: " + sellingPartnerId);

		if (!session.isLogged())
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

		String	body = "";
		String text = "";

		Company company = session.getCompany();


		String	subject = "Trying to authorize amazon Veldeza id="+company.getId();
		body = "amazon_callback_uri="+amazonCallbackUri+"<br>amazon_state="+amazonState+"<br>selling_partner_id="+sellingPartnerId+"<br>";
		body += "Veldeza customer id: "+company.getId()+"<br>";
		text = body.replaceAll("<br>", "\n");
		text = text.replaceAll("</?b[^>]{0,}>", "");
		text = text.replaceAll("&nbsp;", " ");

		body = commonUtils.fillEmailTemplate("global", "email-html-template", body);
		text = commonUtils.fillEmailTemplate("global", "email-text-template", text);

		// The same recipients as the non-mirror endpoint get the notification.
		String[] recipient = {commonUtils.getPropertyValueAsString("global", "smtp-admin-address"), "hostmaster@mail.example"};
		commonUtils.sendEmail(recipient, subject, true, body, text);

		try {
			Response res = new Response();
			// success is set only after amazonRenewCredential returns; failures become
			// WebBaseExceptions in the catches below.
			res.setRoot(marketplaceService.amazonRenewCredential(amazonCallbackUri, amazonState, sellingPartnerId));
			res.setSuccess(true);
			return new ResponseEntity<Response>(res, HttpStatus.OK);
		} catch (ApplicationErrorException ae) {
			throw new WebBaseException(HttpStatus.OK, "MIRROR_AMZ_TOKEN_AUTH_ERROR", "sr_company_ws.error.credential", ae.getOriginalMessage(), ae);
		} catch (Exception e) {
			throw new WebBaseException(HttpStatus.OK, "MIRROR_AMZ_TOKEN_AUTH_ERROR", "sr_company_ws.error.credential", e.getLocalizedMessage(), e);
		}
	}
}
