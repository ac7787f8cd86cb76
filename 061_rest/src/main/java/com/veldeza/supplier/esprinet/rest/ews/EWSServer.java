/*
 * Adapts the supplier's REST API to the APIServer contract. Each public operation packs its
 * RequestParameters, plus an order payload or an id path parameter, into an EsprinetRestRequest
 * through buildRequest, then passes it to the inherited overload of the same name to run.
 * buildRequest builds new headers on every call. When the method's enum entry requires
 * authorization, header building first gets a bearer token from clientAuthentication, which reuses
 * a cached token or authenticates and caches the new one. Exceptions other than RestException are
 * wrapped in a RestException that carries the fixed context.
 */
package com.veldeza.supplier.esprinet.rest.ews;

import com.veldeza.common.rest.RestUtils;
import com.veldeza.common.rest.exceptions.RestException;
import com.veldeza.supplier.esprinet.rest.APIServer;
import com.veldeza.supplier.esprinet.rest.EsprinetRestRequest;
import com.veldeza.supplier.esprinet.rest.GetDeliveryNoteResponse;
import com.veldeza.supplier.esprinet.rest.GetFreightForwadersResponse;
import com.veldeza.supplier.esprinet.rest.GetOrderResponse;
import com.veldeza.supplier.esprinet.rest.RequestParameters;
import com.veldeza.supplier.esprinet.rest.SubmitOrderResponse;
import com.veldeza.supplier.zeliatech.enums.EWSMethodEnum;
import com.veldeza.supplier.zeliatech.enums.TokenTypeEnum;
import com.veldeza.supplier.zeliatech.rest.AuthToken;
import com.veldeza.supplier.zeliatech.rest.AuthenticationRequest;
import com.veldeza.supplier.zeliatech.rest.AuthenticationResponse;
import com.veldeza.supplier.zeliatech.rest.ZeliatechOrder;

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
	/**
	 * Default base URL, used by the no-argument constructor.
	 */
	private static final String wsUri = "https://ws.esprinet.com/b2b/api/v2.0";
	/**
	 * Sent as the application id in the authentication payload.
	 */
	private final String applicationName = "VeldeZa/1.0";
	/**
	 * Passed into every request and every wrapped RestException, and returned by getContext.
	 */
	private final String context = "Esprinet api";

    public EWSServer() {
		this(wsUri);
    }
    
    public EWSServer(String uri) {
		super(uri);
    }    

	@Override
	public void checkCredential(RequestParameters params) throws RestException {
		throw new UnsupportedOperationException("Unimplemented method 'checkCredential'");
	}

	@Override
	public SubmitOrderResponse submitOrder(RequestParameters params, ZeliatechOrder payload) throws RestException {
		try {
			// The order is sent as the request payload, with no path or query parameters.
			EsprinetRestRequest request = buildRequest(EWSMethodEnum.submitOrder, urlApiServer, params, null, null, payload);

			return submitOrder(request);
		}
		catch (RestException re) {
			throw re;
		}
		catch (Exception e) {
            throw new RestException(getMethodName(0), context, e.getLocalizedMessage(), e);
		}
	}

	@Override
	public GetOrderResponse getOrder(RequestParameters params) throws RestException {
		try {
			JSONObject pathParams = new JSONObject();
			// The sValue of params becomes the "id" path parameter, for example an order id in the
			// request path.
			pathParams.put("id", params.getsValue());

			EsprinetRestRequest request = buildRequest(EWSMethodEnum.getOrder, urlApiServer, params, pathParams, null, null);

			return getOrder(request);
		}
		catch (RestException re) {
			throw re;
		}
		catch (Exception e) {
            throw new RestException(getMethodName(0), context, e.getLocalizedMessage(), e);
		}
	}

	@Override
	public GetDeliveryNoteResponse getDeliveryNote(RequestParameters params) throws RestException {
		try {
			JSONObject pathParams = new JSONObject();
			// Same id path parameter as getOrder, here targeting the delivery-note method.
			pathParams.put("id", params.getsValue());

			EsprinetRestRequest request = buildRequest(EWSMethodEnum.getDeliveryNote, urlApiServer, params, pathParams, null, null);

			return getDeliveryNote(request);
		}
		catch (RestException re) {
			throw re;
		}
		catch (Exception e) {
            throw new RestException(getMethodName(0), context, e.getLocalizedMessage(), e);
		}
	}

	@Override
	public GetFreightForwadersResponse getFreightForwaders(RequestParameters params) throws RestException {
		try {
			// Only headers are set, since there are no path, query or payload values.
			EsprinetRestRequest request = buildRequest(EWSMethodEnum.getFreightForwaders, urlApiServer, params, null, null, null);

			return getFreightForwaders(request);
		}
		catch (RestException re) {
			throw re;
		}
		catch (Exception e) {
            throw new RestException(getMethodName(0), context, e.getLocalizedMessage(), e);
		}
	}	

	private AuthToken clientAuthentication(RequestParameters params) throws RestException {
		try {
			// The cache key never depends on params, so every call shares one dealer token until
			// that token expires, whatever credentials are passed.
			String tokenKey = TokenTypeEnum.dealer.toString();
			AuthToken authToken = cachedTokens.get(tokenKey);
			if (authToken != null) {
				return authToken;
			}

			AuthenticationRequest payload = new AuthenticationRequest();

			payload.setUserName(params.getCredentialApiUsername());
			payload.setPassword(params.getCredentialApiPassword());
			payload.setApplicationId(applicationName);

			EsprinetRestRequest request = buildRequest(EWSMethodEnum.authenticate, urlApiServer, params, null, null, payload);
			// The success consumer parses the body as AuthenticationResponse, which makes the cast
			// below hold.
			request.setSuccessConsumer(createSuccessConsumer(AuthenticationResponse.class));
			request.setThrottlingConsumer(throttlingConsumer);
			request.setResponseConsumer(responseConsumer);
			request.setErrorsConsumer(errorsConsumer);

			AuthenticationResponse res = (AuthenticationResponse)callService(request);

			authToken = new AuthToken(res.getAuthenticationToken(), res.getExpiresUtc());
			// The entry is stored with the token's own expiry, so the first call after expiry
			// authenticates again.
			cachedTokens.put(tokenKey, authToken, authToken.expires());

			return authToken;
		}
		catch (RestException re) {
			throw re;
		}
		catch (Exception e) {
            throw new RestException(getMethodName(0), context, e.getLocalizedMessage(), e);
		}
	}

    private EsprinetRestRequest buildRequest(EWSMethodEnum method, String host, RequestParameters params,
			JSONObject pathParams, Object queryParams, Object payload) throws Exception {
		EsprinetRestRequest request = new EsprinetRestRequest(context, getMethodName(1), method, host);

        List<Header> headers = buildRequestHeaders(method, params);
        request.setHeaders(headers);

		// A JSONObject is used as is; any other object is serialized with om.writeValueAsString
		// and then parsed into a JSONObject.
		if (queryParams != null) {
			if (queryParams instanceof JSONObject) {
				request.setQueryParams ( (JSONObject)queryParams);
			}
			else {
				request.setQueryParams(new JSONObject(om.writeValueAsString(queryParams)));
			}
		}
		// A null payload or pathParams leaves the request field unset rather than setting it to
		// null.
		if (payload != null) {
			request.setPayload(payload);
		}
		if (pathParams != null) {
			request.setPathParams(pathParams);
		}

		return request;
    }    

	private List<Header> buildRequestHeaders(EWSMethodEnum method, RequestParameters params) {
		List<Header> headers = new ArrayList<Header>();

		// Each request gets a new transaction id: a random UUID with its dashes removed, 32 hex
		// characters.
		headers.add(new BasicHeader("X-ConsumerTransactionId", UUID.randomUUID().toString().replace("-", "")));
		headers.add(new BasicHeader("Accept", "application/json"));
		headers.add(new BasicHeader("Content-Type", "application/json"));

		//Authorization
		if (params != null && needAuthorization(method)) {
			AuthToken res = clientAuthentication(params);
			// The cached or newly fetched token is formatted as a bearer value by RestUtils.
			headers.add(new BasicHeader("Authorization", RestUtils.buildBearerAuthorization(res.token())));
		}

		return headers;
	}

	/**
	 * Whether a call needs a token is decided only by the flag on its enum entry.
	 */
	private Boolean needAuthorization(EWSMethodEnum method) {
		return method.getNeedAuthorization();
	}

	@Override
    protected String getContext() {
        return this.context;
    }    
}
