/*
 * Wraps a caller's XML parameters in a Trading API request envelope, POSTs it to the configured
 * server with authentication headers, converts the XML reply to JSON and returns its
 * "<endpoint>Response" object. The public xmlRequest overloads delegate to _xmlRequest for
 * transport, then inspect the "Ack" field to turn application failures into a
 * MarketplaceException. Transport-level IOExceptions are rethrown unchecked, and tracing runs only
 * when the request enables it.
 */
package com.veldeza.marketplace.ebay.xml;

import com.google.common.base.Preconditions;
import com.veldeza.common.SrHttpError;
import com.veldeza.marketplace.MarketplaceException;
import com.veldeza.marketplace.MpUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EbayXmlRequestServiceImpl implements EbayXmlRequestService {
	private final static Logger logger = LoggerFactory.getLogger(EbayXmlRequestServiceImpl.class);

	/**
	 * Default timeouts in milliseconds, used only when the request supplies no override of its
	 * own.
	 */
	private final Integer connectionTimeout;

	private final Integer communicationTimeout;

	private EbayAPICredentials apiCredentials;

	public EbayXmlRequestServiceImpl(	final EbayAPICredentials apiCredentials,
										final Integer connectionTimeout,
										final Integer communicationTimeout) {
		Preconditions.checkNotNull(apiCredentials);
		Preconditions.checkNotNull(apiCredentials.getCredentialBundle());
		Preconditions.checkNotNull(connectionTimeout);
		Preconditions.checkNotNull(communicationTimeout);

		this.apiCredentials = apiCredentials;
		this.connectionTimeout = connectionTimeout;
		this.communicationTimeout = communicationTimeout;
	}

	@Override
	public String getApiVersion() {
		return apiCredentials.getApiVersion();
	}

	@Override
	public EbayXmlResponse xmlRequest(EbayXmlRequest ebayXmlRequest) throws MarketplaceException {
		// Defaults to raising an exception when the reply reports Ack "Failure".
		return xmlRequest(ebayXmlRequest, true);
	}

	@Override
	public EbayXmlResponse xmlRequest(final EbayXmlRequest ebayXmlRequest,
										final Boolean exceptionOnAppError) throws MarketplaceException {
		try {
			final EbayXmlResponse response = _xmlRequest(ebayXmlRequest);

			final JSONObject ret = response.getResponse();
			// With exceptionOnAppError false, a Failure reply is returned to the caller unchanged
			// for its own inspection.
			if (ret.getString("Ack").equals("Failure") && exceptionOnAppError) {
				String errorMsg = "";
				final JSONArray errors = MpUtils.getJSONArray(ret.get("Errors"));
				for (int j = 0; j < errors.length(); j++) {
					final JSONObject error = errors.getJSONObject(j);
					// Each error becomes "- code: short - long" followed by a blank line, e.g. "-
					// 123: Bad item - Item not found\n\n".
					errorMsg += "- " + error.get("ErrorCode").toString() + ": " + error.getString("ShortMessage") + " - "
							+ error.getString("LongMessage") + "\n\n";
				}

				if (response.getRequestTrace().isPresent()) {
					try {
						// The trace's referal is read as a file path, and its contents are
						// appended so the raw exchange appears in the exception text.
						final String content = Files.readString(Paths.get(response.getRequestTrace().get().getReferal()));
						errorMsg += "\n\n" + content;
					} catch (final IOException e) {
						// A failed read is only logged; the MarketplaceException below is still
						// thrown.
						logger.error("error reading temp file ebay", e);
					}
				}

				throw new MarketplaceException("MP_APP_ERROR", "xmlRequest",
						ebayXmlRequest.getEndpoint() + " error(s): " + errorMsg);
			}
			return response;
		} catch (final IOException ioe) {
			logger.error("error during {}", ebayXmlRequest.getEndpoint(), ioe);
			// Wrapping in RuntimeException keeps IOException out of the method signature, so
			// callers see only MarketplaceException as a checked failure.
			throw new RuntimeException("error during " + ebayXmlRequest.getEndpoint(), ioe);
		}
	}

	private EbayXmlResponse _xmlRequest(final EbayXmlRequest ebayXmlRequest) throws IOException, MarketplaceException {
		String endpoint = ebayXmlRequest.getEndpoint();

		String request = "";
		String eBayAuthToken = "";
		// The RequesterCredentials element is added only when the token is non-empty; otherwise
		// the request goes without it.
		if (apiCredentials.getCredentialBundle().credential.getToken().length() > 0)
			eBayAuthToken = "<RequesterCredentials><eBayAuthToken>" + apiCredentials.getCredentialBundle().credential.getToken() + "</eBayAuthToken></RequesterCredentials>";

		// For endpoint "GetItem" this produces <GetItemRequest ...>...</GetItemRequest>. The
		// params string is inserted verbatim, so it must already be well-formed, escaped XML.
		request += "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + "<" + endpoint + "Request xmlns=\"urn:ebay:apis:eBLBaseComponents\"> " + eBayAuthToken
				+ "<ErrorLanguage>en_US</ErrorLanguage>" + "<WarningLevel>High</WarningLevel>" + ebayXmlRequest.getParams() + "</"
				+ endpoint + "Request>";

		byte[] postData = request.getBytes(StandardCharsets.UTF_8);

		// Content-Length must be the UTF-8 byte count, not the character count, as these differ
		// for non-ASCII text.
		int postDataLength = postData.length;

		URL url = new URL(apiCredentials.getApiServer() + "/ws/api.dll");
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		conn.setConnectTimeout(ebayXmlRequest.getConnectionTimeout().orElse(connectionTimeout));
		conn.setReadTimeout(ebayXmlRequest.getCommunicationTimeout().orElse(communicationTimeout));

		conn.setRequestMethod("POST");

		conn.setRequestProperty("Accept", "text/xml; charset=utf-8");
		conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		conn.setRequestProperty("charset", "utf-8");
		conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
		conn.setRequestProperty("X-EBAY-API-SITEID", apiCredentials.getEbayCodes().getSiteId());
		conn.setRequestProperty("X-EBAY-API-COMPATIBILITY-LEVEL", apiCredentials.getApiVersion());
		conn.setRequestProperty("X-EBAY-API-APP-NAME", "Trading");

		conn.setRequestProperty("X-EBAY-API-CALL-NAME", endpoint);

		// setRequestProperty replaces any earlier value, so this app id, not "Trading", is the
		// APP-NAME header actually sent.
		conn.setRequestProperty("X-EBAY-API-APP-NAME", apiCredentials.getCredentialBundle().credential.getMarketplace_app_id());
		conn.setRequestProperty("X-EBAY-API-DEV-NAME", apiCredentials.getDeveloperId());
		conn.setRequestProperty("X-EBAY-API-CERT-NAME", apiCredentials.getCertificateId());

		// Headers are captured here, before the request is sent, for use in error reports and
		// traces.
		Map<String, List<String>> reqHeaderFields = conn.getRequestProperties();

		conn.setUseCaches(false);
		conn.setInstanceFollowRedirects(false);
		conn.setDoOutput(true);

		final DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
		wr.write(postData);

		/* Validar o erro */
		if (conn.getResponseCode() != 200) {
			// Any non-200 status becomes an MP_SYS_ERROR carrying the request body, headers and
			// error response text.
			SrHttpError srHttpError = new SrHttpError(conn, request, reqHeaderFields, MpUtils.getHttpResponseError(conn));
			throw new MarketplaceException("MP_SYS_ERROR", "rest", srHttpError.printAsHttpErrorMessage());
		}

		String sInput = MpUtils.getHttpResponseMessage(conn);
		logger.trace("xmlResponse: {}", sInput);

		// The JSON root is keyed by "<endpoint>Response"; getJSONObject throws a JSONException if
		// the reply has a different root element.
		final JSONObject ret = XML.toJSONObject(sInput).getJSONObject(endpoint + "Response");

		Optional<RequestTrace> requestTrace;

		// Tracing runs after a successful parse, so a failed HTTP call or parse produces no trace.
		if (ebayXmlRequest.isTraceRequestEnabled()) {
			requestTrace = new EbayRequestTracer().trace(conn, request, reqHeaderFields, ret);
		} else {
			requestTrace = Optional.empty();
		}

		return new EbayXmlResponse(ret, requestTrace);
	}
}
