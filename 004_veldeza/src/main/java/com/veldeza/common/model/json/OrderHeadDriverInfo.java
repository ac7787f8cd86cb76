/*
 * Gives structured access to an order head's driver_info JSON, split into two top-level objects,
 * "order" and "upload_status", each holding the keys listed in Property. The request and response
 * helpers record payloads with timestamps in Date.toString form. Saving a new request clears the
 * previous response. The order's id, code and channel code are kept only to build the error
 * message when a root entry cannot be read as an object.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.db.company.Order_head;

import java.util.Date;

public class OrderHeadDriverInfo extends ObjectNodeWrapper {
	
	private final Long order_head_id;
	private final String order_head_code;
	private final String order_head_channel_code;
	public static enum Root {
		ORDER("order"),
		UPLOAD_STATUS("upload_status"),
		;
		private String key;
		Root(String key){
			this.key = key;
		}
		public String getKey() {
			return key;
		}
		
	}
	public static enum Property {
		STATUS_REQUEST_PAYLOAD(Root.UPLOAD_STATUS,"request_payload"),
		STATUS_REQUEST_DATE(Root.UPLOAD_STATUS,"request_date"),
		STATUS_RESPONSE_PAYLOAD(Root.UPLOAD_STATUS,"response_payload"),
		STATUS_RESPONSE_DATE(Root.UPLOAD_STATUS,"response_date"),
		ROW_INDEX(Root.UPLOAD_STATUS,"order_head_row_idx"),
		FORCE_UPDATE_STATUS(Root.UPLOAD_STATUS,"ForceUpdateStatus"),
		
		ORDER_RESPONSE_PAYLOAD(Root.ORDER,"response_payload"),
		ORDER_RESPONSE_DATE(Root.ORDER,"response_date"),
		ORDER_DOWNLOAD_ERROR(Root.ORDER,"response_error"),
		;
		private String key;
		private Root root;
		Property(Root root, String key){
			this.key = key;
			this.root = root;
		}
		public String getKey() {
			return key;
		}
		public Root getRoot() {
			return root;
		}
		
	}
	
	public OrderHeadDriverInfo(Order_head order_head) {
		super(order_head.getDriver_info());
		order_head_id = order_head.getId();
		order_head_code = order_head.getCode();
		order_head_channel_code = order_head.getChannel_code();
	}
	
	/**
	 * With createIfNotExists true, a missing root becomes an empty object stored in data;
	 * otherwise a missing root returns null. An existing non-object value fails the cast and is
	 * rethrown with the order identifiers and the whole pretty-printed data.
	 */
	public ObjectNode get(Root root, Boolean createIfNotExists) {
		try {
			if(!data.has(root.getKey()) && Boolean.TRUE.equals(createIfNotExists)) {
				data.set(root.getKey(), om.createObjectNode());
			}
			return (ObjectNode)data.get(root.getKey());
		}catch(RuntimeException re) {
			throw new RuntimeException("Unable to get property "+root.getKey()+" from driver_data for order "+order_head_id+"|"+order_head_code+"|"+order_head_channel_code+". data was: \n"+data.toPrettyString(),re);
		}
	}
	public void set(Root root, ObjectNode obj) {
		data.set(root.getKey(), obj);
	}
	
	public Integer getSubProperty(Property prop, Integer defaultValue) {
		try {
			// Reading through here creates the root object if it is missing, so even a failed
			// lookup can add an empty entry. A missing key or a non-numeric value yields
			// defaultValue.
			ObjectNode subData = get(prop.getRoot(),true);
			return subData.get(prop.getKey()).asInt(defaultValue);
		}catch(Exception e) {
			return defaultValue;
		}
	}
	
	public void setSubProperty(Property prop, Integer value) {
		ObjectNode subData = get(prop.getRoot(),true);
		subData.put(prop.getKey(),value);
	}
	
	public void setSubProperty(Property prop, String value) {
		ObjectNode subData = get(prop.getRoot(),true);
		subData.put(prop.getKey(),value);		
	}
	
	/**
	 * get, set, has and pop by Property use only the key and ignore its root, so they act on the
	 * top level: set(ROW_INDEX, 5) writes data.order_head_row_idx, not
	 * upload_status.order_head_row_idx.
	 */
	public <T> T get(Property prop, T value) {
		return getProperty(prop.getKey(),value);
	}
	public <T> void set (Property prop,T value) {
		setProperty(prop.getKey(),value);
	}
	
	public Boolean has(Property prop) {
		return has(prop.getKey());
	}

	public Integer popSubProperty(Property prop, Integer defaultValue) {
		try {
			ObjectNode subData = get(prop.getRoot(), true);
			// remove returns null for an absent key, and the exception from dereferencing it is
			// caught, so a missing entry yields defaultValue.
			return subData.remove(prop.getKey()).asInt(defaultValue);
		}catch(Exception e) {
			return defaultValue;
		}
	}


	public Integer pop(Property prop, Integer value) {
		return pop(prop.getKey(),value);
	}

	public void saveRequestStatus(String payload) {
		ObjectNode upload_status = get(Root.UPLOAD_STATUS,true);
		upload_status.put(Property.STATUS_REQUEST_PAYLOAD.getKey(),payload);
		upload_status.put(Property.STATUS_REQUEST_DATE.getKey(),new Date().toString());
		// The response fields are cleared after each new request so that an earlier request's
		// response is not left beside it.
		resetResponseStatus();
	}
	
	public void resetRequestStatus() {
		ObjectNode obj = get(Root.UPLOAD_STATUS,true);
		obj.remove(Property.STATUS_REQUEST_PAYLOAD.getKey());
		obj.remove(Property.STATUS_REQUEST_DATE.getKey());
	}
	
	public void resetResponseStatus() {
		ObjectNode obj = get(Root.UPLOAD_STATUS,true);
		obj.remove(Property.STATUS_RESPONSE_PAYLOAD.getKey());
		obj.remove(Property.STATUS_RESPONSE_DATE.getKey());
	}
	
	public void saveResponseStatus(String payload) {
		ObjectNode upload_status = get(Root.UPLOAD_STATUS,true);
		upload_status.put(Property.STATUS_RESPONSE_PAYLOAD.getKey(),payload);
		upload_status.put(Property.STATUS_RESPONSE_DATE.getKey(),new Date().toString());
	}
	public void saveResponseOrder(String payload) {
		ObjectNode upload_status = get(Root.ORDER,true);
		upload_status.put(Property.ORDER_RESPONSE_PAYLOAD.getKey(),payload);
		upload_status.put(Property.ORDER_RESPONSE_DATE.getKey(),new Date().toString());
	}

}
