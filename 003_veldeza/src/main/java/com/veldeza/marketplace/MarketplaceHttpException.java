/*
 * Carries the response code, request method and URL of a failed HTTP call alongside the code,
 * context and message handled by MarketplaceException. Constructors take these values from a live
 * HttpURLConnection, from an SrHttpError, or directly from the caller. The connection path does
 * not rethrow lookup failures: it logs them and stores -1 or a null URI instead. errorLogging is
 * filled only when an SrHttpError comes with a separate message.
 */
package com.veldeza.marketplace;

import com.veldeza.common.SrHttpError;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MarketplaceHttpException extends MarketplaceException {
	
	final private static Logger logger=LoggerFactory.getLogger(MarketplaceHttpException.class);
	
	private static final long serialVersionUID=1L;
	
	final private int responseCode;
	final private String requestMethod;
	final private URI url;
		
	/**
	 * Holds the printed SrHttpError text only for the constructor that takes both a message and an
	 * SrHttpError; null otherwise.
	 */
	private String errorLogging;
	
	/**
	 * Same as the full connection constructor with no payload and no request properties in the
	 * message.
	 */
	public MarketplaceHttpException(String code,String context,HttpURLConnection conn){
		this(code, context, conn, null, null);
	}
	
	/**
	 * The message is the printed SrHttpError; URI.create throws IllegalArgumentException if its
	 * URL string is not a valid URI.
	 */
	public MarketplaceHttpException(String code,String context,SrHttpError srHttpError){
		super(code,context,srHttpError.printAsHttpErrorMessage());
		
		this.responseCode=srHttpError.getResponseCode();
		this.requestMethod=srHttpError.getRequestMethod();
		this.url=URI.create(srHttpError.getUrl());
	}

	public MarketplaceHttpException(String code,String context,HttpURLConnection conn,JSONObject payload,Map<String,List<String>> requestProperties){
		super(code,context,MpUtils.getHttpErrorMessage(conn,payload,requestProperties));
		
		// If reading the status throws IOException, the code becomes -1 so the exception can still
		// be built.
		int _responseCode;
		try {
			_responseCode = conn.getResponseCode();
		} catch (IOException ioe) {
			logger.error("error extracting response code from HttpURLConnection",ioe);
			_responseCode=-1;
		}
		this.responseCode=_responseCode;
		
		this.requestMethod=conn.getRequestMethod();
		
		// Stays null when the connection URL cannot be converted to a URI; callers of getUrl must
		// allow for null.
		URI _url=null;
		try{
			_url=conn.getURL().toURI();
		} catch (URISyntaxException e) {
			logger.error("Unable to transform url ["+conn.getURL()+"] to uri",e);
		}
		this.url=_url;
	}
	
	public MarketplaceHttpException(String code,String context, String message,int responseCode,String requestMethod, URI url){
		super(code, context, message);
		this.responseCode=responseCode;
		this.requestMethod=requestMethod;
		this.url=url;
	}

	public MarketplaceHttpException(String code,String context, String message,int responseCode,String requestMethod, URI url,Throwable t){
		super(code, context, message, t);
		this.responseCode=responseCode;
		this.requestMethod=requestMethod;
		this.url=url;
	}
	
	/**
	 * The caller's message goes to the superclass while the printed SrHttpError is kept apart in
	 * errorLogging.
	 */
	public MarketplaceHttpException(String code, String context,String errorMessage, SrHttpError srHttpError) {
		super(code, context, errorMessage);
		this.responseCode=srHttpError.getResponseCode();
		this.requestMethod=srHttpError.getRequestMethod();
		this.url=URI.create(srHttpError.getUrl());
		this.errorLogging=srHttpError.printAsHttpErrorMessage();
	}
		
	public int getResponseCode() {
		return responseCode;
	}

	public String getRequestMethod() {
		return requestMethod;
	}

	public URI getUrl() {
		return url;
	}

	public String getErrorLogging() {
		return errorLogging;
	}
}
