/*
 * Calls a shipping-label REST service. Each public method builds a RestRequest for one
 * QaplaApiMethodEnum entry, attaches a success consumer that parses the reply and a throttling
 * consumer, then hands the request to the inherited callService. The success consumer maps the
 * JSON found under the method's data key with the shared mapper om and turns any result other than
 * OK into a QaplaException. A BaseException passes through the public methods unchanged, while any
 * other exception is wrapped in a RestException. DELETE requests that carry a payload are rebuilt
 * so the payload goes out as a JSON body.
 */
package com.veldeza.courier.qapla.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.common.io.CharStreams;
import com.veldeza.common.SrHttpError;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.rest.HttpDeleteWithBody;
import com.veldeza.common.rest.RestProvider;
import com.veldeza.common.rest.RestRequest;
import com.veldeza.common.rest.exceptions.RestException;
import com.veldeza.courier.CourierException;
import com.veldeza.courier.qapla.enums.QaplaApiErrorEnum;
import com.veldeza.courier.qapla.enums.QaplaApiMethodEnum;
import com.veldeza.courier.qapla.enums.QaplaCourierEnum;
import com.veldeza.courier.qapla.enums.QaplaResponseStatusEnum;
import com.veldeza.courier.qapla.exceptions.QaplaException;
import com.veldeza.courier.qapla.json.QaplaShipmentsDeserializer;
import com.veldeza.marketplace.MpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QaplaApi extends RestProvider {

	private static final Logger logger = LoggerFactory.getLogger(QaplaApi.class);
	
	/**
	 * Default address used by the no-argument constructor.
	 */
	private static final String wsUri = "https://api.qapla.it/";
	
	/**
	 * Label passed to each RestRequest and to the RestException and CourierException instances
	 * raised here.
	 */
	private final String context = "QaplàApi";

	/**
	 * Fallback wait in milliseconds, returned by the throttling consumer whenever no positive wait
	 * is computed.
	 */
	private Integer refillingRateMilliSeconds = 1000;

	/**
	 * Registers the custom QaplaShipments deserializer on the inherited mapper, so every response
	 * type with a QaplaShipments field, such as GetShipmentResponse, is read through it.
	 */
	public QaplaApi(String uri) {
	    super(uri);
	    SimpleModule simpleModule = new SimpleModule();
	    simpleModule.addDeserializer(QaplaShipments.class,  new QaplaShipmentsDeserializer());
	    om.registerModule(simpleModule);
	}
	
	public QaplaApi() {
		this(wsUri);
	}

	/**
	 * Builds the consumer that reads the whole body as text, parses it as JSON and maps the value
	 * under the method's data key to responseType. A parse or mapping failure becomes a
	 * RestException whose message ends with the raw body, which helps when diagnosing a bad reply.
	 */
	private <T> RestRequest.SuccessConsumer<T> createSuccessConsumer(QaplaApiMethodEnum method, Class<T> responseType){
		return (HttpResponse response) -> {
            try (InputStream is = response.getEntity().getContent()) {
                String resultAsString = CharStreams.toString(new InputStreamReader(is));
                T res = null;
                String msgError ;
                
                try{
                	JSONObject json = new JSONObject(resultAsString);
                	res = om.readValue(MpUtils.getObjIfSet(json, method.getDataKey()).toString(), responseType);
                }catch(Exception e){
					msgError =  e.getLocalizedMessage() + "\n" + resultAsString;
                	throw new RestException(context,context,msgError);
                }
                
				// The cast below needs a QaplaResponse, so a null result or any other type is
				// refused.
				if (res == null || !(res instanceof QaplaResponse)) throw new RestException(context, context, "unknown response type");
                
                QaplaResponse basicResponse = (QaplaResponse)res;
                // A null result also counts as a failure, because OK.equals(null) is false. The
                // code is the name of the matching QaplaApiErrorEnum when the first error entry is
                // recognised, otherwise "<method> failed". throwQaplaException always throws, so
                // res is returned only on OK.
                if(!QaplaResponseStatusEnum.OK.equals(basicResponse.getResult())){
                	String error = basicResponse._error0();
					QaplaApiErrorEnum errorCode = QaplaApiErrorEnum.create(error);
					throwQaplaException(errorCode != null ? errorCode.toString() : method.toString() + " failed" ,
                			method.getEndPoint() + ": #QAPLA ERROR# : " + error,
                			basicResponse.getError());

                }

                return res;
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
        };
	}
	
    /**
     * Returns how many milliseconds to wait; the wait header argument is not read. between(now,
     * last) is positive only when the last request date lies ahead of now. For example, a date 300
     * ms ahead gives 300, while a past or null date gives 1000. An exception leaves the value as
     * computed so far.
     */
    private RestRequest.ThrottlingConsumer throttlingConsumer = (request, httpWaitHeader) -> {
    	long waitingTime = 0;
    	
    	try {
    		waitingTime = this.getLastRequestDate() != null ? ChronoUnit.MILLIS.between(LocalDateTime.now(), this.getLastRequestDate()) : 0;
    		
    		if (waitingTime <= 0) waitingTime = this.refillingRateMilliSeconds;
    	} catch (Exception e) {
    	}
		
        return waitingTime;
    };
    
    /**
     * A URL set on the method enum takes precedence over the server URL. Query params given as a
     * JSONObject are used as they are, and any other object is written with om and parsed back
     * into a JSONObject.
     */
    private RestRequest buildRequest(QaplaApiMethodEnum apiMethod, JSONObject pathParams, Object queryParams, Object payload) throws Exception{
    	String url = StringUtils.isNotBlank(apiMethod.getUrl()) ? apiMethod.getUrl() : this.urlApiServer;
        RestRequest request = new RestRequest(context , this.getMethodName(1) , apiMethod.getHttpMethod(), apiMethod.getFullEndPoint(), apiMethod.getDataKey() , url);

        if(queryParams!= null) {
        	if(queryParams instanceof JSONObject) {
        		request.setQueryParams((JSONObject) queryParams);
        	}else {
        		request.setQueryParams(new JSONObject(om.writeValueAsString(queryParams)));
        	}
        }
        if(payload != null) request.setPayload(payload);
        if(pathParams != null) request.setPathParams(pathParams);
        
    	return request;
    }
    
    
    /**
     * Same steps as the other public calls: build the request, set the consumers, call the
     * service. BaseException is rethrown untouched, and anything else becomes a RestException
     * named after this method.
     */
    public CreateLabelResponse createLabel(CreateLabelRequest payload) throws Exception {
        try{
            RestRequest request = buildRequest(QaplaApiMethodEnum.createLabel, null, null, payload);
            request.setSuccessConsumer(createSuccessConsumer(QaplaApiMethodEnum.createLabel, CreateLabelResponse.class));
            request.setThrottlingConsumer(this.throttlingConsumer);

            return (CreateLabelResponse) callService(request);
        }catch (BaseException re) {
        	throw re;
        }catch(Exception e){
            throw new RestException(getMethodName(0), context , e.getLocalizedMessage() ,e);
        }
    }
 
	public GetLabelResponse getLabel(QaplaQueryParameters params) throws Exception {
		try{
			RestRequest request = buildRequest(QaplaApiMethodEnum.getLabel, null, params, null);
			request.setSuccessConsumer(createSuccessConsumer(QaplaApiMethodEnum.getLabel, GetLabelResponse.class));
			request.setThrottlingConsumer(this.throttlingConsumer);
			
			return (GetLabelResponse) callService(request);
		}catch (BaseException re) {
			throw re;
		}catch(Exception e){
			throw new RestException(getMethodName(0), context , e.getLocalizedMessage() ,e);
		}
	}
	
	public DeleteLabelResponse deleteLabel(DeleteLabelRequest payload) throws Exception {
		try{
			RestRequest request = buildRequest(QaplaApiMethodEnum.deleteLabel, null, null, payload);
			request.setSuccessConsumer(createSuccessConsumer(QaplaApiMethodEnum.deleteLabel, DeleteLabelResponse.class));
			request.setThrottlingConsumer(this.throttlingConsumer);
			
			return (DeleteLabelResponse) callService(request);
		}catch (BaseException re) {
			throw re;
		}catch(Exception e){
			throw new RestException(getMethodName(0), context , e.getLocalizedMessage() ,e);
		}
	}
	
	public QaplaResponse deleteShipment(DeleteShipmentRequest payload) throws Exception {
		try{
			RestRequest request = buildRequest(QaplaApiMethodEnum.deleteShipment, null, null, payload);
			request.setSuccessConsumer(createSuccessConsumer(QaplaApiMethodEnum.deleteShipment, QaplaResponse.class));
			request.setThrottlingConsumer(this.throttlingConsumer);
			
			return (QaplaResponse) callService(request);
		}catch (BaseException re) {
			throw re;
		}catch(Exception e){
			throw new RestException(getMethodName(0), context , e.getLocalizedMessage() ,e);
		}
	}
	
	public ConfirmLabelResponse confirmLabel(ConfirmLabelRequest payload) throws Exception {
		try{
			// Couriers routed to the newer confirmation endpoint; the list is rebuilt on every
			// call.
			List<QaplaCourierEnum> enabledCouriers_1_3 = Arrays.asList(
					QaplaCourierEnum.ARCO_SPEDIZIONI,
					QaplaCourierEnum.BRT,
					QaplaCourierEnum.CRONO_POSTE,
					QaplaCourierEnum.DHL_PARCEL_SPAIN,
					QaplaCourierEnum.FEDEX,
					QaplaCourierEnum.FERCAM_LOGISTICS,
					QaplaCourierEnum.GLS,
					QaplaCourierEnum.LICCARDI_TRASPORTI,
					QaplaCourierEnum.POSTE_ITALIANE,
					QaplaCourierEnum.SDA,
					QaplaCourierEnum.SEUR,
					QaplaCourierEnum.TIPSA,
					QaplaCourierEnum.TWS_EXPRESS_COURIER,
					QaplaCourierEnum.UPS
			);
			
			// A courier outside the list, or a null courier, goes to confirmLabel_1_2. A null
			// confirmLabel fails here and ends up wrapped in a RestException.
			QaplaApiMethodEnum apiMethod = enabledCouriers_1_3.contains(payload.getConfirmLabel().getCourier()) ?
					QaplaApiMethodEnum.confirmLabel : QaplaApiMethodEnum.confirmLabel_1_2;
			
			RestRequest request = buildRequest(apiMethod, null, null, payload);
			request.setSuccessConsumer(createSuccessConsumer(apiMethod, ConfirmLabelResponse.class));
			request.setThrottlingConsumer(this.throttlingConsumer);
			
			return (ConfirmLabelResponse) callService(request);
		}catch (BaseException re) {
			throw re;
		}catch(Exception e){
			throw new RestException(getMethodName(0), context , e.getLocalizedMessage() ,e);
		}
	}
	
	public QaplaShipments getShipment(QaplaQueryParameters params) throws Exception {
		try{
			RestRequest request = buildRequest(QaplaApiMethodEnum.getShipment, null, params, null);
			request.setSuccessConsumer(createSuccessConsumer(QaplaApiMethodEnum.getShipment, GetShipmentResponse.class));
			request.setThrottlingConsumer(this.throttlingConsumer);
			
			// Only the shipments part is returned, so the count in the response is dropped.
			GetShipmentResponse response = (GetShipmentResponse) callService(request);
			return response.getShipments();
		}catch (BaseException re) {
			throw re;
		}catch(Exception e){
			throw new RestException(getMethodName(0), context , e.getLocalizedMessage() ,e);
		}
	}

	/**
	 * Declared void but always throws, passing an empty string as the second argument.
	 */
	private void throwQaplaException(String code, String msg, Map<String, String> mapErrors) throws CourierException {
		throw new QaplaException(code, "", msg, mapErrors);
	}

	/**
	 * Raises a CourierException whose message holds the text from
	 * SrHttpError.printAsHttpErrorMessage for this request and response.
	 */
	protected void throwException(HttpUriRequest request, HttpResponse response) throws CourierException {
		SrHttpError httpError = new SrHttpError(request, response);
        String msg = "QaplàApi " + " request failed:\n" + httpError.printAsHttpErrorMessage();
        throw new CourierException(context, context, msg);
    }

	
	@Override
	protected HttpRequestBase createDeleteRequest(URI uri, RestRequest requestParams) {

		// Without a payload, the plain DELETE from the superclass is used.
		if(requestParams.getPayload()==null) return super.createDeleteRequest(uri, requestParams);

		HttpDeleteWithBody request = new HttpDeleteWithBody(uri);

		String value;
		// A JSONObject payload is written with toString, and any other payload with om. A
		// serialization failure becomes an unchecked exception naming the payload's class.
		if(requestParams.getPayload() instanceof JSONObject){
			JSONObject jsonObject = (JSONObject) requestParams.getPayload();
			value = jsonObject.toString();
		}else {
			try {
				value = om.writeValueAsString(requestParams.getPayload());
			}catch (JsonProcessingException jpe){
				throw new RuntimeException("on QaplaApi.createDeleteRequest unable to transform payload of type " +
						requestParams.getPayload().getClass() + " to json string",jpe);
			}

		}

		HttpEntity entity = new StringEntity(value, ContentType.APPLICATION_JSON);
		request.setEntity(entity);
		return request;
	}
}
