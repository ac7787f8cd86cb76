/*
 * Extracts BigBuy error fields from a failed HTTP response: the body taken from SrHttpError is
 * parsed as JSON, and its message, code and request_id values are kept for APIServer's error
 * formatting.
 */
package com.veldeza.supplier.bigbuy.rest;

import com.veldeza.common.CommonUtils;
import com.veldeza.common.SrHttpError;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiHttpError extends SrHttpError {

	private final static Logger logger = LoggerFactory.getLogger(ApiHttpError.class);

	private final String message;
	private final String code;
	private final String requestId;

	public ApiHttpError(HttpUriRequest request, HttpResponse response) {
		super(request, response);

		String _message = null;
		String _scode = null;
		String _requestId = null;


		// Any failure, such as a non-JSON body, is logged and leaves the fields null; the finally
		// block assigns all three final fields on every path.
		try {
			String strResponse = getResponse();

			JSONObject json = new JSONObject(strResponse);
			_message = CommonUtils.getStringIfSet(json, "message");
			_scode = CommonUtils.getStringIfSet(json, "code");
			_requestId = CommonUtils.getStringIfSet(json, "request_id");
		}
		catch(Exception ex) {
			logger.error("Error reading eprice response from response {}", ex);
		}
		finally {
			code = _scode;
			message = _message;
			requestId = _requestId;
		}
	}

	public String getMessage() {
		return message;
	}

	public String getCode() {
		return code;
	}

	public String getRequestId() {
		return requestId;
	}

}
