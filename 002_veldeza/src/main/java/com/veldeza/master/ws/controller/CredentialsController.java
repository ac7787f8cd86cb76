/*
 * Serves the /credential REST endpoints through which a logged-in company manages its marketplace
 * credentials and the shops created from them. Reads go through the DAOs, filtered by the session
 * company or guarded by credentialDAO.isOwned, and views are masked in place when anonymization is
 * on. Creation and update share one private upsert that builds a Credential from prefixed JSON
 * keys, can check it live through a MarketplaceDriver, persists it, creates or renames shops and
 * then triggers company schedule and event requests. Status endpoints move credentials between
 * "valid", "invalid", "disabled" and "blocked", re-checking through the driver when re-enabling.
 * Every endpoint rejects requests without a logged session, and most failures surface as
 * WebBaseException carrying HttpStatus.OK, so the error travels in the body.
 */
package com.veldeza.master.ws.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.veldeza.common.CommonCore;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.Response;
import com.veldeza.common.model.db.company.Catalog;
import com.veldeza.common.model.db.company.Shop;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.common.model.db.master.Marketplace;
import com.veldeza.common.model.db.master.Setting;
import com.veldeza.common.sro_api.dto.SroApiGrantDto;
import com.veldeza.company.ws.api.utils.JwtService;
import com.veldeza.company.ws.dao.CatalogDAO;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.MarketplaceDriver;
import com.veldeza.marketplace.oauth.OAuthMarketplaceDriver;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.dao.ChannelDAO;
import com.veldeza.master.ws.dao.CredentialDAO;
import com.veldeza.master.ws.dao.MarketplaceDAO;
import com.veldeza.master.ws.dao.SettingDAO;
import com.veldeza.master.ws.dao.ShopDAO;
import com.veldeza.master.ws.service.CredentialService;
import com.veldeza.master.ws.view.CredentialView;
import com.veldeza.webcommon.Anonymizer;
import com.veldeza.webcommon.WebAppCommonUtils;
import com.veldeza.webcommon.WebCommonUtils;
import com.veldeza.ws.core.WebCommonCore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.TriConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/credential")
public class CredentialsController {
	
	private static final Logger logger = LoggerFactory.getLogger(CredentialsController.class);
	
	/**
	 * Source of the login state, the current account and the current company; each endpoint reads
	 * it per request, so no request data is kept in this controller's fields.
	 */
	@Autowired
	private SessionManager session;
	
	@Autowired
	private CredentialDAO credentialDAO;
	
	@Autowired
	private ChannelDAO channelDAO;

	@Autowired
	private SettingDAO settingDAO;
	
	@Autowired
	private CatalogDAO catalogDAO;
	
	@Autowired
	private MarketplaceDAO marketplaceDAO;
	
	@Autowired
	private ShopDAO shopDAO;
	
	@Autowired
	private WebCommonUtils commonUtils;
	
	@Autowired
	private WebCommonCore webCommonCore;
	
	/**
	 * Used only to obtain the base DAO that CommonCore.createCompanyEventsRequest needs at the end
	 * of upsert.
	 */
	@Autowired
	@Qualifier("sr_company_baseDao")
	protected CompanyBaseDao companyBaseDAO;
	
	@Autowired
	private WebAppCommonUtils webAppCommonUtils;
	
	/**
	 * Performs the whole deletion of a credential and its related records for deleteCredential.
	 */
	@Autowired
	private CredentialService credentialService;
	
	/**
	 * Decides per marketplace code whether an authorization-code grant must be attached to the
	 * credential bundle during upsert, and builds that grant.
	 */
	@Autowired
	private JwtService jwtService;
	
	/**
	 * Lists the session company's credentials whose status is "valid", with optional projections
	 * chosen by the client.
	 */
	@GetMapping
	public Object getCredentials(
			@RequestParam(value = "projections", required = false) List<String> projections) 
					throws WebBaseException {
		Response res = new Response();
		res.setSuccess(false);
		if(session.isLogged()) {
			Company company = session.getCompany();
			res.setSuccess(true);
			Pagination pagination = new Pagination();
			// Start and limit are set to -1 before the DAO call; the same Pagination instance is
			// then placed in the response, so the client sees whatever the DAO left in it.
			pagination.setStart(-1L);
			pagination.setLimit(-1);
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("status", "valid");
			args.addValue("company", company.getId());
			List<CredentialView> credentials = credentialDAO.getCredentials(args, pagination, projections);
			// Anonymization rewrites each view in place, so masked values are what gets
			// serialized; the DAO result is not reused anywhere else.
			if(Anonymizer.isAnonymizationEnabled(session)) {
				credentials.forEach( cred -> Anonymizer.anonymize(cred));
			}
			res.setRoot(credentials);
			res.setPagination(pagination);
			return new ResponseEntity<>(res, HttpStatus.OK);
		}else {
			// Not being logged in is reported as an exception with status 200, leaving the error
			// code in the response body.
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
	}
	
	/**
	 * Returns the active channels that share the credential's marketplace and marketplace area,
	 * i.e. the channels the credential could serve.
	 */
	@GetMapping(value="/{id}/channel")
	public Object getCredentialChannels(@PathVariable Long id, 
			@RequestParam(value = "projections", required = false) List<String> projections) 
					throws WebBaseException {
		Response res = new Response();
		res.setSuccess(false);
		if(session.isLogged()) {
			res.setSuccess(true);
			Pagination pagination = new Pagination();
			pagination.setStart(-1L);
			pagination.setLimit(-1);
			IAccount me = session.getAccount();
			try {
				// Ownership is checked before the credential is even loaded, so another company's
				// id gets OPERATION_NOT_PERMITTED rather than data or a not-found answer.
				if (!credentialDAO.isOwned(me, id)) {
					throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
				}
				Credential credential = credentialDAO.getCredential( id, null);
				if(credential==null) {
					throw new WebBaseException(HttpStatus.OK, "CREDENTIAL_NOT_FOUND", "sr_company_ws.error.credential");
				}
				try {
					MapSqlParameterSource args = new MapSqlParameterSource();
					args.addValue("status", "active");
					args.addValue("marketplace", credential.getMarketplace());
					args.addValue("marketplace_area", credential.getMarketplace_area());
					res.setRoot(channelDAO.getChannels(args, pagination, projections));
					res.setPagination(pagination);	
				}catch (BaseException e) {
					throw new WebBaseException(HttpStatus.OK, e);
				}
			}catch (BaseException e) {
				throw new WebBaseException(HttpStatus.OK, e);
			}
			return new ResponseEntity<>(res, HttpStatus.OK);
		}else {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
	}
	
	/**
	 * Looks up the setting template nodes for one marketplace label inside the
	 * "marketplace-credential"/"meta_template" setting.
	 */
	@GetMapping(value="/setting/{label}")
	public Object getCredentialSetting(@PathVariable String label) 
			throws WebBaseException {
		Response res = new Response();
		if(session.isLogged()) {
			// Success is set before the lookup; any exception in the try still ends in
			// WRONG_JSON_FORMAT instead of a success response.
			res.setSuccess(true);				
			try {
				List<String> labels = new ArrayList<>();
				// The search key is built from the lowercased label, e.g. label "Amazon" gives
				// "credential-amazon".
				labels.add("credential-"+label.toLowerCase());
				
				Setting baseSetting = settingDAO.getSetting("marketplace-credential", "meta_template");		
				ArrayNode settingList = JsonNodeFactory.instance.arrayNode();
				// Without the base setting the response still succeeds, with an empty array as
				// root, and only a warning is logged.
				if(baseSetting!=null) {
					// The search starts at depth 0 in the template's "children" node;
					// findSettingNodes returns the matching nodes as an array.
					settingList = CommonUtils.findSettingNodes(labels, 0, baseSetting.getSetting().get("children"));
					logger.debug("Setting template: {}", baseSetting.getSetting());
				}else {
					logger.warn("Unable to get base setting for /credential/setting/{}",label);
				}
				logger.debug("Children: {}",settingList);
				res.setRoot(settingList);
			}catch (Exception e) {
				throw new WebBaseException(HttpStatus.OK, "WRONG_JSON_FORMAT", "sr_company_ws.error.setting", e.getLocalizedMessage(), e);
			}
			return new ResponseEntity<>(res, HttpStatus.OK);
		}else {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
	}
	
	/**
	 * Returns the company's credentials for one marketplace code; for code "ebay" (any case) each
	 * credential is first checked live against the marketplace and invalidated in the database if
	 * the check fails.
	 */
	@GetMapping(value="/{code}")
	public Object getCredentialsByCode(@PathVariable String code,			
			Pagination pagination,
			@RequestParam(value = "projections", required = false) List<String> projections) 
					throws WebBaseException {		
		if(!session.isLogged()) {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}		
		try {
	        IAccount me = session.getAccount();
	        // Marketplace is resolved by code and its id becomes a query filter together with the
	        // account's company.
	        Marketplace marketplace = marketplaceDAO.getMarketplaceByCode(code);
	        MapSqlParameterSource args = new MapSqlParameterSource();
	        args.addValue("company", me.getCompany());
	        args.addValue("marketplace", marketplace.getId());
	        logger.debug("Company: {} Marketplace: {}",me.getCompany(), marketplace.getId());
	        List<CredentialView> creds = credentialDAO.getCredentials(args, pagination);
	        for(CredentialView cv : creds) {
	        	// The live check runs once per returned credential, so the cost of this endpoint
	        	// grows with the number of eBay credentials on the page.
	        	if(code.equalsIgnoreCase("ebay")) {
	        		// A credential counts as valid unless the driver says otherwise or a driver
	        		// error mentions "invalid".
	        		Boolean valid = true;
	        		String failureMessage="";
        			try {
        				Channel ch = channelDAO.getChannel(cv.getChannel());
        				CredentialBundle credentialBundle = new CredentialBundle();
						// The bundle gives the driver the credential view, its channel and the
						// marketplace, which is all checkCredential uses here.
						credentialBundle.credential = cv;			
						credentialBundle.setChannel(ch);
						credentialBundle.setMarketplace(marketplace);
						MarketplaceDriver driver = MarketplaceDriver.getInstance( marketplace.getCode(), credentialBundle);
						valid = driver.checkCredential();
						if(!valid) {
	            			failureMessage =driver.getFailureMessage(false);
	            		}
    				} catch (com.veldeza.common.exception.BaseException ex) {
    					// Only a BaseException whose original message contains "invalid" marks the
    					// credential invalid, e.g. "token invalid"; any other driver error leaves
    					// valid true and is just logged.
    					if(ex.getOriginalMessage().contains("invalid")) {
    						valid=false;
    						failureMessage = ex.getOriginalMessage(); 
    					}    					
    					// The causal chain is joined outermost first, e.g. "wrapper <-- cause <--
    					// root".
    					logger.warn("Error checking eBay credential validity",
    							Throwables.getCausalChain(ex).stream()
    								.map(  (t) -> t.getMessage())
    								.collect(Collectors.joining(" <-- ")));
					}
        			// The write happens only when the status actually changes, so an already
        			// invalid credential is not rewritten on every listing.
        			if(!valid && !cv.getStatus().equals("invalid")){        				
        				Credential credToUpdate = new Credential();
        				credToUpdate.setId(cv.getId());
        				credToUpdate.setStatus("invalid");
        				// Only the listed columns "status" and "token" are written; the token is
        				// cleared together with the invalidation. The returned view keeps the
        				// status it had when it was read.
        				credToUpdate.setToken("");
		        		credentialDAO.update(credToUpdate, List.of("status", "token"));
		        		logger.error("Failed checking eBay credential {} INVALIDATED: {}", credToUpdate.getId(), failureMessage);
        			}        			
	        	}else if(code.equalsIgnoreCase("amazon")) {
	        	}
	        }
			// Anonymization runs after the checks, so the drivers saw the real credential values.
			if(Anonymizer.isAnonymizationEnabled(session)) {
				creds.forEach( cred -> Anonymizer.anonymize(cred));
			}
			
			Response res = new Response();
			res.setSuccess(false);
			res.setRoot(creds);
			res.setPagination(pagination);
			res.setSuccess(true);
	        return new ResponseEntity<>(res, HttpStatus.OK);
        }catch(RuntimeException e) {
        	logger.warn("error getCredentialsByCode {} ", code, e);
        	throw e;
        }
	}
	
	/**
	 * Returns the company's credentials for the marketplace with the given code, with no live
	 * check.
	 */
	@GetMapping(value="/{code}/shops")
	public Object getCredentialShopsByCode(@PathVariable String code,			
			Pagination pagination,
			@RequestParam(value = "projections", required = false) List<String> projections) 
					throws WebBaseException {
		Response res = new Response();
		res.setSuccess(false);
		if(session.isLogged()) {
			try {
		        IAccount me = session.getAccount();
		        Marketplace marketplace = marketplaceDAO.getMarketplaceByCode(code);
		        MapSqlParameterSource args = new MapSqlParameterSource();
		        args.addValue("company", me.getCompany());
		        args.addValue("marketplace", marketplace.getId());
		        logger.debug("Company: {} Marketplace {}",me.getCompany(), marketplace.getId());
		        List<CredentialView> credentials = credentialDAO.getCredentials(args, pagination);
				if(Anonymizer.isAnonymizationEnabled(session)) {
					credentials.forEach( cred -> Anonymizer.anonymize(cred));
				}
				res.setRoot(credentials);				
				res.setPagination(pagination);
				res.setSuccess(true);
	        }catch(Exception e) {
	        	logger.error("error getCredentialShopsByCode {} ", code, e);
	        }
			return new ResponseEntity<>(res, HttpStatus.OK);
		}else {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
		
	}
		
	/**
	 * Creates or updates a credential after checking it against the marketplace; refused while
	 * anonymization is active so masked values cannot be written back.
	 */
	@PostMapping(
			value = "/{code}", 
			headers = "Accept=application/json"
		)
	public Object upsert(
			@PathVariable String code,
			@RequestBody JsonNode setting
			) throws WebBaseException 
	{
		if(Anonymizer.isAnonymizationEnabled(session)) {
			throw new WebBaseException(HttpStatus.OK, "NOT_PERMIT_ON_ANONYMIZATION", "sr_company_ws.error.not_permit_on_anonymization");
		}
		return upsert(code, setting, true);
	}
	
	/**
	 * Same as upsert but skips the driver check; only allowed for an admin (isAdmin(true)) or a
	 * login-as session, and fields missing from the body keep their stored values.
	 */
	@PostMapping(
			value = "/no-check/{code}", 
			headers = "Accept=application/json"
		)
	public Object upsertNoCkeck(
			@PathVariable String code,
			@RequestBody JsonNode setting
			) throws WebBaseException 
	{
		if(Anonymizer.isAnonymizationEnabled(session)) {
			throw new WebBaseException(HttpStatus.OK, "NOT_PERMIT_ON_ANONYMIZATION", "sr_company_ws.error.not_permit_on_anonymization");
		}
		if(!commonUtils.isAdmin(true) && !commonUtils.isLoginAs()) {
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		return upsert(code, setting, false);
	}
	
	/**
	 * Shared body of both POST endpoints. Builds a Credential from keys named
	 * "credential-<code>-<field>", picks its channel, optionally validates it through the
	 * marketplace driver, then inserts it (id 0) or updates it and syncs shops, and finally
	 * requests company events. validateCredential false is the no-check path.
	 */
	private ResponseEntity<Response<Credential>> upsert(
			String code,
			JsonNode setting,
			boolean validateCredential
			) 
	{
		if(!session.isLogged()) {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
		
		IAccount me = session.getAccount();
		Company company=session.getCompany();
		
		// An unknown code stops here with IllegalArgumentException before anything is read from
		// the body.
		Marketplace marketplace = marketplaceDAO.getMarketplaceByCode(code);
		if(marketplace==null) {
			throw new IllegalArgumentException("Unable to find marketplace for code "+code);
		}
		logger.info("loaded marketplace {} for code {}", marketplace.getId(), code);
		
		Channel channel;
		// All body keys share this prefix, e.g. code "Amazon" gives keys such as
		// "credential-amazon-username" and "credential-amazon-id".
		String prefix = "credential-"+code.toLowerCase()+"-";
		// The "country" key holds a channel id; without it the first channel listed for the
		// marketplace is used, and a marketplace with no channels is rejected.
		if(setting.get(prefix+"country")!=null) {
			long channel_id_from_setting = setting.get(prefix+"country").asLong();
			channel = channelDAO.getChannel(channel_id_from_setting);
			if(channel == null) {
				throw new IllegalArgumentException("Found no channel "+channel_id_from_setting+" loaded from setting: "+setting.toString());
			}
		}else {
			List<Channel> channels = channelDAO.getChannelsByMarketplaceId(marketplace.getId());
			if(channels.isEmpty()) {
				throw new IllegalStateException("Found no channel for marketplace "+marketplace.getId());
			}
			channel = channels.get(0);
		}
		
		Credential credential = new Credential();
		// A missing id key means id 0, which later selects the insert path.
		credential.setId( setting.get(prefix+"id")!=null ? setting.get(prefix+"id").asLong() : 0L);
		Credential credentialOldValues;
		// Stored values are loaded only for a no-check update; the validating path and new
		// credentials never merge old values.
		if(credential.getId()!=0 && !validateCredential) {
			// path no-check
			credentialOldValues = credentialDAO.getCredential(credential.getId(), null);
		}else {
			credentialOldValues = null;
		}
		credential.setCompany(me.getCompany());
		credential.setChannel(channel.getId());
		// Marketplace and area are taken from the chosen channel, not from the marketplace looked
		// up by code.
		credential.setMarketplace(channel.getMarketplace());
		credential.setMarketplace_area(channel.getMarketplace_area());
		// Merchant id falls back in order: merchant-id, then username, then email, then "", e.g. a
		// body with only username "shop1" gives merchant id "shop1".
		credential.setMerchant_id(
				setting.get(prefix+"merchant-id")!=null ? setting.get(prefix+"merchant-id").asText()
			:	setting.get(prefix+"username")!=null ? setting.get(prefix+"username").asText()
			:	setting.get(prefix+"email")!=null ? setting.get(prefix+"email").asText() 
			:	""  );
		
		credential.setExtra_info(
				setting.get(prefix+"extra-info")!=null ? setting.get(prefix+"extra-info").asText() 
			:	"" );
		
		// Applies one field. When validating, the field is always set, to the body text or "" if
		// absent. In no-check mode a present key wins; an absent key copies the stored value, or
		// leaves the field unset for a new credential. Example: a no-check update carrying only a
		// password keeps the stored username, email and keys.
		TriConsumer<Function<Credential, String>, BiConsumer<Credential, String>, String> credentialSetter = (getter, setter, field) -> {
			if(validateCredential  || setting.get(prefix + field) != null) {
				setter.accept(
						credential, 
						setting.get(prefix + field) != null 
							? setting.get(prefix + field).asText()
							: ""  
				);
			}else if(!validateCredential && credentialOldValues != null){
				setter.accept(
						credential, 
						getter.apply(credentialOldValues)
				);
			}			
		};
		
		credentialSetter.accept(Credential::getUsername, Credential::setUsername, "username");
		credentialSetter.accept(Credential::getPassword, Credential::setPassword, "password");	
		credentialSetter.accept(Credential::getEmail, Credential::setEmail, "email");
		credentialSetter.accept(Credential::getApi_key, Credential::setApi_key, "api-key");	
		credentialSetter.accept(Credential::getApi_key_secret, Credential::setApi_key_secret, "api-key-secret");	
		credentialSetter.accept(Credential::getToken, Credential::setToken, "token");
		credentialSetter.accept(Credential::getUrl, Credential::setUrl, "url");

		// "none" is the status the driver sees during validation; it is replaced by "valid" once
		// the checks pass.
		credential.setStatus("none");
		credentialSetter.accept(Credential::getMarketplace_app_id, Credential::setMarketplace_app_id, "marketplace-app-id");
		credentialSetter.accept(Credential::getLabel, Credential::setLabel, "label");
		
		// Context follows the same merge rule, but when validating, or when a no-check body gives
		// a value, a missing or JSON-null context defaults to "production".
		JsonNode n = setting.get(prefix+"context");
		if(!validateCredential && (n==null || n.isNull())) {
			if(credentialOldValues != null) {
				credential.setContext(credentialOldValues.getContext());
			}
		}else {
			credential.setContext((n!=null && !n.isNull()) ? n.asText() : "production");	
		}
		
		// Both timestamps start as now; the update path refreshes modified again before writing.
		credential.setCreated(new Date());
		credential.setModified(new Date());
		
		// The bundle is the driver's only input: credential, channel and marketplace, plus any
		// grant data added below.
		CredentialBundle credentialBundle = new CredentialBundle();
		credentialBundle.credential = credential;
		credentialBundle.channel = channel;		
		credentialBundle.channel.setChannel_code(channel.getChannel_code());
		credentialBundle.setMarketplace(marketplace);
		
		ObjectMapper mapper = new ObjectMapper();
		// For codes that need authorization-code handling, the grant DTO is converted to an
		// ObjectNode and carried as additional data so the driver can use it.
		if(jwtService.needAuthorizationCodeManagement(code)) {
			SroApiGrantDto dto = jwtService.buildAuthorizationCode(company, code, null);
			ObjectNode additionalData = mapper.convertValue(dto, ObjectNode.class);
			credentialBundle.setAdditionalData(additionalData);
		}		
		// The serialized bundle is used only for debug logging.
		JsonNode c = mapper.convertValue(credentialBundle, JsonNode.class);				
		logger.debug("credentialBundle: {}",c);
		
		if (validateCredential) {			
			try {
				// Code "custom" (any case) or marketplace type "comparator" is accepted without
				// contacting any driver.
				if(code.toLowerCase().equals("custom") || marketplace.getMarketplace_type().equals("comparator")) {
					logger.debug("Auto Validation for custom or comparator");											
				} else {
					MarketplaceDriver driver = MarketplaceDriver.getInstance( code, credentialBundle);
					// OAuth token retrieval for OAuth marketplaces
					if(driver instanceof OAuthMarketplaceDriver) {
						try {
							// A token is fetched only when both API key and secret are non-blank;
							// in the validating path the setter has already made both fields
							// non-null strings.
							if(!credential.getApi_key().isBlank() && !credential.getApi_key_secret().isBlank()) {
								OAuthMarketplaceDriver oauthDriver = (OAuthMarketplaceDriver) driver;
								CredentialBundle updatedBundle = oauthDriver.getToken();
								// Copy merchant id and extra info from the refreshed bundle
								Credential updatedCredential = updatedBundle.getCredential();
								// Merchant id and extra info from the refreshed bundle replace the
								// submitted ones, so the stored values and the later duplicate
								// check use what the marketplace returned.
								credential.setMerchant_id(updatedCredential.getMerchant_id());
								credential.setExtra_info(updatedCredential.getExtra_info());
								logger.info("OAuth token retrieved and credential updated for marketplace: {}", code);
							}
						} catch (Exception ex) {
							logger.warn("OAuth token retrieval failed for marketplace: {}", code, ex);
							throw new WebBaseException(HttpStatus.OK, "OAUTH_TOKEN_ERROR", "sr_company_ws.error.credential", ex.getLocalizedMessage(), ex);
						}
					}
					// For OAuth drivers this check runs after the token fetch, so it sees the
					// updated credential.
					boolean valid = driver.checkCredential();							
					logger.debug("Validation from driver: {}",valid);
					if(!valid) {
						String failureMessage =driver.getFailureMessage(false);
						throw new WebBaseException(HttpStatus.OK, "CANNOT_VERIFY_CREDENTIAL", "sr_company_ws.error.credential", failureMessage, driver.getFailureException() );
					}
				}
			} catch (Exception ex) {
				throw new WebBaseException(HttpStatus.OK, "DRIVER_ERROR", "sr_company_ws.error.generic", ex.getLocalizedMessage(), ex );
			}
		}
		
		// Reached after a successful check or when checking was skipped, so every stored
		// credential starts out "valid".
		credential.setStatus("valid");
		if(credential.getId()==0) {
			
			Boolean duplicated = false;
			// Admins skip the duplicate check; for others a matching company, marketplace and
			// merchant id blocks the insert.
			if(!commonUtils.isAdmin()) {
				duplicated = credentialDAO.isDuplicated( me.getCompany(), channel.getMarketplace(), credential.getMerchant_id(), credential.getId());
			}
			logger.debug("Duplicated credential: {} Company:{} Marketplace: {} Merchant Id: {}", duplicated, me.getCompany(), channel.getMarketplace(), credential.getMerchant_id());
			if(duplicated) {
				throw new WebBaseException(HttpStatus.OK, "DUPLICATED_CREDENTIAL", "sr_company_ws.error.credential");
			}				
			
			// After the insert, a shop is created for non-comparator marketplaces and the
			// "post_sales" schedule is rebuilt.
			try {
				credentialDAO.insert(credential);
				if (marketplace.getMarketplace_type().equals("comparator")) {
				}else{
					// Shop name is the channel name plus the merchant id in brackets, e.g. channel
					// "Italy" and merchant id "M1" give "Italy (M1)"; without a merchant-id key it
					// is just "Italy".
					String shopName = channel.getName() + 
						(setting.get(prefix+"merchant-id")!=null
						? " (" + setting.get(prefix+"merchant-id").asText() + ")"
						: "");
				
					shopDAO.createFromCredential( me, marketplace, channel, credential, shopName);
				}
				try {
					webCommonCore.rebuildCompanySchedule(company, "post_sales");												
				}catch(Exception e) {
					throw new WebBaseException(HttpStatus.OK, "ERROR_SENDING_COMPANY_REBUILD_SCHEDULE", "sr_company_ws.error.credential", e);
				}
			}catch (BaseException e){
				throw new WebBaseException(HttpStatus.OK, e);
			}catch(DataAccessException e) {
				throw new WebBaseException(HttpStatus.OK, "ERROR_INSERTING_CREDENTIAL", "sr_company_ws.error.credential", e);
			}catch(Exception e) {
				throw new WebBaseException(HttpStatus.OK, "ERROR_SENDING_COMPANY_REBUILD_SCHEDULE", "sr_company_ws.error.credential", e);
			}
		}else {
			try {
				// Ownership is checked on the id sent in the body, so a company cannot update
				// another company's credential by guessing ids.
				Boolean isMine = credentialDAO.isOwned(me, credential.getId());
				logger.debug("Update credential {} for Company: {} Marketplace: {} Merchant Id: {}", credential.getId(),me.getCompany(), channel.getMarketplace(), credential.getMerchant_id());
				if(!isMine) {
					throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
				}											
				credential.setModified(new Date());
				// The whole credential object is written, including fields filled from stored
				// values on the no-check path.
				credentialDAO.update(credential);
				if (marketplace.getMarketplace_type().equals("comparator")){
				}else {
					// On update the shop name is the bare merchant id or, without one, the channel
					// name, unlike the bracketed form used on insert.
					String shopName = setting.get(prefix+"merchant-id")!=null ? setting.get(prefix+"merchant-id").asText() : channel.getName();
					shopDAO.createFromCredential(me, marketplace, channel, credential, shopName);
					// For code "custom", every existing shop of the credential is renamed to that
					// same name.
					if( code.toLowerCase().equals("custom") ) {
						MapSqlParameterSource args = new MapSqlParameterSource();
						args.addValue("credential", credential.getId());
						List<Shop> shops = shopDAO.shopsByCredential(credential.getId());
						for(Shop shop : shops) {			
							shopName = setting.get(prefix+"merchant-id")!=null ? setting.get(prefix+"merchant-id").asText() : channel.getName();
							shop.setName(shopName);
							try {
								shopDAO.update(shop.getId(), shop);												
							}catch (BaseException e) {
								throw new WebBaseException(HttpStatus.OK, "COMPANY_SHOP_UPDATE_ERROR", "sr_company_ws.error.credential", e.getOriginalMessage(), e.getException());
							}catch(Exception e) {
								throw new WebBaseException(HttpStatus.OK, "COMPANY_SHOP_UPDATE_ERROR", "sr_company_ws.error.credential", e.getLocalizedMessage(), e);
							}
						}
					}
				}
				// Every catalog linked to the credential is marked active again after a successful
				// update.
				for(Catalog catalog : catalogDAO.getCatalogsByCredential(credential.getId())) {
					catalogDAO.updateCatalogAsActive(catalog.getId());
				}				
			}catch (BaseException e) {				
				throw new WebBaseException(HttpStatus.OK, e);
			}
		}
		
		// Runs after both insert and update; a failure here is reported even though the credential
		// has already been written.
		try {
			CommonCore.createCompanyEventsRequest(companyBaseDAO.toBaseDAO(), company);
		} catch (Exception e) {
			throw new WebBaseException(HttpStatus.OK, "ERROR_SENDING_CREATE_COMPANY_EVENTS_REQUEST", "sr_company_ws.error.credential", e);
		}
		
		Response<Credential> res = new Response<>();
		res.setRoot(credential);
		res.setSuccess(true);
		
		return new ResponseEntity<>(res, HttpStatus.OK);
	}
	
	
	/**
	 * Deletes a credential by the id in the request body; admin only, and refused for archived
	 * companies.
	 */
	@DeleteMapping
	public Object deleteCredential(@RequestBody Credential credential) 
			throws WebBaseException 
	{
		if(!session.isLogged()) {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
		if(!commonUtils.isAdmin()) {
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		Company company = session.getCompany();
		// An archived company gets a normal response with success false and a translated message
		// instead of an exception.
		if(company._isArchived()) {
			Response<String> res = new Response<>();
			res.setSuccess(false);
			res.setRoot(commonUtils.translate("Credential of company archived cannot be deleted"));		
			return new ResponseEntity<>(res, HttpStatus.OK);
		}			
		try {
			credentialService.deleteCredentialAndRelatedStuff(credential.getId());
			Response<Void> res = new Response<>();
			res.setSuccess(true);			
			return new ResponseEntity<>(res, HttpStatus.OK);
		}catch(WebBaseException wbe) {
			throw wbe;
		} catch (com.veldeza.common.exception.BaseException e1) {
			throw new WebBaseException(HttpStatus.OK, "SHOP_GET_LIST_BY_CREDENTIAL_ERROR", "sr_company_ws.error.shop", e1);
		}		
	}	
	
	/**
	 * Lists the shops linked to one credential, after checking that the credential belongs to the
	 * account.
	 */
	@GetMapping(value="/shops/{id}")
	public Object getCredentialShopsById(@PathVariable Long id, 
			Pagination pagination,
			@RequestParam(value = "projections", required = false) List<String> projections) 
					throws WebBaseException 
	{
		Response res = new Response();
		res.setSuccess(false);
		if(session.isLogged()) {
			IAccount me = session.getAccount();
			try {
				if (!credentialDAO.isOwned(me, id)) {
					throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
				}
				res.setSuccess(true);
				MapSqlParameterSource args = new MapSqlParameterSource();
				args.addValue("credential", id);
				res.setRoot(shopDAO.getShops(args, pagination));
				res.setPagination(pagination);			
			}catch (BaseException e) {
				throw new WebBaseException(HttpStatus.OK, e);
			}
			return new ResponseEntity<>(res, HttpStatus.OK);
		}else {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
		
	}
	
	/**
	 * Updates one shop of a credential; refused under anonymization, and ownership is checked on
	 * the credential id carried in the shop body.
	 */
	@PostMapping(value="/shop/{id}")
	public Object upsertCredentialShop(@PathVariable Long id,
			@RequestBody Shop shop,
			@RequestParam(value = "projections", required = false) List<String> projections)
					throws WebBaseException 
	{
		if(Anonymizer.isAnonymizationEnabled(session)) {
			throw new WebBaseException(HttpStatus.OK, "NOT_PERMIT_ON_ANONYMIZATION", "sr_company_ws.error.not_permit_on_anonymization");
		}
		Response res = new Response();
		res.setSuccess(false);
		if(session.isLogged()) {
			IAccount me = session.getAccount();
			try {
				if (!credentialDAO.isOwned(me, shop.getCredential())) {
					throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
				}
				try {
					res.setSuccess(true);
					// The shop is updated by the id in the body and returned with the requested
					// projections.
					res.setRoot(shopDAO.update(shop.getId(), shop, projections));
				}catch (BaseException e) {
					throw new WebBaseException(HttpStatus.OK, e);
				}
			}catch (BaseException e) {
				throw new WebBaseException(HttpStatus.OK, e);
			}
			return new ResponseEntity<>(res, HttpStatus.OK);
		}else {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}		
	}
	
	/**
	 * Lists the company's active shops as raw column maps.
	 */
	@GetMapping(
			value="/company/shops", 
			headers = "Accept=application/json"
		)
	public Object getMyShops(
			Pagination pagination, 
			@RequestParam(value = "projections", required = false) List<String> projections) 
					throws WebBaseException	
	{
		Response res = new Response();
		res.setSuccess(false);
		if(session.isLogged()) {
			try {
				res.setSuccess(true);
				List<Map<String, Object>> companyActiveShops = shopDAO.getCompanyActiveShops(pagination, projections);
				if(Anonymizer.isAnonymizationEnabled(session)) {
					// Under anonymization the merchant id is masked both in its own column and
					// where it appears inside the shop name, e.g. a name "Italy (M1)" gets the
					// masked value in place of "M1"; the email column is masked too.
					companyActiveShops.forEach( row -> {
						String old_merchant_id = (String)row.get("merchant_id");
						String name = (String)row.get("name");
						String new_merchant_id = Anonymizer.maskSensitiveInformationAsEmail(old_merchant_id);
						String new_name = name.replace(old_merchant_id, new_merchant_id);
						row.put("name", new_name);
						row.put("merchant_id", new_merchant_id);
						row.put("email", Anonymizer.maskSensitiveInformationAsEmail((String)row.get("email")));
					});					
				}
				res.setRoot(companyActiveShops);				
				res.setPagination(pagination);
			}catch (BaseException e) {
				throw new WebBaseException(HttpStatus.OK, e);
			}
			return new ResponseEntity<>(res, HttpStatus.OK);
		}else {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
		
	}
	
	/**
	 * Toggles a credential between enabled and disabled. A "disabled" credential, or an "invalid"
	 * one whose marketplace id is not 1, is re-checked and becomes "valid" or "invalid"; any other
	 * status, including "valid" and "blocked", becomes "disabled".
	 */
	@GetMapping(value="/{id}/togglestatus")
	public Object getToggleStatus(@PathVariable Long id, 
			Pagination pagination,
			@RequestParam(value = "projections", required = false) List<String> projections) 
					throws WebBaseException 
	{
		Response res = new Response();
		res.setSuccess(false);
		if(session.isLogged()) {
			IAccount me = session.getAccount();
			try {
				if (!credentialDAO.isOwned(me, id)) {
					throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
				}
				Credential credential=credentialDAO.getCredential(id, null);
				String nextStatus="disabled";
				if( credential.getStatus().equals("disabled") 
						|| (credential.getStatus().equals("invalid") && credential.getMarketplace() != 1 ) ) {
					// Re-checking rebuilds the same bundle of credential, channel and marketplace
					// that upsert uses.
					Marketplace marketplace = marketplaceDAO.getMarketplace(credential.getMarketplace());
					CredentialBundle credentialBundle = null;
					try {
						Channel channel = channelDAO.getChannel(credential.getChannel());	
						credentialBundle = new CredentialBundle();
						credentialBundle.credential = credential;			
						credentialBundle.channel = channel;
						credentialBundle.setMarketplace(marketplace);
					}catch (BaseException e) {
						throw new WebBaseException(HttpStatus.OK, e);
					}
					try {						
						Boolean valid;
						// Custom and comparator marketplaces are treated as valid without a driver
						// call, as in upsert.
						if(marketplace.getCode().toLowerCase().equals("custom") || marketplace.getMarketplace_type().equals("comparator")) {
							valid = true;
							logger.debug("Auto Validation for custom or comparator");											
						}else {
								MarketplaceDriver driver = MarketplaceDriver.getInstance( marketplace.getCode(), credentialBundle);
								valid = driver.checkCredential();
						}
						if(!valid) {
							nextStatus="invalid";
						}else{
							nextStatus = "valid";
						}
						logger.debug("Validation from driver: {}",valid);
					}catch (Exception ex) {
						// The marketplace code is passed as an extra argument to the error.
						throw new WebBaseException(HttpStatus.OK, "DRIVER_ERROR", "sr_company_ws.error.generic", ex.getLocalizedMessage(), ex, new Object[] {marketplace.getCode()});
					}
				}
					
				// The new status is saved even when it is "invalid", so a failed re-enable leaves
				// the credential invalid rather than disabled.
				credential.setStatus(nextStatus);
				credential.setModified(new Date());
				credentialDAO.update(credential);					
				res.setSuccess(true);
				res.setRoot(credential);
				res.setPagination(pagination);
				
				// Disabling a credential of one specific marketplace code (any case) also sends an
				// HTML notification email to two fixed recipients. It carries the user's email,
				// the normalized merchant ids, the company id and email, and whether an admin is
				// logged in as the user.
				if("disabled".equals(nextStatus)) {
					Marketplace marketplace = marketplaceDAO.getMarketplace(credential.getMarketplace());
					if(StringUtils.equalsIgnoreCase(marketplace.getCode(), "scaboo")) {
						String merchantIds = CommonCore.normalizeMerchantIdDomains(Stream.of(credential.getMerchant_id()));
						String company = session.getCompany().getId().toString();
						String subject = String.format("Utente %s ha disattivato ShopHub e-Commerce: [%s], company: %s", me.getEmail(), merchantIds, company);
						String body = String.format("Utente %s ha disattivato ShopHub e-Commerce: [%s]<br>company: %s<br>company email: %s<br>admin logged in as: %s", me.getEmail(), merchantIds, company, session.getCompany().getEmail(), webAppCommonUtils.isLoginAs());
						String[] recipient = {"hostmaster@company.example", "manager@company.example"};
						commonUtils.sendEmail(recipient, subject, true, body, "");
					}
				}
			} catch (BaseException e) {
				throw new WebBaseException(HttpStatus.OK, e);
			}
			return new ResponseEntity<>(res, HttpStatus.OK);
		}else {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
		
	}
	
	/**
	 * Admin-only switch between "blocked" and "disabled": a blocked credential becomes disabled,
	 * and any other status becomes blocked, so blocking and then unblocking a "valid" credential
	 * leaves it "disabled".
	 */
	@GetMapping(value="/{id}/toggleblock")
	public Object getToggleBlockStatus(@PathVariable Long id, 
			Pagination pagination,
			@RequestParam(value = "projections", required = false) List<String> projections) 
					throws WebBaseException 
	{
		if(!session.isLogged()) {
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
		}
		if(!commonUtils.isAdmin()) {
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		try {
			Credential credential=credentialDAO.getCredential(id, null);															
			credential.setStatus( credential.getStatus().equals("blocked") ? "disabled" : "blocked");
			credential.setModified(new Date());
			credentialDAO.update(credential);				

			Response<Credential> res = new Response<Credential>();
			res.setSuccess(true);
			res.setRoot(credential);
			res.setPagination(pagination);
			return new ResponseEntity<>(res, HttpStatus.OK);
		}catch (BaseException e) {
			throw new WebBaseException(HttpStatus.OK, e);
		}	
	}
}
