/*
 * Wraps one AsyncSessionData and converts it to and from its JSON string, treating a non-blank
 * request id as a wait for a reply. Parsing and printing both swallow errors, so a bad string
 * yields empty data rather than an exception.
 */
package com.veldeza.marketplace;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class AsyncSessionDataManager {

    private final AsyncSessionData asyncSessionData;
    
	public AsyncSessionDataManager(String data) {
		this.asyncSessionData = fromString(data);
	}
	
	public AsyncSessionDataManager(AsyncSessionData asyncSessionData) {
		Preconditions.checkNotNull(asyncSessionData);
		this.asyncSessionData = asyncSessionData;
	}
	
	public static AsyncSessionDataManager empty() {
		return new AsyncSessionDataManager(new AsyncSessionData());
	}
	
	/**
	 * A null argument falls back to empty() rather than failing the null check in the constructor.
	 */
	public static AsyncSessionDataManager of(AsyncSessionData data) {
		if (data == null) 
			return empty();
		return new AsyncSessionDataManager(data);
	}
    
    public AsyncSessionData getAsyncSessionData() {
        return asyncSessionData;
    }
	
	/**
	 * Any failure, including malformed or empty text, gives a fresh bean with no request id.
	 */
	public AsyncSessionData fromString(String data) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			return mapper.readValue(data, AsyncSessionData.class);
		} catch (Exception ex) {
			return new AsyncSessionData();
		}
	}
	
	
    public String toString() {
        try {
            ObjectMapper mapper = new ObjectMapper();
            JSONObject json = new JSONObject(mapper.writeValueAsString(asyncSessionData));
            // An empty bean prints as {} with length 0, so it becomes ""; fed back to fromString,
            // that fails to parse and again gives empty data.
            return json.length() > 0 ? json.toString() : "";
        }
        catch(Exception e) {
        	return "error converting session data";
        }
    }
    
    
    public Boolean isWaitingForResponse() {
		// Blank counts as absent: null, "" or "  " all give false.
		return StringUtils.isNotBlank(asyncSessionData.getRequestId());
	}
	
	public void setRequestId(String requestId) {
		asyncSessionData.setRequestId(requestId);
	}
	
	public String getRequestId() {
		return asyncSessionData.getRequestId();
	}
}
