/*
 * Lists the sales regions, each with a channel code and a two-letter country, so several regions
 * can share a country (ES_MAIN and ES_IB). JSON writes a region as its constant name and reads it
 * back through fromChannelCode.
 */
package com.veldeza.marketplace.metro.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum RegionEnum {
	DE_MAIN("DE_MAIN","DE"),
	ES_MAIN("ES_MAIN","ES"),
	ES_IB("ES_IB","ES"),
	IT_MAIN("IT_MAIN","IT"),
	PT_MAIN("PT_MAIN","PT"),
	NL_MAIN("NL_MAIN","NL"),
	FR_MAIN("FR_MAIN","FR");
	
	private final String channelCode;
	private final String country;

	RegionEnum(String channelCode,String country) {
	    this.channelCode = channelCode;
	    this.country=country;
	}

	@JsonValue
	public String getValue() {
	    return this.toString();
	}

	@JsonCreator
	public static RegionEnum fromChannelCode(String code) {
	    for (RegionEnum e : values()) {
	        if(e.channelCode.compareToIgnoreCase(code) == 0){
	            return e;
	        }
	    }
		return null;
	}

	public String getChannelCode() {
		return channelCode;
	}

	public String getCountry() {
		return country;
	}

}
