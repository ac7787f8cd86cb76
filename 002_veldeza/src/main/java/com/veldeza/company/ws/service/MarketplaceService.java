/*
 * Runs the marketplace credential authorization flow across two requests, keeping the in-progress
 * state on the HTTP session between them. amazonRenewCredential builds a credential for a selling
 * partner, stores the callback parameters under "authorizationCallback" and returns a client URL
 * that carries the credential. createCredential builds a CredentialBundle from client settings,
 * gets a sign-in URL from the marketplace driver and stores the bundle as JSON under
 * "credentialBundle". authorizeMarketplace must run later in the same session: it reloads that
 * bundle, exchanges the authorization code for a token, inserts or updates the credential, then
 * calls finalizeCredentialCreation to rebuild the schedule, create shops and request company
 * events. The class-level transaction on sr_master_txManager covers each public call.
 */
package com.veldeza.company.ws.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Strings;
import com.veldeza.common.CommonCore;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.common.model.db.master.Marketplace;
import com.veldeza.common.model.json.SettingAccessToken;
import com.veldeza.common.oauth.IOAuth2Provider;
import com.veldeza.common.oauth.OAuthAccessToken;
import com.veldeza.common.oauth.OAuthAuthrizationCode;
import com.veldeza.common.oauth.OAuthParameters;
import com.veldeza.company.ws.exceptions.ApplicationErrorException;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.MarketplaceDriver;
import com.veldeza.marketplace.carrefour.enums.CarrefourChannelEnum;
import com.veldeza.marketplace.carrefour.enums.CarrefourShippingOriginEnum;
import com.veldeza.marketplace.leroymerlin.enums.LeroyMerlinChannelEnum;
import com.veldeza.marketplace.leroymerlin.enums.LeroyMerlinShippingOriginEnum;
import com.veldeza.marketplace.oauth.OAuthMarketplaceDriver;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.dao.ChannelDAO;
import com.veldeza.master.ws.dao.CredentialDAO;
import com.veldeza.master.ws.dao.MarketplaceDAO;
import com.veldeza.master.ws.dao.ShopDAO;
import com.veldeza.master.ws.marketplace.oauth.OAuthService;
import com.veldeza.webcommon.WebCommonUtils;
import com.veldeza.ws.core.WebCommonCore;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
public class MarketplaceService {
	private static final Logger logger = LoggerFactory.getLogger(MarketplaceService.class.getName());

	@Autowired
	private SessionManager session;	
	
	@Autowired
	private WebCommonUtils commonUtils;
	
	@Autowired
	private WebCommonCore webCommonCore;	
	
	@Autowired
	private CredentialDAO credentialDAO;
	
	@Autowired
	private ChannelDAO channelDAO;
	
	@Autowired
	private MarketplaceDAO marketplaceDAO;
	
	@Autowired
	private ShopDAO shopDAO;
	
	/**
	 * Base of the URL returned by amazonRenewCredential; the query string and fragment are
	 * appended to it directly, so it must not already contain a query or fragment.
	 */
	@Value("${system.client.BaseUrl}")
	private String clientBaseUrl;

	@Autowired
	@Qualifier("sr_company_baseDao")
	protected CompanyBaseDao companyBaseDAO;	
	
	/**
	 * Nothing is persisted here: the built credential travels to the client inside the returned
	 * URL, and the callback values wait on the session until createCredential is called with code
	 * "amazon".
	 */
	public String amazonRenewCredential(String amazonCallbackUri, String amazonState, String sellingPartnerId) throws Exception {
		Company company = session.getCompany();
		OAuthService oauthService = new OAuthService(channelDAO, credentialDAO, marketplaceDAO, commonUtils);
		
		OAuthService.CredentialSettings credentialSettings = oauthService.buildAmazonCredentialSettings(sellingPartnerId);
		CredentialBundle credentialBundle = oauthService.buildAmazonCredentialBundle(company, credentialSettings);
		
		JSONObject params = new JSONObject();
		params.put("sellingPartnerId", sellingPartnerId);
		params.put("amazonCallbackUri", amazonCallbackUri);
		params.put("amazonState", amazonState);

		ObjectMapper mapper = new ObjectMapper();
		// The credential is serialized to JSON and then Base64-encoded. Base64 output can contain
		// '+', '/' and '=', so the URLEncoder call below is needed before it goes into the query
		// string.
		String credAsBase64 = Base64.getEncoder().encodeToString(mapper.writeValueAsString(credentialBundle.getCredential()).getBytes());
		// createCredential reads amazonState and amazonCallbackUri from this JSON string under the
		// same key.
		session.forceAttributes("authorizationCallback", params.toString());
		
		return clientBaseUrl + "?type=amazon&credential="+URLEncoder.encode(credAsBase64, "UTF-8")+"#settings-company-marketplace-credential";
	}
	
	/**
	 * Build the credential and return signInUrl required to perform authorization on marketplace.
	 * Data of the credential is stored on session
	 * 
	 * @throws Exception
	 */
	public String createCredential(String code, JsonNode setting) throws Exception {
		// The setting must contain a "marketplace" field, because JsonNode.get returns null when
		// the field is absent. The code parameter chooses the branch below, while this value
		// chooses the driver.
		String marketplaceCode = setting.get("marketplace").asText();
		OAuthService oauthService = new OAuthService(channelDAO, credentialDAO, marketplaceDAO, commonUtils);
		
		OAuthService.CredentialSettings credentialSettings = oauthService.buildCredentialSettings(setting, marketplaceCode.toLowerCase(), code);
		Company company = session.getCompany();

		CredentialBundle credentialBundle = oauthService.buildCredentialBundle(company, credentialSettings);
		
		// findPath searches the whole settings tree. For marketplace "Foo" the key is
		// "credential-foo-context"; when it is not found, asText("production") returns
		// "production".
		String context = setting.findPath("credential-" + marketplaceCode.toLowerCase() + "-context").asText("production");
		credentialBundle.getCredential().setContext(context);

		ObjectMapper mapper = new ObjectMapper();
		// Both comparisons ignore case, so any casing of "mirakl" or "shopify" takes the
		// OAuthMarketplaceDriver branch at the bottom.
		if (("mirakl".compareToIgnoreCase(code) != 0) && ("shopify".compareToIgnoreCase(code) != 0)) {
			OAuthParameters params = new OAuthParameters();
			// A random UUID without hyphens (32 hex characters) becomes the OAuth state. It is
			// saved in sae so that authorizeMarketplace can compare it with the state returned by
			// the callback.
			params.setUuid(UUID.randomUUID().toString().replace("-", ""));

			SettingAccessToken sae = new SettingAccessToken();
			sae.setAuthorizationRequestDate(new Date());
			sae.setState(params.getUuid());

			// Set before any driver instance is created, in both sub-branches below.
			credentialBundle.setSkipApiInit(Boolean.TRUE);
			
			// This branch runs only when the session also holds the callback stored by
			// amazonRenewCredential. Otherwise an "amazon" code falls through to the generic
			// clientAuthorization path.
			if ("amazon".compareToIgnoreCase(code) == 0 && session.hasAttribute("authorizationCallback")) {
				String callbackParamsString = session.getAttribute("authorizationCallback", String.class);
				// A key that is present but empty is treated like a missing callback and stops the
				// flow.
				if (Strings.isNullOrEmpty(callbackParamsString)) {
					logger.warn("Missing callbackParamsString on session");
					throw new ApplicationErrorException("AUTH_MARKETPLACE_ERROR", "MarketplaceService", commonUtils.translate("error processing amz credential", "sr_company_ws.error.generic"));
				}
				
				JSONObject callbackParams = new JSONObject(callbackParamsString);
				// The driver is looked up by the fixed name "Amazon", not by marketplaceCode.
				IOAuth2Provider driver = (IOAuth2Provider) MarketplaceDriver.getInstance("Amazon", credentialBundle);
				params.setAmzState(callbackParams.getString("amazonState"));
				params.setUri(callbackParams.getString("amazonCallbackUri"));
				
				String authUri = driver.buildConfirmationUrl(params);
				sae.setAuthorizationUrl(authUri);
				credentialBundle.setSignInUrl(authUri);
			} else {
				IOAuth2Provider driver = (IOAuth2Provider) MarketplaceDriver.getInstance(marketplaceCode, credentialBundle);
				
				
				OAuthAuthrizationCode authCode = driver.clientAuthorization(params);
				String authUri = authCode.getAuthorizationUrl();
				
				sae.setAuthorizationUrl(authUri);
				credentialBundle.setSignInUrl(authUri);
			}

			// If extra_info is null or is not a JSON object, parsing fails and an empty object is
			// used. Otherwise the existing keys are kept and only the ACCESS_TOKEN entry is
			// replaced.
			ObjectNode extra_info;
			try {
				extra_info = mapper.readValue(credentialBundle.getCredential().getExtra_info(), ObjectNode.class);
			}catch (Exception e) {
				extra_info = mapper.createObjectNode();
			}
			
			extra_info.set(Credential.ExtraInfoField.ACCESS_TOKEN.getKey(), mapper.convertValue(sae, JsonNode.class));
			credentialBundle.getCredential().setExtra_info(extra_info.toString());
		} else { // Shopify and Mirakl
			// getSessionId returns a bundle that replaces the local one, so the sign-in URL
			// returned below comes from the driver's result.
			OAuthMarketplaceDriver driver = (OAuthMarketplaceDriver) MarketplaceDriver.getInstance(marketplaceCode, credentialBundle);
			
			//Retrieve auth parameter from marketplace
			credentialBundle = driver.getSessionId(); //Store redirect on credentialBundle
		}

		// The whole bundle is stored as JSON, and authorizeMarketplace rebuilds it with
		// convertValue, so CredentialBundle must round-trip through Jackson.
		JsonNode c = mapper.convertValue(credentialBundle, JsonNode.class);
		logger.debug("credentialBundle: {}", c);

		session.forceAttributes("credentialBundle", c.toString());
		
		return credentialBundle.getSignInUrl();
	}
	
	/**
	 * Authorize the credential for the marketplace using authorizationCode value. Driver is choosed by marketplaceCode stored on session 
	 * 
	 * @throws Exception
	 */
	public String authorizeMarketplace(String authorizationCode, String state, JSONObject params) throws Exception {
		// A null, empty or whitespace-only code is rejected before the session is read.
		if (StringUtils.isBlank(authorizationCode)) {
			throw new ApplicationErrorException("AUTH_MARKETPLACE_ERROR", "MarketplaceService",  "Invalid arguments!");
		}
		
		Company company = session.getCompany();

		// Present only if createCredential ran earlier in this session.
		String credentialBundleString = session.getAttribute("credentialBundle", String.class);
		if(Strings.isNullOrEmpty(credentialBundleString)) {
			logger.warn("Missing credentialBundleString on session");
			throw new ApplicationErrorException("AUTH_MARKETPLACE_ERROR", "MarketplaceService", commonUtils.translate("error processing credential", "sr_company_ws.error.generic"));
		}

		CredentialBundle credentialBundle;
		ObjectMapper om = new ObjectMapper();
		try {
			JsonNode credentialBundleNode = om.readTree(credentialBundleString);
			credentialBundle = om.convertValue(credentialBundleNode, CredentialBundle.class);
			
			logger.debug("credentialBundle return: {} for account id: {}", credentialBundleNode, session.getAccountId());
		} catch(IOException e) {
			logger.warn("Error reading credentialBundle from session for credential {}", credentialBundleString, e);
			throw new ApplicationErrorException("AUTH_MARKETPLACE_ERROR", "MarketplaceService", commonUtils.translate("error processing credential", "sr_company_ws.error.generic"));
		}
		
		if(credentialBundle.credential == null) {
			logger.warn("Missing credential field on credentialBundle loaded from session: {}", credentialBundle);
			throw new ApplicationErrorException("AUTH_MARKETPLACE_ERROR", "MarketplaceService", commonUtils.translate("error processing credential", "sr_company_ws.error.generic"));
		}
		
		ObjectNode extraInfo;
		try {
			// The cast assumes extra_info holds a JSON object. Unparseable text falls back to an
			// empty object.
			extraInfo = (ObjectNode)om.readTree(credentialBundle.getCredential().getExtra_info());
		}catch(IOException ioe) {
			extraInfo = om.createObjectNode();
		}
		// The marketplace is resolved from the channel stored in the bundle, so the driver depends
		// on what createCredential saved, not on this request.
		Marketplace marketplace = marketplaceDAO.getMarketplace(credentialBundle.getChannel().getMarketplace());
		credentialBundle.setSkipApiInit(Boolean.TRUE);
		credentialBundle.marketplace = marketplace;
		
		MarketplaceDriver driver = MarketplaceDriver.getInstance(marketplace.getCode(), credentialBundle);
		// OAuthMarketplaceDriver is checked first. A driver of neither type gets no token
		// exchange, and only the defaults and save below apply to it.
		if(driver instanceof OAuthMarketplaceDriver) {
			// The authorization code is placed in the token field for getToken to exchange.
			// extraInfo is then re-read from the returned bundle, replacing the copy parsed above.
			credentialBundle.getCredential().setToken(authorizationCode);
			
			// Shopify and Mirakl: exchange the code for a token
			credentialBundle = ((OAuthMarketplaceDriver)driver).getToken();
			extraInfo = (ObjectNode)om.readTree(credentialBundle.getCredential().getExtra_info());
		} else if(driver instanceof IOAuth2Provider) {
			SettingAccessToken sae;
			try {
				sae = om.convertValue(extraInfo.get(Credential.ExtraInfoField.ACCESS_TOKEN.getKey()), SettingAccessToken.class);
			}catch(Exception e) {
				sae = new SettingAccessToken();
			}
			
			// The state issued by createCredential must match the state from the callback exactly
			// (a case-sensitive compareTo). A mismatch rejects the authorization before any token
			// request is made.
			if(sae.getState().compareTo(state) != 0) {
				throw new ApplicationErrorException("AUTH_MARKETPLACE_NO_MATCHING", "sr_company_ws.error.generic", "State not valid for marketplace - state: " + state);
			}

			sae.setAuthorizationCode(authorizationCode);
			sae.setClientAuthorized(Boolean.TRUE);
			
			OAuthParameters authParams = new OAuthParameters();
			authParams.setCode(authorizationCode);
			// The token fields from the exchange are copied into sae, and the access token also
			// becomes the credential's token. The callback params are kept as a string in sae.
			OAuthAccessToken accessToken = ((IOAuth2Provider)driver).clientAuthentication(authParams);
			
			sae.setTokenType(accessToken.getTokenType());
			sae.setAccessToken(accessToken.getAccessToken());
			sae.setExpiresIn(accessToken.getExpiresIn());
			sae.setExpirationDate(accessToken.getExpirationDate());
			sae.setRefreshToken(accessToken.getRefreshToken());
			sae.setClientAuthenticated(Boolean.TRUE);
			sae.setExtraInfo(params.toString());
			
			credentialBundle.getCredential().setToken(accessToken.getAccessToken());
			extraInfo.set(Credential.ExtraInfoField.ACCESS_TOKEN.getKey(), om.convertValue(sae, JsonNode.class));
		}
		
		//TODO Default settings must come from client
		if(marketplace.getCode().equalsIgnoreCase("LeroyMerlin")) {
			// Each channel enum value gets a key made of its lowercased name plus "_tva"; for
			// example, FOO gives "foo_tva" set to "Standard". put overwrites any value already
			// stored.
			for(LeroyMerlinChannelEnum e: LeroyMerlinChannelEnum.values()) {
				extraInfo.put(e.toString().toLowerCase() + "_tva", "Standard");
			}
			extraInfo.put("origin_country", LeroyMerlinShippingOriginEnum.IT.toString());
		} else if(marketplace.getCode().equalsIgnoreCase("Carrefour")) {
			for(CarrefourChannelEnum e: CarrefourChannelEnum.values()) {
				extraInfo.put(e.toString().toLowerCase() + "_tva", "Standard");
			}

            extraInfo.put("origin_country", CarrefourShippingOriginEnum.IT.toString());
		}else if("amazon".equalsIgnoreCase(marketplace.getCode())) {
			// params must contain sellingPartnerId, because JSONObject.getString throws
			// JSONException when the key is missing.
			credentialBundle.getCredential().setMerchant_id(params.getString("sellingPartnerId"));
		}
		
		credentialBundle.getCredential().setExtra_info(om.writeValueAsString(extraInfo));
		credentialBundle.getCredential().setCompany(company.getId());

		// The bundle now holds the access token, so only non-secret data is logged
		logger.debug("credentialBundle authorized for marketplace: {}", marketplace.getCode());

		credentialBundle.getCredential().setModified(new Date());
		// An id above 0 means an existing credential, which is updated. An existing "amazon"
		// credential is always set to "valid"; other marketplaces keep "disabled" and otherwise
		// become "valid". A new credential is inserted as "valid".
		if (credentialBundle.getCredential().getId() > 0) {
			if("amazon".equalsIgnoreCase(marketplace.getCode())) {
				credentialBundle.getCredential().setStatus("valid");	
			}
			else if (!credentialBundle.getCredential().getStatus().equals("disabled")) {
				credentialBundle.getCredential().setStatus("valid");
			}
			
			credentialDAO.update(credentialBundle.getCredential());
		} else {
			credentialBundle.getCredential().setStatus("valid");
			// The id returned at the end is read from the credential after this insert.
			credentialDAO.insert(credentialBundle.getCredential());
		}

		// This call joins the same transaction. finalizeCredentialCreation declares no checked
		// exceptions, so its failures are unchecked and, under Spring's default rules, roll back
		// the insert or update above.
		finalizeCredentialCreation(credentialBundle, marketplace);
		
		return credentialBundle.getCredential().getId().toString();
	}
		
	/**
	 * Runs three steps in order: rebuild the company's "post_sales" schedule, create shops from
	 * the credential under the channel's name, then send a company events request. Each failure is
	 * wrapped in the method's own error code, and the first failure stops the later steps.
	 */
	public void finalizeCredentialCreation(CredentialBundle credentialBundle, Marketplace marketplace) {
		IAccount me = session.getAccount();		
		Company company = session.getCompany();

		try {
			webCommonCore.rebuildCompanySchedule(company, "post_sales");
		}catch (Exception e) {
			throw new WebBaseException(HttpStatus.OK, "ERROR_SENDING_COMPANY_REBUILD_SCHEDULE", "sr_company_ws.error.credential", e);
		}
		
		//Update shops
		Channel channel = channelDAO.getChannel(credentialBundle.getCredential().getChannel());
		try {
			shopDAO.createFromCredential(me, marketplace, channel, credentialBundle.getCredential(), channel.getName());
		}catch(RuntimeException e) {
			logger.warn("error creating shop from credential", e);
			throw new ApplicationErrorException("AUTH_MARKETPLACE_ERROR", "MarketplaceService", commonUtils.translate("SHOP_CREATION_ERROR", "sr_company_ws.error.company"));
		}
		
		try {
			//Send credential events request to scheduler
			CommonCore.createCompanyEventsRequest(companyBaseDAO.toBaseDAO(), company);
		}catch (Exception e) {
			throw new WebBaseException(HttpStatus.OK, "ERROR_SENDING_CREATE_COMPANY_EVENTS_REQUEST", "sr_company_ws.error.credential", e);
		}
	}
}
