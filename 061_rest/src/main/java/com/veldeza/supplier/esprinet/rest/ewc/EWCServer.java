/*
 * Client for the order, delivery note and shipper calls over REST, built on APIServer's token
 * cache, mapper, consumers and call helpers. Each public call builds an EsprinetRestRequest
 * through buildRequest and hands it to the inherited per-call method of the same name.
 * Authentication happens while headers are built: for methods flagged as needing it, an
 * application token and, for dealer-type methods, a dealer token are obtained or taken from
 * cachedTokens, and the token cached for the method's own type is sent as a bearer header. Each
 * method rethrows RestException unchanged and wraps any other exception in one.
 */
package com.veldeza.supplier.esprinet.rest.ewc;

import com.veldeza.common.rest.RestUtils;
import com.veldeza.common.rest.exceptions.RestException;
import com.veldeza.supplier.esprinet.rest.APIServer;
import com.veldeza.supplier.esprinet.rest.EsprinetRestRequest;
import com.veldeza.supplier.esprinet.rest.GetDeliveryNoteResponse;
import com.veldeza.supplier.esprinet.rest.GetFreightForwadersResponse;
import com.veldeza.supplier.esprinet.rest.GetOrderResponse;
import com.veldeza.supplier.esprinet.rest.RequestParameters;
import com.veldeza.supplier.esprinet.rest.SubmitOrderResponse;
import com.veldeza.supplier.zeliatech.enums.EWCMethodEnum;
import com.veldeza.supplier.zeliatech.enums.TokenTypeEnum;
import com.veldeza.supplier.zeliatech.rest.AuthToken;
import com.veldeza.supplier.zeliatech.rest.AuthenticationRequest;
import com.veldeza.supplier.zeliatech.rest.AuthenticationResponse;
import com.veldeza.supplier.zeliatech.rest.ZeliatechOrder;
import com.veldeza.supplier.zeliatech.rest.ewc.RefreshTokenResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EWCServer extends APIServer {
	
	private final static Logger logger = LoggerFactory.getLogger(EWCServer.class);
	
	private final static String wsVersion = "1.0";
	private final static String wsUri_test = "https://is-ewc-uat.esprinet.com/v"+wsVersion;
	private final static String wsUri = "https://is-ewc.esprinet.com/v"+wsVersion;
	
	private final String applicationName = "VeldeZa/1.0";
	/**
	 * Passed to every request and every RestException, and returned by getContext.
	 */
	private final String context = "EsprinetWC api";
	
	public EWCServer() {
		super(wsUri);
	}
	
	/**
	 * Only Boolean.TRUE picks the test server; null and FALSE pick production.
	 */
	public EWCServer(Boolean debug) {
		super((Boolean.TRUE.equals(debug))?wsUri_test:wsUri);
	}
	
	public EWCServer(String uri) {
		super(uri);
	}
	
	@Override
	public SubmitOrderResponse submitOrder(RequestParameters params, ZeliatechOrder payload) throws RestException {
		try {
			EsprinetRestRequest request = buildRequest(EWCMethodEnum.submitOrder, urlApiServer, params, null, null, payload);
			return submitOrder(request);
		} catch (RestException re) {
			throw re;
		} catch (Exception e) {
			throw new RestException(getMethodName(0), context, e.getLocalizedMessage(), e);
		}
	}

	@Override
	public GetOrderResponse getOrder(RequestParameters params) throws RestException {
		try {
			JSONObject pathParams = new JSONObject();
			// sValue fills the id path parameter; with org.json, putting a null value removes the
			// key, so a null sValue leaves the request without an id.
			pathParams.put("id", params.getsValue());
			EsprinetRestRequest request = buildRequest(EWCMethodEnum.getOrder, urlApiServer, params, pathParams, null, null);
			return getOrder(request);
		} catch (RestException re) {
			throw re;
		} catch (Exception e) {
			throw new RestException(getMethodName(0), context, e.getLocalizedMessage(), e);
		}
	}

	@Override
	public GetDeliveryNoteResponse getDeliveryNote(RequestParameters params) throws RestException {
		try {
			JSONObject pathParams = new JSONObject();
			pathParams.put("id", params.getsValue());
			EsprinetRestRequest request = buildRequest(EWCMethodEnum.getDeliveryNote, urlApiServer, params, pathParams, null, null);
			return getDeliveryNote(request);
		} catch (RestException re) {
			throw re;
		} catch (Exception e) {
			throw new RestException(getMethodName(0), context, e.getLocalizedMessage(), e);
		}
	}

	@Override
	public GetFreightForwadersResponse getFreightForwaders(RequestParameters params) throws RestException {
		try {
			EsprinetRestRequest request = buildRequest(EWCMethodEnum.getFreightForwaders, urlApiServer, params, null, null, null);
			return getFreightForwaders(request);
		} catch (RestException re) {
			throw re;
		} catch (Exception e) {
			throw new RestException(getMethodName(0), context, e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Returns the cached application token while it has not expired; otherwise, or when
	 * forceRefresh is TRUE, it refreshes the token.
	 */
	private AuthToken appAuthentication(RequestParameters params) throws RestException {
		try {
			// This key string matches the one buildRequestHeaders later peeks for application-type
			// methods.
			String tokenKey = TokenTypeEnum.application.toString();
			AuthToken authToken = cachedTokens.peek(tokenKey);
			boolean refreshToken = false;
			// Example: with forceRefresh null and an unexpired cached token, the token is returned
			// with no call; with forceRefresh TRUE, a new token is requested and replaces it in
			// the cache.
			if (Boolean.TRUE.equals(params.getForceRefresh())) {
				refreshToken = true;
			} else if (authToken!=null && !authToken.isExpired()) {
				return authToken;
			} else {
				refreshToken = true;
			}

			if (refreshToken) {
				EsprinetRestRequest request = buildRequest(EWCMethodEnum.refreshAppToken, urlApiServer, params, null, null, null);
				// The success consumer maps the reply to RefreshTokenResponse, which makes the
				// cast below hold; a different result type throws ClassCastException, which the
				// catch below wraps.
				request.setSuccessConsumer(createSuccessConsumer(RefreshTokenResponse.class));				
				request.setThrottlingConsumer(throttlingConsumer);
				request.setResponseConsumer(responseConsumer);
				request.setErrorsConsumer(errorsConsumer);
				
				RefreshTokenResponse res = (RefreshTokenResponse) callService(request);
									
				authToken = new AuthToken(res.getToken(), res.getExpires());
				// Cached under the application key with the new token's own expiry.
				cachedTokens.put(tokenKey, authToken, authToken.expires());
			}
			
			return authToken;
		} catch (RestException re) {
			throw re;
		} catch (Exception e) {
			throw new RestException(getMethodName(0), context, e.getLocalizedMessage(), e);
		}
	}	

	/**
	 * Returns whatever cachedTokens.get holds for the dealer key; only when that is null does it
	 * authenticate with the customer code and store id and cache the new token. Unlike
	 * appAuthentication, it has no forceRefresh path and no isExpired check.
	 */
	private AuthToken dealerAuthentication(RequestParameters params) throws RestException {
		try {
			String tokenKey = TokenTypeEnum.dealer.toString();
			AuthToken authToken = cachedTokens.get(tokenKey);
			if (authToken!=null)
				return authToken;
			
			AuthenticationRequest payload = new AuthenticationRequest();
			payload.setCustomer(params.getCustomerCode());
			payload.setStoreId(params.getStoreId());
			EsprinetRestRequest request = buildRequest(EWCMethodEnum.authenticate, urlApiServer, params, null, null, payload);
			request.setSuccessConsumer(createSuccessConsumer(AuthenticationResponse.class));				
			request.setThrottlingConsumer(throttlingConsumer);
			request.setResponseConsumer(responseConsumer);
			request.setErrorsConsumer(errorsConsumer);
			AuthenticationResponse res = (AuthenticationResponse) callService(request);
								
			// The expiry comes from expiresUtc in the reply and is also used as the cache expiry.
			authToken = new AuthToken(res.getAuthenticationToken(), res.getExpiresUtc());
			cachedTokens.put(tokenKey, authToken, authToken.expires());
			
			return authToken;
		} catch (RestException re) {
			throw re;
		} catch (Exception e) {
			throw new RestException(getMethodName(0), context, e.getLocalizedMessage(), e);
		}
	}	

	/**
	 * Headers are built first, and building them can run authentication calls, so creating a
	 * request may itself reach the network. A JSONObject query is used as is; any other object is
	 * serialized with the inherited mapper and reparsed, so a bean with field page set to 2
	 * becomes {"page":2}. Null query, payload or path parameters leave those parts unset.
	 */
	private EsprinetRestRequest buildRequest(EWCMethodEnum method, String host, RequestParameters params, JSONObject pathParams, Object queryParams, Object payload) throws Exception {
		EsprinetRestRequest request = new EsprinetRestRequest(context, getMethodName(1), method, host);
		List<Header> headers = buildRequestHeaders(method, params);
		request.setHeaders(headers);
		
		if (queryParams!=null) {
			if (queryParams instanceof JSONObject)
				request.setQueryParams((JSONObject)queryParams);
			else
				request.setQueryParams(new JSONObject(om.writeValueAsString(queryParams)));
		}
		
		if (payload!=null)
			request.setPayload(payload);
		
		if (pathParams!=null)
			request.setPathParams(pathParams);

		return request;
	}

	private List<Header> buildRequestHeaders(EWCMethodEnum method, RequestParameters params) {
		List<Header> headers = new ArrayList<Header>();
		
		// Each request gets a fresh random UUID with its hyphens stripped, giving 32 hex
		// characters.
		headers.add(new BasicHeader("X-ConsumerTransactionId", 
						UUID.randomUUID().toString().replace("-","")));

		headers.add(new BasicHeader("Accept", "application/json"));
		headers.add(new BasicHeader("Content-Type", "application/json"));
		
		TokenTypeEnum type = method.getAuthorizationType(); 
		// The application token is ensured first, and the dealer token only for dealer-type
		// methods; the return values are discarded because the header reads the tokens back from
		// the cache.
		if (needAuthorization(method)) {
			  //Getting app authorization
				appAuthentication(params);
				
				//if request need dealer authorization
				if (TokenTypeEnum.dealer.equals(type))
					dealerAuthentication(params);
			}
		
		// Only the token cached for the method's declared type is sent; when none is cached, no
		// Authorization header is added, whatever the method's flag.
		AuthToken authToken = cachedTokens.peek(type.toString());
		if (authToken != null) {
			headers.add(new BasicHeader("Authorization", RestUtils.buildBearerAuthorization(authToken.token()) ));
		}
		
		return headers;
	}

	private Boolean needAuthorization(EWCMethodEnum method) {
		return method.getNeedAuthorization();
	}

	@Override
	protected String getContext() {
		return this.context;
	}

	/**
	 * Validates access by obtaining an application token, which is refreshed when missing,
	 * expired or forceRefresh is TRUE.
	 */
	@Override
	public void checkCredential(RequestParameters params) throws RestException {
		appAuthentication(params);
	}	
}
