/*
 * Implements the same APIServer operations against a REST service with a single default base URI.
 * Authentication is one step: clientAuthentication sends username, password and application name,
 * then caches the returned token under the dealer key of cachedTokens. That token is reused for as
 * long as the cache holds it. buildRequestHeaders calls clientAuthentication only when parameters
 * are present and the method needs authorization, and it adds the bearer header directly from the
 * returned token. Credential checking is not supported.
 */
package com.veldeza.supplier.zeliatech.rest.ews;

import com.veldeza.common.rest.RestUtils;
import com.veldeza.common.rest.exceptions.RestException;
import com.veldeza.supplier.zeliatech.enums.EWSMethodEnum;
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

public class EWSServer extends APIServer {

	private static final Logger logger = LoggerFactory.getLogger(EWSServer.class);
	private static final String wsVersion = "2.0";

	private static final String wsUri = "https://ws.esprinet.com/b2b/api/v" + wsVersion;

	private final String applicationName = "VeldeZa/1.0";
	private final String context = "Zeliatech api";

	public EWSServer() {
		// The default constructor delegates to the URI constructor with the fixed service URI.
		this(wsUri);
	}

	public EWSServer(String uri) {
		super(uri);
	}

	@Override
	public SubmitOrderResponse submitOrder(RequestParameters params, ZeliatechOrder payload) throws RestException {
		try {
			// The order goes out as the request body, and the inherited submitOrder(request) sends
			// it and parses the response.
			ZeliatechRestRequest request = buildRequest(EWSMethodEnum.submitOrder, urlApiServer, params, null, null, payload);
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
			// The "id" path parameter comes from the sValue of the parameters; getDeliveryNote
			// fills its path the same way.
			pathParams.put("id", params.getsValue());

			ZeliatechRestRequest request = buildRequest(EWSMethodEnum.getOrder, urlApiServer, params, pathParams, null, null);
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

			ZeliatechRestRequest request = buildRequest(EWSMethodEnum.getDeliveryNote, urlApiServer, params, pathParams, null, null);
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
			// No path, query or body is set; only the headers, and possibly a token, depend on the
			// parameters.
			ZeliatechRestRequest request = buildRequest(EWSMethodEnum.getFreightForwaders, urlApiServer, params, null, null, null);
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

	private AuthToken clientAuthentication(RequestParameters params) throws RestException {
		try {
			String tokenKey = TokenTypeEnum.dealer.toString();
			// The token is cached under the dealer key and returned without an expiry check
			// whenever the cache still holds it.
			AuthToken authToken = cachedTokens.get(tokenKey);

			if(authToken != null) {
				return authToken;
			}
			
			AuthenticationRequest payload = new AuthenticationRequest();
			// The login payload combines the API username and password from the parameters with
			// the fixed application name as application id.
			payload.setUserName(params.getCredentialApiUsername());
			payload.setPassword(params.getCredentialApiPassword());
			payload.setApplicationId(applicationName);
			
			// The authenticate request builds its own headers too, so it carries an Authorization
			// header only if the enum marks authenticate as needing one.
			ZeliatechRestRequest request = buildRequest(EWSMethodEnum.authenticate, urlApiServer, params, null, null, payload);
			request.setSuccessConsumer(createSuccessConsumer(AuthenticationResponse.class));
			request.setThrottlingConsumer(throttlingConsumer);
			request.setResponseConsumer(responseConsumer);
			request.setErrorsConsumer(errorsConsumer);
			
			AuthenticationResponse res = (AuthenticationResponse) callService(request);
			
			authToken = new AuthToken(res.getAuthenticationToken(), res.getExpiresUtc());
			// The token's own expiry is passed as the cache lifetime, so a later call
			// re-authenticates once the entry is gone.
			cachedTokens.put(tokenKey, authToken, authToken.expires());

			return authToken;
		} catch (RestException re) {
			throw re;
		} catch (Exception e) {
			throw new RestException(getMethodName(0), context, e.getLocalizedMessage(), e);
		}
	}
	
	private ZeliatechRestRequest buildRequest(EWSMethodEnum method, String host, RequestParameters params, JSONObject pathParams, Object queryParams, Object payload) throws Exception {
		ZeliatechRestRequest request = new ZeliatechRestRequest(context, getMethodName(1), method, host);

		List<Header> headers = buildRequestHeaders(method, params);
		request.setHeaders(headers);
		
		if(queryParams != null) {
			// Query parameters given as a JSONObject are used directly; other objects are
			// serialized by the object mapper and parsed into one.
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

	private List<Header> buildRequestHeaders(EWSMethodEnum method, RequestParameters params) {
		List<Header> headers = new ArrayList<Header>();
		// Each request gets a new 32-character transaction id made from a random UUID with its
		// hyphens stripped.
		headers.add(new BasicHeader("X-ConsumerTransactionId", UUID.randomUUID().toString().replace("-", "")));
		headers.add(new BasicHeader("Accept", "application/json"));
		headers.add(new BasicHeader("Content-Type", "application/json"));
		
		// Null parameters skip authentication entirely, so the request goes out with no
		// Authorization header even if the method needs one.
		if(params != null && needAuthorization(method)) {
			AuthToken res = clientAuthentication(params);

			headers.add(new BasicHeader("Authorization", RestUtils.buildBearerAuthorization(res.token())));
		}

		return headers;
	}
	
	private Boolean needAuthorization(EWSMethodEnum method) {
		return method.getNeedAuthorization();
	}

	@Override
	protected String getContext() {
		return context;
	}

	@Override
	public void checkCredential(RequestParameters params) throws RestException {
		// Any call fails with UnsupportedOperationException, which is unchecked and so is not
		// wrapped in a RestException.
		throw new UnsupportedOperationException("Unimplemented method 'checkCredential'");
	}


}
