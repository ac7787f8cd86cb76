/*
 * Wraps a remote JSON REST API whose base URL is fixed in the constructor, turning each public
 * call into one or more HTTP exchanges through the inherited callService. Every call except
 * clientAuthentication starts from buildRequest, which adds bearer-token headers and the three
 * shared consumer fields: one classifies status codes, one picks a retry delay, and one formats
 * error bodies. Each caller then adds path parameters (usually company_id, plus a document or
 * client id), query parameters, an optional payload, and a success consumer that maps the body
 * with the inherited om mapper, whose custom serializers and deserializers are registered in the
 * constructor. The list methods loop over pages until they pass the last page the server reports.
 * Failures other than RestException are wrapped in a RestException that carries the method name.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.common.base.Strings;
import com.google.common.io.CharStreams;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.SrHttpError;
import com.veldeza.common.rest.RestProvider;
import com.veldeza.common.rest.RestRequest;
import com.veldeza.common.rest.RestUtils;
import com.veldeza.common.rest.exceptions.RestException;
import com.veldeza.common.rest.exceptions.ThrottlingException;
import com.veldeza.fic.api.enums.FicApiMethodEnum;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Holds no per-call state: the three consumer lambdas are created once per instance and shared by
 * every request built through buildRequest, so changing one changes the behaviour of every
 * endpoint that does not replace it.
 */
public class APIServer extends RestProvider {
	/**
	 * Tag passed to every RestRequest and ThrottlingException and prefixed to the Retry-After log
	 * message, so all traffic from this class is labelled the same way.
	 */
	private final String context = "FIC";

	private static final Logger logger = LoggerFactory.getLogger(APIServer.class);

	/**
	 * Default status classifier: returns true only for 200, and a method that needs other accepted
	 * codes installs its own consumer in its place. A 403 that carries a non-blank Retry-After
	 * header raises a ThrottlingException with the delay in milliseconds. A 403 without that
	 * header falls out of the switch and, like every other status, returns false.
	 */
	private RestRequest.ResponseConsumer responseConsumer = (HttpUriRequest request, HttpResponse response) -> {
		try {
			switch (response.getStatusLine().getStatusCode()) {
			case HttpStatus.SC_OK: {
				return true;
			}
			case HttpStatus.SC_FORBIDDEN: {
				Header header = response.getFirstHeader("Retry-After");
				if (header != null && StringUtils.isNotBlank(header.getValue())) {
					// Retry-After is read as whole seconds and scaled to milliseconds, so "30"
					// gives 30000; a non-numeric value makes Long.valueOf throw
					// NumberFormatException, and the catch below rethrows it wrapped in a
					// RuntimeException.
					long waitingTime = Long.valueOf(header.getValue()) * 1000;
					throw new ThrottlingException(context, request.getURI().getPath(), waitingTime);
				}
			}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return false;
	};
	/**
	 * Delay supplier for throttled responses: starts from a default of 20 * 1000 = 20000 ms and
	 * replaces it with the Retry-After seconds times 1000 when the header is present and
	 * non-blank, so "5" gives 5000. It always returns a value: a header that fails to parse is
	 * logged and the 20000 default is kept.
	 */
	private RestRequest.ThrottlingConsumer throttlingConsumer = (HttpUriRequest request, HttpResponse response) -> {
		long waitingTime = 20 * 1000;
		try {
			Header header = response.getFirstHeader("Retry-After");
			if (header != null && StringUtils.isNotBlank(header.getValue())) {
				waitingTime = Long.valueOf(header.getValue()) * 1000;
			}
		} catch (Exception ex) {
			// The format call yields "FIC - Error reading Retry-After value"; the exception is
			// passed to the logger as the second argument, so its stack trace is logged as well.
			logger.error("%s - Error reading Retry-After value".formatted(context), ex);
		}
		return waitingTime;
	};

	/**
	 * Turns an error body into newline-joined lines and handles two shapes. In the first, "error"
	 * is an object holding code, message and an optional validation_result. In the second, "error"
	 * is a string paired with a top-level error_description. Any exception, such as a body that is
	 * not JSON or has no "error" key, adds the line "Error formatting response: <body>" after any
	 * lines already collected. If "error" is neither an object nor a string, the result is the
	 * empty string.
	 */
	private SrHttpError.FormatErrorsCustom<String> formatErrorsCustom = (String body) -> {
		List<String> res = new ArrayList<>();
		try {
			JSONObject json = new JSONObject(body);
			Object error = json.get("error");
			if (error instanceof JSONObject) {
				String message = "";
				String value = CommonUtils.getStringIfSet((JSONObject) error, "code");
				if (StringUtils.isNotBlank(value)) {
					// The code prefix is only kept if message is blank, because the next branch
					// assigns rather than appends: {"code":"E1","message":"Bad"} yields "Bad", and
					// {"code":"E1"} yields "[E1] ". The line is added even when both are blank,
					// giving an empty first line.
					message += "[%s] ".formatted(value);
				}
				value = CommonUtils.getStringIfSet((JSONObject) error, "message");
				if (StringUtils.isNotBlank(value)) {
					message = value;
				}
				res.add(message);
				// Reads the same "error" object again through the JSON root; validation_result is
				// optional and is skipped when absent.
				JSONObject validation = CommonUtils.getObjIfSet(json.getJSONObject("error"), "validation_result");
				if (validation != null) {
					Iterator<String> keys = validation.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						if (validation.get(key) instanceof JSONObject) {
							res.add(validation.getString(key));
						} else if (validation.get(key) instanceof JSONArray) {
							// Each array-valued field becomes one line of the form key, " - ",
							// then every element followed by a comma, so {"vat":["a","b"]} yields
							// "vat - a,b,". An empty array yields "vat - ".
							message = key + " - ";
							JSONArray arr = validation.getJSONArray(key);
							for (int i = 0; i < arr.length(); i++) {
								message += arr.getString(i);
								message += ",";
							}
							res.add(message);
						}
					}
				}
			} else if (error instanceof String) {
				// Produces "[code] description" from the string form, for example
				// {"error":"invalid_grant","error_description":"expired"} gives "[invalid_grant]
				// expired".
				res.add("[%s] %s".formatted(error, CommonUtils.getStringIfSet(json, "error_description")));
			}

		} catch (Exception ex) {
			res.add("Error formatting response: %s".formatted(body));
		}
		return String.join("\n", res);
	};

	/**
	 * The base URL handed to the superclass is the host every endpoint path is resolved against,
	 * including the authorization URL built locally. The module registered here makes om use the
	 * custom (de)serializers for the listed request and response types. Every readValue and
	 * writeValueAsString in this class goes through that mapper, so these mappings must stay
	 * registered for those types to round-trip as the server expects.
	 */
	public APIServer() {
		super("https://api-v2.fattureincloud.it");

		SimpleModule simpleModule = new SimpleModule();
		simpleModule.addDeserializer(VerifyDocumentResponse.class, new VerifyDocumentResponseDeserializer());
		simpleModule.addDeserializer(SendEInvoiceResponse.class, new SendEInvoiceResponseDeserializer());
		simpleModule.addDeserializer(EInvoiceRejectionResponse.class, new EInvoiceRejectionResponseDeserializer());
		simpleModule.addSerializer(SendEInvoiceRequest.class, new SendEInvoiceRequestSerializer());
		simpleModule.addSerializer(SendEMailRequest.class, new SendEMailRequestSerializer());
		om.registerModule(simpleModule);

	}

	/**
	 * Produces the same three headers for every method: a JSON content type, a JSON accept, and a
	 * bearer Authorization built from the caller's access token. A null RequestParameters fails
	 * here with a NullPointerException, which the calling method wraps in a RestException.
	 */
	private List<Header> buildRequestHeaders(FicApiMethodEnum method, RequestParameters params) {
		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader(HttpHeaders.CONTENT_TYPE, "application/json"));
		headers.add(new BasicHeader(HttpHeaders.AUTHORIZATION, RestUtils.buildBearerAuthorization(params.getAccessToken())));
		headers.add(new BasicHeader(HttpHeaders.ACCEPT, "application/json"));
		return headers;
	}

	/**
	 * Common starting point for every authenticated call. It takes the HTTP verb and endpoint
	 * template from the enum constant, uses name as the request label, and attaches the bearer
	 * headers and the three shared consumers. Callers must still set a success consumer and the
	 * path parameters the endpoint needs, and they may override the response consumer afterwards.
	 */
	private RestRequest buildRequest(FicApiMethodEnum method, String name, RequestParameters params) throws Exception {
		RestRequest request = new RestRequest(context, name, method.getHttpMethod(), method.getEndPoint(), null);
		List<Header> headers = buildRequestHeaders(method, params);
		request.setHeaders(headers);
		request.setThrottlingConsumer(throttlingConsumer);
		request.setResponseConsumer(responseConsumer);
		request.setFormatErrorsCustom(formatErrorsCustom);
		return request;
	}

	/**
	 * Builds the browser authorization URL locally, with no HTTP call. The request object is
	 * serialized with om, each top-level JSON key becomes a query parameter whose value is the
	 * toString of the JSON value, so a nested object becomes JSON text, and the path is "/" plus
	 * the authorize endpoint. Any failure, including a malformed base URL, is rethrown as a
	 * RestException labelled buildAuthorizationEndpoint.
	 */
	public String buildAuthorizationEndpoint(AuthorizationRequest params) throws RestException {
		try {
			JSONObject jsonParams = new JSONObject(om.writeValueAsString(params));
			URIBuilder uriBuilder = new URIBuilder(urlApiServer).setPath("/" + FicApiMethodEnum.authorize.getEndPoint());
			jsonParams.keySet().forEach(key -> uriBuilder.addParameter(key, jsonParams.get(key).toString()));
			return uriBuilder.build().toString();
		} catch (Exception e) {
			throw new RestException("buildAuthorizationEndpoint", "APIServer - FIC", e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Exchanges credentials for an access token. It does not use buildRequest because no bearer
	 * token exists yet, so it sends only the JSON content-type and accept headers. The shared
	 * throttling, response and error-format consumers are not attached, so this call gets none of
	 * the 403 Retry-After handling or error-body formatting above.
	 */
	public AccessTokenResponse clientAuthentication(AccessTokenRequest params) throws RestException {
		RestRequest.SuccessConsumer<AccessTokenResponse> successConsumer = response -> {
			// Reads the whole body into a String before mapping; an IOException is rethrown
			// unchecked, and if it leaves callService unwrapped, the generic catch below turns it
			// into a RestException.
			try (InputStream is = response.getEntity().getContent()) {
				String resultAsString = CharStreams.toString(new InputStreamReader(is));
				return om.readValue(resultAsString, AccessTokenResponse.class);
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
		};
		try {
			RestRequest request = new RestRequest(context, "clientAuthentication", FicApiMethodEnum.token.getHttpMethod(), FicApiMethodEnum.token.getEndPoint(), null);
			request.setSuccessConsumer(successConsumer);
			request.setPayload(params);
			List<Header> headers = new ArrayList<Header>();
			headers.add(new BasicHeader(HttpHeaders.CONTENT_TYPE, "application/json"));
			headers.add(new BasicHeader(HttpHeaders.ACCEPT, "application/json"));
			request.setHeaders(headers);
			return (AccessTokenResponse) callService(request);
		} catch (RestException re) {
			throw re;
		} catch (Exception e) {
			throw new RestException("clientAuthentication", "APIServer - FIC", e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Sends the payload for the create_doc endpoint scoped to params.getCompanyId() and maps the
	 * reply into a CreateDocumentResponse; only company_id is filled in as a path parameter.
	 */
	public CreateDocumentResponse createDocument(RequestParameters params, CreateDocumentRequest payload) throws RestException {
		RestRequest.SuccessConsumer<CreateDocumentResponse> successConsumer = response -> {
			try (InputStream is = response.getEntity().getContent()) {
				String resultAsString = CharStreams.toString(new InputStreamReader(is));
				return om.readValue(resultAsString, CreateDocumentResponse.class);
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
		};
		try {
			RestRequest request = buildRequest(FicApiMethodEnum.create_doc, "createDocument", params);
			request.setSuccessConsumer(successConsumer);
			request.setPayload(payload);
			JSONObject pathParams = new JSONObject();
			pathParams.put("company_id", params.getCompanyId());
			request.setPathParams(pathParams);
			return (CreateDocumentResponse) callService(request);
		} catch (RestException re) {
			throw re;
		} catch (Exception e) {
			throw new RestException("createDocument", "APIServer - FIC", e.getLocalizedMessage(), e);
		}
	}
	/**
	 * Same flow and response type as createDocument, but against modify_doc, with the target
	 * document_id taken from params.getsValue().
	 */
	public CreateDocumentResponse modifyDocument(RequestParameters params, CreateDocumentRequest payload) throws RestException {
		RestRequest.SuccessConsumer<CreateDocumentResponse> successConsumer = response -> {
			try (InputStream is = response.getEntity().getContent()) {
				String resultAsString = CharStreams.toString(new InputStreamReader(is));
				return om.readValue(resultAsString, CreateDocumentResponse.class);
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
		};
		try {
			RestRequest request = buildRequest(FicApiMethodEnum.modify_doc, "modifyDocument", params);
			request.setSuccessConsumer(successConsumer);
			request.setPayload(payload);
			JSONObject pathParams = new JSONObject();
			pathParams.put("company_id", params.getCompanyId());
			pathParams.put("document_id", params.getsValue());
			request.setPathParams(pathParams);
			return (CreateDocumentResponse) callService(request);
		} catch (RestException re) {
			throw re;
		} catch (Exception e) {
			throw new RestException("modifyDocument", "APIServer - FIC", e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Fetches the company list for the token's user; company_id is still supplied as a path
	 * parameter, so the endpoint template may reference it.
	 */
	public UserCompaniesResponse getCompanies(RequestParameters params) throws RestException {
		RestRequest.SuccessConsumer<UserCompaniesResponse> successConsumer = response -> {
			try (InputStream is = response.getEntity().getContent()) {
				String resultAsString = CharStreams.toString(new InputStreamReader(is));
				return om.readValue(resultAsString, UserCompaniesResponse.class);
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
		};
		try {
			RestRequest request = buildRequest(FicApiMethodEnum.companies, "getCompanies", params);
			request.setSuccessConsumer(successConsumer);
			JSONObject pathParams = new JSONObject();
			pathParams.put("company_id", params.getCompanyId());
			request.setPathParams(pathParams);
			return (UserCompaniesResponse) callService(request);
		} catch (RestException re) {
			throw re;
		} catch (Exception e) {
			throw new RestException("getCompanies", "APIServer - FIC", e.getLocalizedMessage(), e);
		}
	}
	/**
	 * Requests payment accounts with fieldset=detailed for the company given by
	 * params.getCompanyId().
	 */
	public PaymentAccountsResponse getPaymentAccounts(RequestParameters params) throws RestException {
		RestRequest.SuccessConsumer<PaymentAccountsResponse> successConsumer = response -> {
			try (InputStream is = response.getEntity().getContent()) {
				String resultAsString = CharStreams.toString(new InputStreamReader(is));
				return om.readValue(resultAsString, PaymentAccountsResponse.class);
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
		};
		try {
			RestRequest request = buildRequest(FicApiMethodEnum.payment_accounts, "getPaymentAccounts", params);
			request.setSuccessConsumer(successConsumer);
			JSONObject queryParams = new JSONObject();
			queryParams.put("fieldset", "detailed");
			request.setQueryParams(queryParams);
			JSONObject pathParams = new JSONObject();
			pathParams.put("company_id", params.getCompanyId());
			request.setPathParams(pathParams);
			return (PaymentAccountsResponse) callService(request);
		} catch (RestException re) {
			throw re;
		} catch (Exception e) {
			throw new RestException("getPaymentAccounts", "APIServer - FIC", e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Here params.getsValue() is sent as the "type" query parameter, not as a path id, to select
	 * which document type's info is returned.
	 */
	public DocumentsInfoResponse getDocumentInfo(RequestParameters params) throws RestException {
		RestRequest.SuccessConsumer<DocumentsInfoResponse> successConsumer = response -> {
			try (InputStream is = response.getEntity().getContent()) {
				String resultAsString = CharStreams.toString(new InputStreamReader(is));
				return om.readValue(resultAsString, DocumentsInfoResponse.class);
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
		};

		try {
			RestRequest request = buildRequest(FicApiMethodEnum.document_info, "getDocumentInfo", params);
			request.setSuccessConsumer(successConsumer);
			JSONObject queryParams = new JSONObject();
			queryParams.put("type", params.getsValue());
			request.setQueryParams(queryParams);
			JSONObject pathParams = new JSONObject();
			pathParams.put("company_id", params.getCompanyId());
			request.setPathParams(pathParams);
			return (DocumentsInfoResponse) callService(request);
		} catch (RestException re) {
			throw re;
		} catch (Exception e) {
			throw new RestException("getDocumentInfo", "APIServer - FIC", e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Lists VAT types for the company with fieldset=detailed; the whole list comes from a single
	 * call with no paging.
	 */
	public VatTypesResponse getVatTypes(RequestParameters params) throws RestException {
		RestRequest.SuccessConsumer<VatTypesResponse> successConsumer = response -> {
			try (InputStream is = response.getEntity().getContent()) {
				String resultAsString = CharStreams.toString(new InputStreamReader(is));
				return om.readValue(resultAsString, VatTypesResponse.class);
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
		};

		try {
			RestRequest request = buildRequest(FicApiMethodEnum.vat_types, "getVatTypes", params);
			request.setSuccessConsumer(successConsumer);
			JSONObject queryParams = new JSONObject();
			queryParams.put("fieldset", "detailed");
			request.setQueryParams(queryParams);
			JSONObject pathParams = new JSONObject();
			pathParams.put("company_id", params.getCompanyId());
			request.setPathParams(pathParams);
			return (VatTypesResponse) callService(request);
		} catch (RestException re) {
			throw re;
		} catch (Exception e) {
			throw new RestException("getVatTypes", "APIServer - FIC", e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Validates one document, identified by company_id and by params.getsValue() as document_id.
	 * Its reply is mapped by the custom VerifyDocumentResponseDeserializer registered in the
	 * constructor, which also handles the 422 body.
	 */
	public VerifyDocumentResponse verifyDocument(RequestParameters params) throws RestException {
		RestRequest.SuccessConsumer<VerifyDocumentResponse> successConsumer = response -> {
			try (InputStream is = response.getEntity().getContent()) {
				String resultAsString = CharStreams.toString(new InputStreamReader(is));
				return om.readValue(resultAsString, VerifyDocumentResponse.class);
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
		};

		// both 200 and 422 carry a verification result to parse
		RestRequest.ResponseConsumer responseConsumer = (HttpUriRequest request, HttpResponse response) -> {
			return Arrays.asList(200, 422).contains(response.getStatusLine().getStatusCode());
		};

		try {
			RestRequest request = buildRequest(FicApiMethodEnum.verify_document, "verifyDocument", params);
			request.setSuccessConsumer(successConsumer);
			request.setResponseConsumer(responseConsumer);
			JSONObject pathParams = new JSONObject();
			pathParams.put("company_id", params.getCompanyId());
			pathParams.put("document_id", params.getsValue());
			request.setPathParams(pathParams);
			return (VerifyDocumentResponse) callService(request);
		} catch (RestException re) {
			throw re;
		} catch (Exception e) {
			throw new RestException("verifyDocument", "APIServer - FIC", e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Creates a VAT type and treats an existing one (409) as success. The success consumer
	 * captures the payload so that it can answer a conflict without reading the body.
	 */
	public CreateVatResponse createVatType(RequestParameters params, CreateVatRequest payload) throws RestException {
		RestRequest.SuccessConsumer<CreateVatResponse> successConsumer = response -> {

			int statusCode = response.getStatusLine().getStatusCode();

			// conflict: the VAT type is already there, echo back the requested data
			if (statusCode == 409) {

				// For a 409 the response is assembled from the caller's own request data, so the
				// returned data carries no server-assigned fields. For example, an id is present
				// only if the payload already had one.
				CreateVatResponse res = new CreateVatResponse();
				res.setData(payload.getData());
				return res;

			}

			try (InputStream is = response.getEntity().getContent()) {
				String resultAsString = CharStreams.toString(new InputStreamReader(is));
				return om.readValue(resultAsString, CreateVatResponse.class);
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}

		};

		// Accepts exactly 200 and 409 for this call; any other status, including 201, is not
		// treated as accepted by this classifier.
		RestRequest.ResponseConsumer responseConsumer = (HttpUriRequest request, HttpResponse response) -> Arrays.asList(200, 409).contains(response.getStatusLine().getStatusCode());

		try {
			RestRequest request = buildRequest(FicApiMethodEnum.create_vat, "createVatType", params);
			request.setSuccessConsumer(successConsumer);
			request.setResponseConsumer(responseConsumer);
			request.setPayload(payload);
			JSONObject pathParams = new JSONObject();
			pathParams.put("company_id", params.getCompanyId());
			request.setPathParams(pathParams);
			return (CreateVatResponse) callService(request);
		} catch (RestException re) {
			throw re;
		} catch (Exception e) {
			throw new RestException("createVatType", "APIServer - FIC", e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Submits an electronic invoice for params.getsValue() as document_id. Both the payload and
	 * the reply go through the custom SendEInvoiceRequestSerializer and
	 * SendEInvoiceResponseDeserializer registered in the constructor.
	 */
	public SendEInvoiceResponse sendEInvoice(RequestParameters params, SendEInvoiceRequest payload) throws RestException {
		RestRequest.SuccessConsumer<SendEInvoiceResponse> successConsumer = response -> {
			try (InputStream is = response.getEntity().getContent()) {
				String resultAsString = CharStreams.toString(new InputStreamReader(is));
				return om.readValue(resultAsString, SendEInvoiceResponse.class);
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
		};

		try {
			RestRequest request = buildRequest(FicApiMethodEnum.send_einvoice, "sendEInvoice", params);
			request.setSuccessConsumer(successConsumer);
			request.setPayload(payload);
			JSONObject pathParams = new JSONObject();
			pathParams.put("company_id", params.getCompanyId());
			pathParams.put("document_id", params.getsValue());
			request.setPathParams(pathParams);
			return (SendEInvoiceResponse) callService(request);
		} catch (RestException re) {
			throw re;
		} catch (Exception e) {
			throw new RestException("sendEInvoice", "APIServer - FIC", e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Fetches why an electronic invoice was rejected, for the document id in params.getsValue();
	 * the reply uses the custom EInvoiceRejectionResponseDeserializer.
	 */
	public EInvoiceRejectionResponse getEInvoiceRejectionReason(RequestParameters params) throws RestException {
		RestRequest.SuccessConsumer<EInvoiceRejectionResponse> successConsumer = response -> {
			try (InputStream is = response.getEntity().getContent()) {
				String resultAsString = CharStreams.toString(new InputStreamReader(is));
				return om.readValue(resultAsString, EInvoiceRejectionResponse.class);
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
		};

		try {
			RestRequest request = buildRequest(FicApiMethodEnum.einvoice_rejection_reason, "getEInvoiceRejectionReason", params);
			request.setSuccessConsumer(successConsumer);
			JSONObject pathParams = new JSONObject();
			pathParams.put("company_id", params.getCompanyId());
			pathParams.put("document_id", params.getsValue());
			request.setPathParams(pathParams);
			return (EInvoiceRejectionResponse) callService(request);
		} catch (RestException re) {
			throw re;
		} catch (Exception e) {
			throw new RestException("getEInvoiceRejectionReason", "APIServer - FIC", e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Sends the document by e-mail. The success consumer never reads the body and always yields
	 * TRUE, so an accepted response returns TRUE and problems surface as exceptions rather than as
	 * FALSE.
	 */
	public Boolean sendEmail(RequestParameters params, SendEMailRequest payload) throws RestException {
		try {
			RestRequest.SuccessConsumer<Boolean> successConsumer = response -> {
				return Boolean.TRUE;
			};
			RestRequest request = buildRequest(FicApiMethodEnum.send_email, "sendEmail", params);
			request.setSuccessConsumer(successConsumer);
			request.setPayload(payload);
			JSONObject pathParams = new JSONObject();
			pathParams.put("company_id", params.getCompanyId());
			pathParams.put("document_id", params.getsValue());
			request.setPathParams(pathParams);
			return (Boolean) callService(request);
		} catch (RestException re) {
			throw re;
		} catch (Exception e) {
			throw new RestException("sendEmail", "APIServer - FIC", e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Creates a client under params.getCompanyId() from the given payload and maps the reply into
	 * a CreateClientResponse.
	 */
	public CreateClientResponse createClient(RequestParameters params, CreateClientRequest payload) throws RestException {
		RestRequest.SuccessConsumer<CreateClientResponse> successConsumer = response -> {
			try (InputStream is = response.getEntity().getContent()) {
				String resultAsString = CharStreams.toString(new InputStreamReader(is));
				return om.readValue(resultAsString, CreateClientResponse.class);
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
		};
		try {
			RestRequest request = buildRequest(FicApiMethodEnum.create_client, "createClient", params);
			request.setSuccessConsumer(successConsumer);
			request.setPayload(payload);
			JSONObject pathParams = new JSONObject();
			pathParams.put("company_id", params.getCompanyId());
			request.setPathParams(pathParams);
			return (CreateClientResponse) callService(request);
		} catch (RestException re) {
			throw re;
		} catch (Exception e) {
			throw new RestException("createClient", "APIServer - FIC", e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Reads one client in detailed form; the client id comes from params.getsValue() and is reused
	 * as the client_id path parameter, and the reply shares CreateClientResponse with
	 * createClient.
	 */
	public CreateClientResponse getClient(RequestParameters params) throws RestException {
		RestRequest.SuccessConsumer<CreateClientResponse> successConsumer = response -> {
			try (InputStream is = response.getEntity().getContent()) {
				String resultAsString = CharStreams.toString(new InputStreamReader(is));
				return om.readValue(resultAsString, CreateClientResponse.class);
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
		};
		try {
			RestRequest request = buildRequest(FicApiMethodEnum.get_client, "getClient", params);
			request.setSuccessConsumer(successConsumer);
			JSONObject pathParams = new JSONObject();
			pathParams.put("company_id", params.getCompanyId());
			pathParams.put("client_id", params.getsValue());
			request.setPathParams(pathParams);
			JSONObject queryParams = new JSONObject();
			queryParams.put("fieldset", "detailed");
			request.setQueryParams(queryParams);
			return (CreateClientResponse) callService(request);
		} catch (RestException re) {
			throw re;
		} catch (Exception e) {
			throw new RestException("getClient", "APIServer - FIC", e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Collects every client across all pages into one list, 100 per page. The same request object
	 * and query object are reused on each round, and only "page" changes. When both getQuery() and
	 * getQ() are non-blank, getQ() wins because it is written to "q" second.
	 */
	public List<FicDocumentEntity> getClientsList(RequestParameters params) throws RestException {
		RestRequest.SuccessConsumer<ClientsListResponse> successConsumer = response -> {
			try (InputStream is = response.getEntity().getContent()) {
				String resultAsString = CharStreams.toString(new InputStreamReader(is));
				return om.readValue(resultAsString, ClientsListResponse.class);
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
		};
		try {
			RestRequest request = buildRequest(FicApiMethodEnum.list_clients, "getClientsList", params);
			request.setSuccessConsumer(successConsumer);
			JSONObject queryParams = new JSONObject();
			queryParams.put("fieldset", "detailed");
			queryParams.put("per_page", 100);
			if (StringUtils.isNotBlank(params.getQuery())) {
				queryParams.put("q", params.getQuery());
			}
			if (StringUtils.isNotBlank(params.getQ())) {
				queryParams.put("q", params.getQ());
			}
			request.setQueryParams(queryParams);
			JSONObject pathParams = new JSONObject();
			pathParams.put("company_id", params.getCompanyId());
			request.setPathParams(pathParams);

			// Paging starts at 1, and total_page is replaced by the server's lastPage after each
			// call. With lastPage = 3, pages 1, 2 and 3 are fetched and the loop ends when page
			// becomes 4. A lastPage of 0 or 1 stops after the first call.
			Integer page = 1;
			Integer total_page = 1;
			List<FicDocumentEntity> clients = new ArrayList<FicDocumentEntity>();

			do {
				queryParams.put("page", page);
				ClientsListResponse res = (ClientsListResponse) callService(request);
				// A page with null or empty data is skipped, but the loop still continues up to
				// lastPage.
				if (!CollectionUtils.isEmpty(res.getData())) {
					clients.addAll(res.getData());
				}
				total_page = res.getLastPage();
				page++;
			} while (page.compareTo(total_page) <= 0);

			return clients;
		} catch (RestException re) {
			throw re;
		} catch (Exception e) {
			throw new RestException("getClientsList", "APIServer - FIC", e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Collects every product across pages, 100 per page, asking only for id, name, code and
	 * category. Unlike most methods, it maps straight from the stream without first buffering the
	 * body into a String. The "q" precedence and the page loop follow the same rules as
	 * getClientsList.
	 */
	public List<FicProductEntity> getProducts(RequestParameters params) throws RestException {
		RestRequest.SuccessConsumer<ProductsResponse> successConsumer = response -> {
			try (InputStream is = response.getEntity().getContent()) {
				return om.readValue(is, ProductsResponse.class);
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
		};
		try {
			RestRequest request = buildRequest(FicApiMethodEnum.products, "getProducts", params);
			request.setSuccessConsumer(successConsumer);
			JSONObject queryParams = new JSONObject();
			queryParams.put("fields", "id,name,code,category");
			queryParams.put("per_page", 100);
			if (StringUtils.isNotBlank(params.getQuery())) {
				queryParams.put("q", params.getQuery());
			}
			if (StringUtils.isNotBlank(params.getQ())) {
				queryParams.put("q", params.getQ());
			}
			request.setQueryParams(queryParams);
			JSONObject pathParams = new JSONObject();
			pathParams.put("company_id", params.getCompanyId());
			request.setPathParams(pathParams);

			Integer page = 1;
			Integer total_page = 1;
			List<FicProductEntity> products = new ArrayList<FicProductEntity>();

			do {
				queryParams.put("page", page);
				ProductsResponse res = (ProductsResponse) callService(request);
				if (!CollectionUtils.isEmpty(res.getData())) {
					products.addAll(res.getData());
				}
				total_page = res.getLastPage();
				page++;
			} while (page.compareTo(total_page) <= 0);

			return products;
		} catch (RestException re) {
			throw re;
		} catch (Exception e) {
			throw new RestException("getProducts", "APIServer - FIC", e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Convenience overload that fetches all issued documents of the given type. It calls the paged
	 * overload with page size 100 and no fieldset or sort, starting at page 1, and continues while
	 * page is at most the reported lastPage.
	 */
	public List<FicDocumentData> getIssuedDocumentsList(RequestParameters params, String type) throws RestException {

		try {

			Integer page = 1;
			Integer total_page = 1;
			List<FicDocumentData> documents = new ArrayList<FicDocumentData>();

			do {
				GetIssuedDocumentListResponse res = getIssuedDocumentsList(params, type, page, 100, null, null);

				if (!CollectionUtils.isEmpty(res.getData())) {
					documents.addAll(res.getData());
				}
				total_page = res.getLastPage();
				page++;
			} while (page.compareTo(total_page) <= 0);

			return documents;
		} catch (RestException re) {
			throw re;
		} catch (Exception e) {
			throw new RestException("getIssuedDocumentsList", "APIServer - FIC", e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Fetches a single page of issued documents of the given type. Optional filters are added only
	 * when set: fieldset and sort when non-empty, and per_page only when page_size is at least 5.
	 * A page_size of 3, for example, sends no per_page, so the server's default page size applies.
	 */
	public GetIssuedDocumentListResponse getIssuedDocumentsList(RequestParameters params, String type, int page, int page_size, String fieldset, String sort) throws RestException {
		RestRequest.SuccessConsumer<GetIssuedDocumentListResponse> successConsumer = response -> {
			try (InputStream is = response.getEntity().getContent()) {
				String resultAsString = CharStreams.toString(new InputStreamReader(is));
				return om.readValue(resultAsString, GetIssuedDocumentListResponse.class);
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
		};
		try {
			RestRequest request = buildRequest(FicApiMethodEnum.get_doc_list, "getIssuedDocumentsList", params);
			request.setSuccessConsumer(successConsumer);
			JSONObject queryParams = new JSONObject();
			if (StringUtils.isNotBlank(params.getQuery())) {
				queryParams.put("q", params.getQuery());
			}
			if (StringUtils.isNotBlank(params.getQ())) {
				queryParams.put("q", params.getQ());
			}
			queryParams.put("type", type);
			request.setQueryParams(queryParams);
			JSONObject pathParams = new JSONObject();
			pathParams.put("company_id", params.getCompanyId());
			request.setPathParams(pathParams);

			// page is always sent, even 0 or a negative value, since it is not validated here.
			queryParams.put("page", page);
			if (!Strings.isNullOrEmpty(fieldset)) {
				queryParams.put("fieldset", fieldset);
			}
			if (!Strings.isNullOrEmpty(sort)) {
				queryParams.put("sort", sort);
			}
			if (page_size >= 5) {
				queryParams.put("per_page", page_size);
			}
			return (GetIssuedDocumentListResponse) callService(request);
		} catch (RestException re) {
			throw re;
		} catch (Exception e) {
			throw new RestException("getIssuedDocumentsList", "APIServer - FIC", e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Returns one issued document, or null when the server answers 404. RestException is rethrown
	 * without a throws clause, which the compiler allows only because RestException is unchecked;
	 * updateClient and getPaymentMethods rely on the same fact.
	 */
	public FicDocumentData getIssuedDocuments(RequestParameters params) {
		RestRequest.SuccessConsumer<GetIssuedDocumentsResponse> successConsumer = response -> {
			// The local classifier accepts 404, so this consumer must recognise it and return null
			// without trying to parse the body.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
				return null;
			}
			try (InputStream is = response.getEntity().getContent()) {
				return om.readValue(is, GetIssuedDocumentsResponse.class);
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
		};
		RestRequest.ResponseConsumer responseConsumer = (HttpUriRequest request, HttpResponse response) -> {
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return true;
			}
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
				// a missing document is not an error: it yields null
				return true;
			}
			return false;
		};

		try {
			RestRequest request = buildRequest(FicApiMethodEnum.get_doc, "getIssuedDocuments", params);
			request.setSuccessConsumer(successConsumer);
			request.setResponseConsumer(responseConsumer);
			JSONObject pathParams = new JSONObject();
			pathParams.put("company_id", params.getCompanyId());
			pathParams.put("document_id", params.getsValue());
			request.setPathParams(pathParams);
			GetIssuedDocumentsResponse res = (GetIssuedDocumentsResponse) callService(request);
			// A null here comes from the 404 branch; otherwise the wrapper is unwrapped and only
			// its data is returned.
			if (res == null) {
				return null;
			}
			return res.getData();
		} catch (RestException re) {
			throw re;
		} catch (Exception e) {
			throw new RestException("getIssuedDocuments", "APIServer - FIC", e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Deletes the document with id params.getsValue(); like sendEmail, the result is always TRUE
	 * once the success consumer runs, and failures surface as exceptions.
	 */
	public Boolean deleteDocument(RequestParameters params) throws RestException {
		try {
			RestRequest.SuccessConsumer<Boolean> successConsumer = response -> {
				return Boolean.TRUE;
			};
			RestRequest request = buildRequest(FicApiMethodEnum.delete_doc, "deleteDocument", params);
			request.setSuccessConsumer(successConsumer);
			JSONObject pathParams = new JSONObject();
			pathParams.put("company_id", params.getCompanyId());
			pathParams.put("document_id", params.getsValue());
			request.setPathParams(pathParams);
			return (Boolean) callService(request);
		} catch (RestException re) {
			throw re;
		} catch (Exception e) {
			throw new RestException("deleteDocument", "APIServer - FIC", e.getLocalizedMessage(), e);
		}
	}

	
	/**
	 * Creates a receipt for the company from the given payload and maps the reply into a
	 * CreateReceiptResponse.
	 */
	public CreateReceiptResponse createReceipt(RequestParameters params, CreateReceiptRequest payload) throws RestException {
		RestRequest.SuccessConsumer<CreateReceiptResponse> successConsumer = response -> {
			try (InputStream is = response.getEntity().getContent()) {
				String resultAsString = CharStreams.toString(new InputStreamReader(is));
				return om.readValue(resultAsString, CreateReceiptResponse.class);
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
		};
		try {
			RestRequest request = buildRequest(FicApiMethodEnum.create_receipt, "createReceipt", params);
			request.setSuccessConsumer(successConsumer);
			request.setPayload(payload);
			JSONObject pathParams = new JSONObject();
			pathParams.put("company_id", params.getCompanyId());
			request.setPathParams(pathParams);
			return (CreateReceiptResponse) callService(request);
		} catch (RestException re) {
			throw re;
		} catch (Exception e) {
			throw new RestException("createReceipt", "APIServer - FIC", e.getLocalizedMessage(), e);
		}
	}
	/**
	 * Same flow and response type as createReceipt, against modify_receipt, with
	 * params.getsValue() as the document_id path parameter.
	 */
	public CreateReceiptResponse modifyReceipt(RequestParameters params, CreateReceiptRequest payload) throws RestException {
		RestRequest.SuccessConsumer<CreateReceiptResponse> successConsumer = response -> {
			try (InputStream is = response.getEntity().getContent()) {
				String resultAsString = CharStreams.toString(new InputStreamReader(is));
				return om.readValue(resultAsString, CreateReceiptResponse.class);
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
		};
		try {
			RestRequest request = buildRequest(FicApiMethodEnum.modify_receipt, "modifyReceipt", params);
			request.setSuccessConsumer(successConsumer);
			request.setPayload(payload);
			JSONObject pathParams = new JSONObject();
			pathParams.put("company_id", params.getCompanyId());
			pathParams.put("document_id", params.getsValue());
			request.setPathParams(pathParams);
			return (CreateReceiptResponse) callService(request);
		} catch (RestException re) {
			throw re;
		} catch (Exception e) {
			throw new RestException("modifyReceipt", "APIServer - FIC", e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Deletes the receipt with id params.getsValue(); the success consumer ignores the body and
	 * yields TRUE.
	 */
	public Boolean deleteReceipt(RequestParameters params) throws RestException {
		try {
			RestRequest.SuccessConsumer<Boolean> successConsumer = response -> {
				return Boolean.TRUE;
			};
			RestRequest request = buildRequest(FicApiMethodEnum.delete_receipt, "deleteReceipt", params);
			request.setSuccessConsumer(successConsumer);
			JSONObject pathParams = new JSONObject();
			pathParams.put("company_id", params.getCompanyId());
			pathParams.put("document_id", params.getsValue());
			request.setPathParams(pathParams);
			return (Boolean) callService(request);
		} catch (RestException re) {
			throw re;
		} catch (Exception e) {
			throw new RestException("deleteReceipt", "APIServer - FIC", e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Updates a client and returns the entity the server sends back. Unlike getClient, the
	 * client_id path value comes from toUpdate.getId(), not from params, so a null toUpdate fails
	 * there and is wrapped in a RestException.
	 */
	public FicDocumentEntity updateClient(RequestParameters params, FicDocumentEntity toUpdate) {
		RestRequest.SuccessConsumer<FicDocumentEntity> successConsumer = response -> {
			try (InputStream is = response.getEntity().getContent()) {
				String resultAsString = CharStreams.toString(new InputStreamReader(is));
				// The wrapper is unwrapped inside the success consumer, so callService already
				// yields the FicDocumentEntity that the method casts and returns.
				UpdateClientResponse res = om.readValue(resultAsString, UpdateClientResponse.class);
				return res.getData();
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
		};

		try {
			RestRequest request = buildRequest(FicApiMethodEnum.update_client, "updateClient", params);
			request.setSuccessConsumer(successConsumer);
			JSONObject pathParams = new JSONObject();
			pathParams.put("company_id", params.getCompanyId());
			pathParams.put("client_id", toUpdate.getId());
			request.setPathParams(pathParams);
			// The entity is sent inside an UpdateClientRequest data field rather than on its own.
			UpdateClientRequest payload = new UpdateClientRequest();
			payload.setData(toUpdate);
			request.setPayload(payload);
			return (FicDocumentEntity) callService(request);
		} catch (RestException re) {
			throw re;
		} catch (Exception e) {
			throw new RestException("updateClient", "APIServer - FIC", e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Lists payment methods in detailed form from a single call, with no paging, and returns only
	 * the data list of the response.
	 */
	public List<FicPaymentMethodFull> getPaymentMethods(RequestParameters requestParams) {
		RestRequest.SuccessConsumer<FicPaymentMethodsFullResponse> successConsumer = response -> {
			try (InputStream is = response.getEntity().getContent()) {
				String resultAsString = CharStreams.toString(new InputStreamReader(is));
				return om.readValue(resultAsString, FicPaymentMethodsFullResponse.class);
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
		};
		
		try{
			RestRequest request = buildRequest(FicApiMethodEnum.payment_methods, "getPaymentMethods", requestParams);
			request.setSuccessConsumer(successConsumer);
			JSONObject queryParams = new JSONObject();
			queryParams.put("fieldset", "detailed");
			request.setQueryParams(queryParams);			
			JSONObject pathParams = new JSONObject();
			pathParams.put("company_id", requestParams.getCompanyId());
			request.setPathParams(pathParams);
			FicPaymentMethodsFullResponse res = (FicPaymentMethodsFullResponse) callService(request);
			return res.getData();
		} catch (RestException re) {
			throw re;
		} catch (Exception e) {
			throw new RestException("getPaymentMethods", "APIServer - FIC", e.getLocalizedMessage(), e);
		}
	}

	
}
