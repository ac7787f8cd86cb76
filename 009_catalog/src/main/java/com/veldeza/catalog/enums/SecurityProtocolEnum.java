/*
 * Enum of security protocol names, each holding a string field; fromField returns the constant
 * whose field equals the given string, or null when none matches.
 */
package com.veldeza.catalog.enums;

public enum SecurityProtocolEnum {
	bearer_rest("bearer_rest");
	
	private final String field;
	
	private SecurityProtocolEnum(String field){
		this.field = field;
	}
	
	public static SecurityProtocolEnum fromField(String field){
		for(SecurityProtocolEnum t : SecurityProtocolEnum.values()){
			if(t.getField().equals(field)) return t;
		}
		return null;
	}

	public String getField() {
		return field;
	}
}
