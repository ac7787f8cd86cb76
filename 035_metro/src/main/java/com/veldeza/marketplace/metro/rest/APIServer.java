/*
 * Signs and sends calls to a marketplace REST API and maps the JSON replies to typed results. Each
 * API operation calls buildRequest, which picks the base URL, attaches query, path and body data,
 * builds the signed headers and sets the shared throttling, status and error consumers; the
 * operation then adds its own success consumer and passes the request to callService.
 * createPostRequest turns the payload into the body with the same text rules the signature uses,
 * so the two must change together. checkThrottling turns a 403 quota reply into a
 * ThrottlingException with the wait read from the message, and the offer and product listings loop
 * over pages until the reported total is reached.
 */
package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Strings;
import com.google.common.io.CharStreams;
import com.veldeza.common.SrHttpError;
import com.veldeza.common.crypto.Cryptex;
import com.veldeza.common.model.json.MarketplaceSetting;
import com.veldeza.common.rest.RestProvider;
import com.veldeza.common.rest.RestRequest;
import com.veldeza.common.rest.exceptions.RestException;
import com.veldeza.common.rest.exceptions.ThrottlingException;
import com.veldeza.marketplace.metro.enums.ApiMethodEnum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class APIServer extends RestProvider {

	private static final Logger logger = LoggerFactory.getLogger(APIServer.class);

	/**
	 * Base URL per URL type, set only by the map constructor; buildRequest looks up the method's
	 * type here only while the inherited urlApiServer is blank.
	 */
	private Map<MarketplaceSetting.WsParameters.UrlType, String> urls;

	/**
	 * Label put in front of the messages built by errorsConsumer and passed as the context of each
	 * request and wrapped RestException.
	 */
	private final String context="Metro api";
	/**
	 * Fixed wait in milliseconds, returned by throttlingConsumer for any throttled reply and used
	 * when no wait can be read from a 403 message.
	 */
	private final Long throttlingWaitingTime = 1000L;

	/**
	 * Reports success only for status 200, 201, 202 and 204; any other status, 3xx included,
	 * yields false.
	 */
	private RestRequest.ResponseConsumer responseConsumer = (request, response) -> {
		try {
			return Arrays.asList(200,201,202,204).contains(response.getStatusLine().getStatusCode());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	};

	private RestRequest.ThrottlingConsumer throttlingConsumer = (request, response) -> {
		return throttlingWaitingTime;
	};
	
	/**
	 * Builds the readable part of an error: a "RequestId: ..." line when the id is not blank, the
	 * title when not blank, then every detail line, joined with the platform line separator; e.g.
	 * id abc, title Bad and details [x] give three lines.
	 */
	private SrHttpError.FormatErrorsCustom<ApiHttpError> formatErrorsCustom = httpError -> {
        List<String> res = new ArrayList<>();
        
        String value=httpError.getRequestId();
        if (StringUtils.isNotBlank(value)) {
            res.add("RequestId: " + value);
        }
    
        ApiResponseError error=httpError.getError();
        value=error.getTitle();
		if (StringUtils.isNotBlank(value)) {
			res.add(value);
		}
		
		res.addAll(error.getDetails());
         
        return String.join(System.lineSeparator(), res);
    };

	/**
	 * Runs on a failed call and always ends by throwing a RestException whose message holds the
	 * context, the request path, the formatted error lines if any and the HTTP dump from
	 * printAsHttpErrorMessage; the same text is also printed to standard output.
	 */
	private RestRequest.ErrorsConsumer errorsConsumer = (request, response) -> {
    	
        ApiHttpError httpError = new ApiHttpError(request, response);
        
        String responseError = formatErrorsCustom.apply(httpError);
        
        String msg = context + " " + request.getURI().getPath() + " request failed:\n";
        if (StringUtils.isNotBlank(responseError)) {
            msg += responseError + "\n";
        }
    
		msg += httpError.printAsHttpErrorMessage();
		System.out.println(msg);
        
        throw new RestException(context, context, msg, httpError);
	};

	/**
	 * Reads the whole body as text with the platform default charset, since no charset is given to
	 * InputStreamReader, then maps it to javaType; the cast is unchecked, so T must match
	 * javaType, and an IOException becomes a RuntimeException.
	 */
	private <T> RestRequest.SuccessConsumer<T> createSuccessConsumer(JavaType javaType) {
		return response -> {
			try (InputStream is = response.getEntity().getContent()) {
				String resultAsString = CharStreams.toString(new InputStreamReader(is));
	
				return (T) om.readValue(resultAsString, javaType);
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
		};
	}

    /**
     * Body rules in order: no payload sends a POST without body, an HttpEntity such as the
     * multipart upload is sent untouched, org.json objects and Jackson trees use their own
     * toString, and any other object goes through the object mapper.
     */
    protected HttpRequestBase createPostRequest(URI uri, RestRequest requestParams) {
        HttpPost request = new HttpPost(uri);
		
        if (requestParams.getPayload()==null) {
			return request;
		}
        
		if (requestParams.getPayload() instanceof HttpEntity) {
			HttpEntity entity = (HttpEntity)requestParams.getPayload();
			request.setEntity(entity);

			return request;
		}
        
        String value=null;

		if (requestParams.getPayload() instanceof JSONObject) {
			JSONObject jsonObject = (JSONObject) requestParams.getPayload();
			value = jsonObject.toString();
		} else if (requestParams.getPayload() instanceof JSONArray) {
			JSONArray jsonArray = (JSONArray) requestParams.getPayload();
			value = jsonArray.toString();
		} else if (requestParams.getPayload() instanceof JsonNode) {
			JsonNode jsonNode = (JsonNode) requestParams.getPayload();
			value = jsonNode.toString();
		} else {
			try {
				value = om.writeValueAsString(requestParams.getPayload());
			} catch (JsonProcessingException jpe) {
				throw new RuntimeException("on createPostRequest unable to transform payload of type " + requestParams.getPayload().getClass() + " to json string", jpe);
			}
		}
        
        // Drops a trailing line break so the body equals the text buildRequestHeaders signs; e.g.
        // "{"a":1}\r\n" is sent as "{"a":1}".
        String cleanValue = value.replaceAll("\\r?\\n$", "");
        HttpEntity entity = new StringEntity(cleanValue, ContentType.APPLICATION_JSON);
        request.setEntity(entity);
        
        return request;
	}

    /**
     * Runs the inherited checks first, then treats a 403 whose body contains the offer-update
     * quota message as throttling, throwing ThrottlingException with the wait read from that body;
     * other 403 replies are not changed here. The body is read with EntityUtils.toString, which
     * consumes the entity's stream.
     */
    @Override
    protected void checkThrottling(RestRequest requestParams, HttpUriRequest request, HttpResponse response) throws Exception {
        super.checkThrottling(requestParams, request, response);
        
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode == 403) { 
            String responseBody = EntityUtils.toString(response.getEntity());
            if (responseBody != null && responseBody.contains("Amount of offer updates has been reached")) {
                long waitingTime = parseWaitingTimeFromMessage(responseBody);
                throw new ThrottlingException(requestParams.getContext(), request.getURI().getPath(), waitingTime);
            }
        }
    }

    // Reads a waiting time written as "<hours>h<minutes>m" and returns it in milliseconds
    private long parseWaitingTimeFromMessage(String message) {
        try {
            Pattern p = Pattern.compile("(\\d+)h(\\d+)m");
            Matcher m = p.matcher(message);
            if (m.find()) {
                int hours = Integer.parseInt(m.group(1));
                int minutes = Integer.parseInt(m.group(2));
                // Uses the first match only; e.g. "... in 2h30m" gives (2 * 60 + 30) * 60 * 1000 =
                // 9,000,000 ms.
                return (hours * 60L + minutes) * 60L * 1000L;
            }
        } catch (Exception e) {
        }
        
        // Reached when nothing matches or a number is too large for int, whose
        // NumberFormatException is caught above.
        return throttlingWaitingTime;
    }
    
    public APIServer() {
    	super("");
	}
    
    public APIServer(String uri) {
		super(uri);
	}

    /**
     * For setups without one base URI: buildRequest then takes each method's URL from urls.
     */
    public APIServer(Map<MarketplaceSetting.WsParameters.UrlType, String> urls) {
		this();

		this.urls = urls;
	}
    
    /**
     * Fixes the order URL, query, body, path params, then headers, because the signature covers
     * the final URI and body. The caller must still set a success consumer before callService.
     */
    public MetroRestRequest buildRequest(ApiMethodEnum method, RequestParameters params, JSONObject pathParams, Object queryParams, Object payload) throws Exception {
		// A non-blank urlApiServer overrides the map for every method.
		String wsUrl = StringUtils.isBlank(urlApiServer) ? urls.get(method.getUrlType()) : urlApiServer;
        
        MetroRestRequest request = new MetroRestRequest(context,getMethodName(1), method, wsUrl);
        
        if (queryParams!=null) {
			// A JSONObject is used as is; any other object is written to JSON by the object mapper
			// and parsed back, so its Jackson property names become the query keys.
			if (queryParams instanceof JSONObject) {
				request.setQueryParams((JSONObject)queryParams);
			} else {
				request.setQueryParams(new JSONObject(om.writeValueAsString(queryParams)));
			}
        }
        
        if (payload!=null) {
        	request.setPayload(payload);
        }

		if (pathParams!=null) {
        	request.setPathParams(pathParams);
        }

        // Must run after payload, query and path params are set, since Content-Type and the
        // signature depend on them.
        List<Header> headers = buildRequestHeaders(method, params, request);
        
		request.setHeaders(headers);
        
        // Throttling, status and error handling are the same for all calls; only the success
        // consumer differs per operation.
        request.setThrottlingConsumer(throttlingConsumer);
        request.setResponseConsumer(responseConsumer);
        request.setErrorsConsumer(errorsConsumer);
        
		return request;
	}

	/**
	 * Adds the fixed headers, client id and timestamp, then X-Signature over a newline-joined
	 * string of HTTP method, full URI, payload text and timestamp.
	 */
	private List<Header> buildRequestHeaders(ApiMethodEnum method, RequestParameters params, MetroRestRequest request) throws Exception {
		List<Header> headers = new ArrayList<>();
        
        headers.add(new BasicHeader("Accept", "application/json"));
        // For an HttpEntity payload the content type, with the multipart boundary, is left to the
        // entity, so no JSON Content-Type is added.
        if (!(request.getPayload() instanceof HttpEntity)) {
            headers.add(new BasicHeader("Content-Type", "application/json"));
        }
        headers.add(new BasicHeader("Accept-Language", "en"));
        headers.add(new BasicHeader("X-Client-Id", params.getClientKey()));
        // The same seconds value goes into the signed data, so header and signature agree; every
        // page of a paged call reuses it.
        headers.add(new BasicHeader("X-Timestamp", Long.toString(params.getTimestampSec())));
        
		// The signature covers method, full uri, payload and timestamp
		URI uri = createURI(request);
		// The signed payload must be the same text the body carries; a prebuilt entity is signed
		// as the exact bytes it writes, a JSONObject is rendered with toString as in
		// createPostRequest, anything else through the object mapper, and no payload signs as an
		// empty line.
		String strPayload = (request.getPayload() instanceof HttpEntity) ? entityToString((HttpEntity)request.getPayload()) : ((request.getPayload() != null) ? ((request.getPayload() instanceof JSONObject) ? ((JSONObject)request.getPayload()).toString() : om.writeValueAsString(request.getPayload())) : "");
		// Entity text is signed as written, while other payloads lose a trailing line break
		// exactly as createPostRequest strips it from the body.
		String cleanPayload = (request.getPayload() instanceof HttpEntity) ? strPayload : Strings.nullToEmpty(strPayload).replaceAll("\\r?\\n$", "");
		// E.g. a POST with payload {"a":1} at timestamp 100 signs "POST\n<uri>\n{"a":1}\n100";
		// with no payload the third line is empty.
		String data = method.getHttpMethod().name() +"\n" + uri.toString() + "\n" + cleanPayload + "\n" + params.getTimestampSec();

        // The client secret keys the signature, so any change in data, even whitespace, gives a
        // different value.
        String signature = Cryptex.signHmacSHA256(params.getClientSecret(), data);
        headers.add(new BasicHeader("X-Signature", signature));

		return headers;
	}

	private <T> ApiResponse<T> buildResponse(T responseObj) {
		return new ApiResponse<>(responseObj);
	}

	private String entityToString(HttpEntity entity) throws IOException {
		// Writes the entity to memory and decodes it as UTF-8; the entity is written again when
		// sent, so both writes must give the same bytes for the signature to match.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		entity.writeTo(out);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	* Initiate a file upload
	* 
	* @param params Request parameters, the sValue is used as file name
	* @param csvContent The CSV content to upload
	* @return The id of the uploaded feed
	* @throws RestException  
	*/
	public ApiResponse<String> uploadFeed(RequestParameters params, String csvContent) throws RestException {
		try {
			// One multipart part named file holds the CSV as UTF-8 bytes with type text/csv, and
			// sValue becomes its file name.
			HttpEntity entity = MultipartEntityBuilder.create().addBinaryBody("file", csvContent.getBytes(StandardCharsets.UTF_8), ContentType.create("text/csv"), params.getSValue()).build();
			
			MetroRestRequest request = buildRequest(ApiMethodEnum.feedUpload, params, null, null, entity);
			// The reply is mapped to FeedUploadResponse and only its id is returned.
			request.setSuccessConsumer(createSuccessConsumer(om.getTypeFactory().constructType(FeedUploadResponse.class)));
			
			FeedUploadResponse res = (FeedUploadResponse) callService(request);
			
			return buildResponse(res.getId());
        } catch (RestException re) {
            throw re;
		} catch (Exception e) {
			throw new RestException(getMethodName(0), context, e.getLocalizedMessage(), e);
		}
	}

	//Retrieve the markets you are connected with. 
	public ApiResponse<ObjectNode> retrieveMarkets(RequestParameters params) throws RestException {
		try {
			// Reads the body straight from the stream into an untyped ObjectNode, so the reply
			// keeps whatever fields it holds.
			RestRequest.SuccessConsumer<ObjectNode> successConsumer = response -> {
				try (InputStream is = response.getEntity().getContent()) {
					return om.readValue(is, ObjectNode.class);
				} catch (IOException ioe) {
					throw new RuntimeException(ioe);
				}
			};
			
			MetroRestRequest request = buildRequest(ApiMethodEnum.getMarkets, params, null, null, null);
			request.setSuccessConsumer(successConsumer);
			
			ObjectNode res = (ObjectNode) callService(request);
			
			return buildResponse(res);
        } catch (RestException re) {
            throw re;
		} catch (Exception e) {
			throw new RestException(getMethodName(0), context, e.getLocalizedMessage(), e);
		}
	}

	/**
	* Submit an offer
	* 
	* @param params Request parameters
	* @param payload The offer to submit
	* @return ApiOffer
	* @throws RestException  
	*/
	public ApiResponse<ApiOffer> submitOffer(RequestParameters params, ApiOffer payload) {
		try {
			// The ApiOffer is both the body and, through the object mapper, the signed text; the
			// reply is read back as ApiOffer.
			MetroRestRequest request = buildRequest(ApiMethodEnum.submitOffer, params, null, null, payload);
			request.setSuccessConsumer(createSuccessConsumer(om.getTypeFactory().constructType(ApiOffer.class)));
			
			ApiOffer res = (ApiOffer) callService(request);
			
			return buildResponse(res);
        } catch (RestException re) {
            throw re;
		} catch (Exception e) {
			throw new RestException(getMethodName(0), context, e.getLocalizedMessage(), e);
		}
	}

	/**
	* Delete offers
	* 
	* @param params Request parameters
	* @param payload The query parameters of the call
	* @return Boolean
	* @throws RestException  
	*/
	public ApiResponse<Boolean> deleteOffer(RequestParameters params, DeleteOfferRequest payload) {
		try {
			// Success here means status 200 only; the body stream is opened and closed but not
			// read.
			RestRequest.SuccessConsumer<Boolean> successConsumer = response -> {
				try (InputStream is = response.getEntity().getContent()) {
					return Arrays.asList(200).contains(response.getStatusLine().getStatusCode());
				} catch (IOException ioe) {
					throw new RuntimeException(ioe);
				}
			};
			
			// The DeleteOfferRequest goes in as query parameters, not as a body.
			MetroRestRequest request = buildRequest(ApiMethodEnum.deleteOffer, params, null, payload, null);
			request.setSuccessConsumer(successConsumer);
			
			Boolean res = (Boolean) callService(request);
			
			return buildResponse(res);
        } catch (RestException re) {
            throw re;
		} catch (Exception e) {
			throw new RestException(getMethodName(0), context, e.getLocalizedMessage(), e);
		}
	}

	/**
	* Get offers, page by page
	* 
	* @param params Request parameters
	* @param payload The query parameters of the call
	* @return List<ApiOffer>
	* @throws RestException  
	*/
	public ApiResponse<List<ApiOffer>> getOffers(RequestParameters params, OffersQueryRequest payload) {
		try {
			RestRequest.SuccessConsumer<OffersListResponse> successConsumer = response -> {
				try (InputStream is = response.getEntity().getContent()) {
					String resultAsString = CharStreams.toString(new InputStreamReader(is));
	
					OffersListResponse offersResponse = om.readValue(resultAsString, OffersListResponse.class);
					
					return offersResponse;
				} catch (IOException ioe) {
					throw new RuntimeException(ioe);
				}
			};
			
			// Pages by offset: each round rebuilds and re-signs the request, because the new
			// offset changes the signed URI, and appends the page. E.g. totalCount 250 with pages
			// of 100 runs offsets 0, 100 and 200, then stops at 250.
			List<ApiOffer> res = new ArrayList<>();
			
			Integer offset=0;
			Integer itemsDownloaded=0;
			Integer totalCount=0;
			do {
				// Writes into the caller's query object, which keeps the last offset after the
				// call.
				payload.setOffset(offset);
				
				MetroRestRequest request = buildRequest(ApiMethodEnum.getOffers, params, null, payload, null);
				request.setSuccessConsumer(successConsumer);
				
				OffersListResponse response = (OffersListResponse) callService(request);
				
				totalCount = response.getTotalCount();
				List<ApiOffer> lst=response.getItems();
				res.addAll(lst);
				
				// An empty page also ends the loop, even while offset is still below totalCount,
				// so a total larger than the items served cannot keep it running.
				itemsDownloaded = lst.size();
				offset=offset + itemsDownloaded; 
			} while (offset < totalCount && itemsDownloaded > 0);
			
			return buildResponse(res);
        } catch (RestException re) {
            throw re;
		} catch (Exception e) {
			throw new RestException(getMethodName(0), context, e.getLocalizedMessage(), e);
		}
	}

	/**
	* Get products, page by page
	* 
	* @param params Request parameters
	* @param payload The query parameters of the call
	* @return List<ApiProductInvetory>
	* @throws RestException  
	*/
	public ApiResponse<List<ApiProductInvetory>> getProducts(RequestParameters params, ProductsQueryRequest payload) {
		try {
			RestRequest.SuccessConsumer<ProductListResponse> successConsumer = response -> {
				try (InputStream is = response.getEntity().getContent()) {
					String resultAsString = CharStreams.toString(new InputStreamReader(is));
	
					ProductListResponse productsResponse = om.readValue(resultAsString, ProductListResponse.class);
					
					return productsResponse;
				} catch (IOException ioe) {
					throw new RuntimeException(ioe);
				}
			};
			
			// Same offset paging as getOffers, over ProductListResponse pages.
			List<ApiProductInvetory> res = new ArrayList<>();
			
			Integer offset=0;
			Integer itemsDownloaded=0;
			Integer totalCount=0;
			do {
				payload.setOffset(offset);
				
				MetroRestRequest request = buildRequest(ApiMethodEnum.getProducts, params, null, payload, null);
				request.setSuccessConsumer(successConsumer);
				
				ProductListResponse response = (ProductListResponse) callService(request);
				
				totalCount = response.getTotalCount();
				List<ApiProductInvetory> lst=response.getItems();
				res.addAll(lst);
				
				itemsDownloaded = lst.size();
				offset=offset + itemsDownloaded; 
			} while (offset < totalCount && itemsDownloaded > 0);
			
			return buildResponse(res);
        } catch (RestException re) {
            throw re;
		} catch (Exception e) {
			throw new RestException(getMethodName(0), context, e.getLocalizedMessage(), e);
		}
	}

	/**
	* Update stock quantities
	* 
	* @param params Request parameters, the sValue is the sku of the stock to update
	* @param payload The body of the call
	* @return Boolean
	* @throws RestException  
	*/
	public ApiResponse<Boolean> updateStockQuantity(RequestParameters params, UpdateStockQuantityRequest payload) {
		try {
			// Success means status 200 only.
			RestRequest.SuccessConsumer<Boolean> successConsumer = response -> {
				try (InputStream is = response.getEntity().getContent()) {
					return Arrays.asList(200).contains(response.getStatusLine().getStatusCode());
				} catch (IOException ioe) {
					throw new RuntimeException(ioe);
				}
			};
			
			// The sku from sValue fills the sku path parameter, and the payload is the signed
			// body.
			JSONObject pathParams = new JSONObject();
			pathParams.put("sku", params.getSValue());
		
			MetroRestRequest request = buildRequest(ApiMethodEnum.updateStockQuantity, params, pathParams, null, payload);
			request.setSuccessConsumer(successConsumer);
			
			Boolean res = (Boolean) callService(request);
			
			return buildResponse(res);
        } catch (RestException re) {
            throw re;
		} catch (Exception e) {
			throw new RestException(getMethodName(0), context, e.getLocalizedMessage(), e);
		}
	}

	/**
	* Get orders
	* 
	* @param params Request parameters
	* @param payload The query parameters of the call
	* @return List<ApiOrderStatus>
	* @throws RestException  
	*/
	public ApiResponse<List<ApiOrderStatus>> getOrders(RequestParameters params, OrdersQueryRequest payload) {
		try {
			// Keeps only the items of the reply; unlike getOffers a single request is made, with
			// no offset loop.
			RestRequest.SuccessConsumer<List<ApiOrderStatus>> successConsumer = response -> {
				try (InputStream is = response.getEntity().getContent()) {
					String resultAsString = CharStreams.toString(new InputStreamReader(is));
	
					OrdersStatusResponse ordersResponse = om.readValue(resultAsString, OrdersStatusResponse.class);
					
					return ordersResponse.getItems();
				} catch (IOException ioe) {
					throw new RuntimeException(ioe);
				}
			};
			
			MetroRestRequest request = buildRequest(ApiMethodEnum.getOrders, params, null, payload, null);
			request.setSuccessConsumer(successConsumer);
			
			List<ApiOrderStatus> res = (List<ApiOrderStatus>) callService(request);
			
			return buildResponse(res);
        } catch (RestException re) {
            throw re;
		} catch (Exception e) {
			throw new RestException(getMethodName(0), context, e.getLocalizedMessage(), e);
		}
	}

	/**
	* Get an order
	* 
	* @param params Request parameters, the sValue is the id of the order
	* @return ApiOrder
	* @throws RestException  
	*/
	public ApiResponse<ApiOrder> getOrder(RequestParameters params) {
		try {
			JSONObject pathParams = new JSONObject();
			// sValue fills the orderId path parameter; the reply maps to ApiOrder.
			pathParams.put("orderId", params.getSValue());
			
			MetroRestRequest request = buildRequest(ApiMethodEnum.getOrder, params, pathParams, null, null);
			request.setSuccessConsumer(createSuccessConsumer(om.getTypeFactory().constructType(ApiOrder.class)));
			
			ApiOrder res = (ApiOrder) callService(request);
			
			return buildResponse(res);
        } catch (RestException re) {
            throw re;
		} catch (Exception e) {
			throw new RestException(getMethodName(0), context, e.getLocalizedMessage(), e);
		}
	}

	/**
	* Confirm a product/offer within an order
	* 
	* @param params Request parameters, the sValue is the id of the order line
	* @return Boolean
	* @throws RestException  
	*/
	public ApiResponse<Boolean> confirmOrderLine(RequestParameters params) {
		try {
			// Only 204 counts as success here, though responseConsumer also accepts 200, 201 and
			// 202; a 200 reply would give false.
			RestRequest.SuccessConsumer<Boolean> successConsumer = response -> {
				try (InputStream is = response.getEntity().getContent()) {
					return Arrays.asList(204).contains(response.getStatusLine().getStatusCode());
				} catch (IOException ioe) {
					throw new RuntimeException(ioe);
				}
			};
			
			JSONObject pathParams = new JSONObject();
			pathParams.put("orderLineId", params.getSValue());
			
			MetroRestRequest request = buildRequest(ApiMethodEnum.confirmOrderLine, params, pathParams, null, null);
			request.setSuccessConsumer(successConsumer);
			
			Boolean res = (Boolean) callService(request);
			
			return buildResponse(res);
        } catch (RestException re) {
            throw re;
		} catch (Exception e) {
			throw new RestException(getMethodName(0), context, e.getLocalizedMessage(), e);
		}
	}

	/**
	* Ship a product/offer within an order
	* 
	* @param params Request parameters, the sValue is the id of the order line
	* @param payload The body of the call
	* @return Boolean
	* @throws RestException  
	*/
	public ApiResponse<Boolean> shipOrderLine(RequestParameters params, ShipOrderLineRequest payload) {
		try {
			RestRequest.SuccessConsumer<Boolean> successConsumer = response -> {
				try (InputStream is = response.getEntity().getContent()) {
					return Arrays.asList(204).contains(response.getStatusLine().getStatusCode());
				} catch (IOException ioe) {
					throw new RuntimeException(ioe);
				}
			};
			
			JSONObject pathParams = new JSONObject();
			// Same 204 rule and orderLineId path parameter as confirmOrderLine, with the shipment
			// data as signed body.
			pathParams.put("orderLineId", params.getSValue());
			
			MetroRestRequest request = buildRequest(ApiMethodEnum.shipOrderLine, params, pathParams, null, payload);
			request.setSuccessConsumer(successConsumer);
			
			Boolean res = (Boolean) callService(request);
			
			return buildResponse(res);
        } catch (RestException re) {
            throw re;
		} catch (Exception e) {
			throw new RestException(getMethodName(0), context, e.getLocalizedMessage(), e);
		}
	}

	/**
	* Cancel a product/offer within an order
	* 
	* @param params Request parameters, the sValue is the id of the order line
	* @param payload The body of the call
	* @return Boolean
	* @throws RestException  
	*/
	public ApiResponse<Boolean> cancelOrderLine(RequestParameters params, CancelOrderLineRequest payload) {
		try {
			RestRequest.SuccessConsumer<Boolean> successConsumer = response -> {
				try (InputStream is = response.getEntity().getContent()) {
					return Arrays.asList(204).contains(response.getStatusLine().getStatusCode());
				} catch (IOException ioe) {
					throw new RuntimeException(ioe);
				}
			};
			
			JSONObject pathParams = new JSONObject();
			// Same 204 rule and orderLineId path parameter, with the cancel data as signed body.
			pathParams.put("orderLineId", params.getSValue());
			
			MetroRestRequest request = buildRequest(ApiMethodEnum.cancelOrderLine, params, pathParams, null, payload);
			request.setSuccessConsumer(successConsumer);
			
			Boolean res = (Boolean) callService(request);
			
			return buildResponse(res);
        } catch (RestException re) {
            throw re;
		} catch (Exception e) {
			throw new RestException(getMethodName(0), context, e.getLocalizedMessage(), e);
		}
	}
	
	/**
	* Get product categories
	* 
	* @param params Request parameters, the sValue is the channel code
	* @return List<ApiCategory>
	* @throws RestException  
	*/
	public ApiResponse<List<ApiCategory>> getCategories(RequestParameters params) {
		try {
			JSONObject pathParams = new JSONObject();
			// sValue fills the channel_code path parameter; the reply is a JSON array read as
			// List<ApiCategory> through a collection type.
			pathParams.put("channel_code", params.getSValue());
			
			MetroRestRequest request = buildRequest(ApiMethodEnum.getCategories, params, pathParams, null, null);
			request.setSuccessConsumer(createSuccessConsumer(om.getTypeFactory().constructCollectionType(List.class, ApiCategory.class)));
			
			List<ApiCategory> res = (List<ApiCategory>) callService(request);
			
			return buildResponse(res);
        } catch (RestException re) {
            throw re;
		} catch (Exception e) {
			throw new RestException(getMethodName(0), context, e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Runs retrieveMarkets once against a fixed base URI with credentials set inline and the
	 * current time in seconds; the result is ignored.
	 */
	public static void main(String[] args) throws Exception {
		APIServer apiServer=new APIServer("https://service-multimarket-central.sandbox.infra.metro-markets.cloud");
		
		RequestParameters params = new RequestParameters();
		params.setClientKey("YOUR_CLIENT_KEY");
        params.setClientSecret("YOUR_CLIENT_SECRET");
        params.setTimestampSec(System.currentTimeMillis()/1000);
       
        apiServer.retrieveMarkets(params);
	}
}
