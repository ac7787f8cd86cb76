/*
 * Wraps a driver-info JSON object and keeps a history list under its history field.
 * addHistoryDriver reads the stored history, replaces any entry with the same action and
 * description, and writes the list back as an array. cleanHistoryDriver resets the field to an
 * empty object.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DriverInfoWithHistory<T> extends ObjectNodeWrapper{
	
	private final static Logger logger = LoggerFactory.getLogger(DriverInfoWithHistory.class);
	
	public enum Property{		
		history;
	}
	
	public DriverInfoWithHistory(ObjectNode driverInfo) {
		super(driverInfo);
	}

	

	public void addHistoryDriver(HistoryRecord<T> record) {
		
		JsonNode history = null;
		
		try {
			if(this.data.hasNonNull(Property.history.toString())) {
				history = om.convertValue(this.data.get(Property.history.toString()), JsonNode.class);				
			}
		}catch(Exception ex){
			// unreadable history: start from an empty one
		}
		
		if(history == null) {
			history = om.createObjectNode();
		}
		List<HistoryRecord<T>> records = null; 
		try {
			// Accepts either a bare array or an object whose supplier field holds the array. An
			// empty object, as left by cleanHistoryDriver, has no supplier field and so yields an
			// empty list.
			if(history.isArray()) {
				records = om.convertValue(history, new TypeReference<List<HistoryRecord<T>>>() {});
			}else{
				records = om.convertValue(history.get("supplier"), new TypeReference<List<HistoryRecord<T>>>() {});
			}			
		} catch (Exception e1) {
			logger.error("unable to deserialize driver_info history", e1);
		}
		if(records == null) {
			records = new ArrayList<>();
		}
		// An entry with an equal action and a case-insensitively equal description is removed
		// first, so adding it again moves it to the end with the new data.
		records.removeIf(r -> r.getAction().compareTo(record.getAction()) == 0 && 
				r.getDescription().compareToIgnoreCase(record.getDescription()) == 0);
		records.add(record);
		this.data.set(Property.history.toString(), om.valueToTree(records));

	}
	public void cleanHistoryDriver(){		
		this.data.set(Property.history.toString(), om.createObjectNode());
	}

	
}
