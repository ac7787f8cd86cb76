/*
 * Implements the order, delivery-note and freight-forwarder calls of APIServer against a REST
 * service whose base URI is fixed or chosen at construction. Each public call goes through
 * buildRequest, which builds headers with buildRequestHeaders. That step may first obtain an
 * application token and, for dealer-scoped methods, a dealer token, storing both in the inherited
 * cachedTokens under TokenTypeEnum names. The Authorization header is then read back from the
 * cache entry matching the method's authorization type, so token acquisition must finish before
 * that lookup. Failures other than RestException are wrapped in a RestException carrying the
 * context string.
 */
package com.veldeza.supplier.zeliatech.rest.ewc;

import com.veldeza.common.rest.RestUtils;
import com.veldeza.common.rest.exceptions.RestException;
import com.veldeza.supplier.zeliatech.enums.EWCMethodEnum;
import com.veldeza.supplier.zeliatech.enums.TokenTypeEnum;
import com.veldeza.supplier.zeliatech.rest.APIServer;
import com.veldeza.supplier.zeliatech.rest.AuthToken;
import com.veldeza.supplier.zeliatech.rest.AuthenticationRequest;
import com.veldeza.supplier.zeliatech.rest.AuthenticationResponse;
import com.veldeza.supplier.zeliatech.rest.GetDeliveryNoteResponse;
import com.veldeza.supplier.zeliatech.rest.GetFreightForwadersResponse;
import com.veldeza.supplier.zeliatech.rest.GetOrderResponse;
import com.veldeza.supplier.zeliatech.rest.RequestParameters;
import com.veldeza.supplier.zeliatech.rest.SubmitOrderResponse;
import com.veldeza.supplier.zeliatech.rest.ZeliatechOrder;
import com.veldeza.supplier.zeliatech.rest.ZeliatechRestRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EWCServer extends APIServer {

	private static final Logger logger = LoggerFactory.getLogger(EWCServer.class);
	private static final String wsVersion = "1.0";

	private static final String wsUri_test = "https://is-ewc-uat.esprinet.com/v" + wsVersion;
	private static final String wsUri = "https://is-ewc.esprinet.com/v" + wsVersion;
	
	private final String applicationName = "VeldeZa/1.0";
	private final String context = "EsprinetWC api";
	
	public EWCServer() {
		super(wsUri);
	}
	
	/**
	 * A null or false flag selects the production URI; only Boolean.TRUE selects the test URI.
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
			// The order is sent as the request body, with no path or query parameters, and the
			// inherited submitOrder(request) executes it.
			ZeliatechRestRequest request = buildRequest(EWCMethodEnum.submitOrder, urlApiServer, params, null, null, payload);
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
			// The sValue of the parameters becomes the "id" path parameter; getDeliveryNote builds
			// its path the same way.
			pathParams.put("id", params.getsValue());

			ZeliatechRestRequest request = buildRequest(EWCMethodEnum.getOrder, urlApiServer, params, pathParams, null, null);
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

			ZeliatechRestRequest request = buildRequest(EWCMethodEnum.getDeliveryNote, urlApiServer, params, pathParams, null, null);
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
			ZeliatechRestRequest request = buildRequest(EWCMethodEnum.getFreightForwaders, urlApiServer, params, null, null, null);
			return getFreightForwaders(request);
		} catch (RestException re) {
			throw re;
		} catch (Exception e) {
			throw new RestException(getMethodName(0), context, e.getLocalizedMessage(), e);
		}
	}
	
	/**************************************/
	/****** AUTHENTICATION *****/
	/**************************************/

	private AuthToken appAuthentication(RequestParameters params) throws RestException {
		try {
			String tokenKey = TokenTypeEnum.application.toString();
			// The cached entry is read with peek and its expiry is checked explicitly below,
			// unlike dealerAuthentication, which trusts get.
			AuthToken authToken = cachedTokens.peek(tokenKey);
			
			boolean refreshToken = false;
			
			// A forced refresh ignores any cached token, even a valid one, and always requests a
			// new token.
			if(Boolean.TRUE.equals(params.getForceRefresh())) {
				refreshToken = true;
			}else {
				// valid cached token
				if(authToken != null && !authToken.isExpired()) {
					return authToken;
				}
				refreshToken = true;
			}
			
			// Without a forced refresh, reaching this point means the token is missing or expired,
			// so a new one is requested as well.
			if(refreshToken) {
				// The refresh request passes through buildRequestHeaders like any other request,
				// so its own headers depend on how refreshAppToken is configured in the enum.
				ZeliatechRestRequest request = buildRequest(EWCMethodEnum.refreshAppToken, urlApiServer, params, null, null, null);
				request.setSuccessConsumer(createSuccessConsumer(RefreshTokenResponse.class));
				request.setThrottlingConsumer(throttlingConsumer);
				request.setResponseConsumer(responseConsumer);
				request.setErrorsConsumer(errorsConsumer);
				
				RefreshTokenResponse res = (RefreshTokenResponse) callService(request);
				
				authToken = new AuthToken(res.getToken(), res.getExpires());
				// The new token replaces the cached one, and its own expiry is used as the cache
				// lifetime.
				cachedTokens.put(tokenKey, authToken, authToken.expires());
			}

			return authToken;
		} catch (RestException re) {
			throw re;
		} catch (Exception e) {
			throw new RestException(getMethodName(0), context, e.getLocalizedMessage(), e);
		}
	}
	
	private AuthToken dealerAuthentication(RequestParameters params) throws RestException {
		try {
			String tokenKey = TokenTypeEnum.dealer.toString();
			// A cached dealer token is returned with no expiry or forceRefresh check. The entry
			// was stored with the token's expiry as its lifetime.
			AuthToken authToken = cachedTokens.get(tokenKey);

			if(authToken != null) {
				return authToken;
			}
			
			AuthenticationRequest payload = new AuthenticationRequest();
			// Dealer authentication identifies the caller by customer code and store id instead of
			// by username and password.
			payload.setCustomer(params.getCustomerCode());
			payload.setStoreId(params.getStoreId());
			
			ZeliatechRestRequest request = buildRequest(EWCMethodEnum.authenticate, urlApiServer, params, null, null, payload);
			request.setSuccessConsumer(createSuccessConsumer(AuthenticationResponse.class));
			request.setThrottlingConsumer(throttlingConsumer);
			request.setResponseConsumer(responseConsumer);
			request.setErrorsConsumer(errorsConsumer);
			
			AuthenticationResponse res = (AuthenticationResponse) callService(request);
			
			authToken = new AuthToken(res.getAuthenticationToken(), res.getExpiresUtc());
			cachedTokens.put(tokenKey, authToken, authToken.expires());

			return authToken;
		} catch (RestException re) {
			throw re;
		} catch (Exception e) {
			throw new RestException(getMethodName(0), context, e.getLocalizedMessage(), e);
		}
	}
	
	private ZeliatechRestRequest buildRequest(EWCMethodEnum method, String host,  RequestParameters params, JSONObject pathParams, Object queryParams, Object payload) throws Exception {
		// Headers are built before the optional parts are set, so any token calls run before this
		// request is complete.
		ZeliatechRestRequest request = new ZeliatechRestRequest(context, getMethodName(1), method, host);

		List<Header> headers = buildRequestHeaders(method, params);
		request.setHeaders(headers);
		
		if(queryParams != null) {
			// A JSONObject is used as-is; any other object is serialized with the object mapper
			// and parsed back into a JSONObject. Null optional parts are simply left unset.
			if(queryParams instanceof JSONObject)
				request.setQueryParams((JSONObject)queryParams);
			else
				request.setQueryParams(new JSONObject(om.writeValueAsString(queryParams)));
		}
		
		if(payload != null)
			request.setPayload(payload);

		if(pathParams != null)
			request.setPathParams(pathParams);
		
		return request;
	}

	private List<Header> buildRequestHeaders(EWCMethodEnum method, RequestParameters params) {
		List<Header> headers = new ArrayList<Header>();
		// Each request, including token requests, gets a fresh transaction id: a random UUID with
		// its hyphens removed, leaving 32 hex characters.
		headers.add(new BasicHeader("X-ConsumerTransactionId", UUID.randomUUID().toString().replace("-", "")));
		headers.add(new BasicHeader("Accept", "application/json"));
		headers.add(new BasicHeader("Content-Type", "application/json"));
		
		TokenTypeEnum type = method.getAuthorizationType();
		
		// The application token is always obtained first, and dealer methods also need a dealer
		// token. The returned tokens are discarded here because the header is read from the cache
		// below.
		if(needAuthorization(method)) {
			appAuthentication(params);
			
			if(TokenTypeEnum.dealer.equals(type)) {
				dealerAuthentication(params);
			}
		}
		
		// This lookup runs whether or not the method needs authorization. A method with
		// authorization off still carries a bearer header whenever a token of its type is already
		// cached.
		AuthToken authToken = cachedTokens.peek(type.toString());
		
		if(authToken != null) {
			headers.add(new BasicHeader("Authorization", RestUtils.buildBearerAuthorization(authToken.token())));
		}

		return headers;
	}
	
	private Boolean needAuthorization(EWCMethodEnum method) {
		return method.getNeedAuthorization();
	}

	@Override
	protected String getContext() {
		return context;
	}
	
	@Override
	public void checkCredential(RequestParameters params) throws RestException {
		appAuthentication(params);
	}
}
