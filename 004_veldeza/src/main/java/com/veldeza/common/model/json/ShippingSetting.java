/*
 * Holds a shipping configuration parsed from JSON: two marketplace strings and a list of
 * per-option details. parse first checks the input's shape, then reads the two strings, then
 * builds one ShippingSettingDetail from each element of the details array. Each parse replaces any
 * earlier list.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.ArrayList;
import java.util.List;

public class ShippingSetting extends ParsedEntity {
	
	List<ShippingSettingDetail> details;
	String marketplace_rule;
	String marketplace_fulfillment_channel;
	
	
	public ShippingSetting() {
		
	}
	public ShippingSetting(JsonNode definition) {
		super(definition);
	}
	
	
	public String getMarketplace_rule() {
		return marketplace_rule;
	}
	public void setMarketplace_rule(String marketplace_rule) {
		this.marketplace_rule = marketplace_rule;
	}
	
	/**
	 * Creates an empty list on first use, so callers never get null and can add to the returned
	 * list directly.
	 */
	public List<ShippingSettingDetail> getDetails() {
		if(details == null) details = new ArrayList<ShippingSettingDetail>();
		return details;
	}
	public void setDetails(List<ShippingSettingDetail> details) {
		this.details = details;
	}
	
	
	
	public String getMarketplace_fulfillment_channel() {
		return marketplace_fulfillment_channel;
	}
	public void setMarketplace_fulfillment_channel(
			String marketplace_fulfillment_channel) {
		this.marketplace_fulfillment_channel = marketplace_fulfillment_channel;
	}
	@Override
	public void parse(JsonNode n) {
		
		// These checks run before any field is assigned. A null node, a missing details field or a
		// non-array details field throws and leaves the object unchanged.
		if(null == n) throw new RuntimeException("Input json node can't be null");
		
		// should have details
		if(!n.has("details")) throw new RuntimeException("Input json must have a details field: json is "+n.toString());
		if(!n.get("details").isArray()) throw new RuntimeException("Input json details field must be an array: json is "+n.toString());
		this.marketplace_rule = ParsedEntity.parseString(n, "marketplace_rule");
		this.marketplace_fulfillment_channel = ParsedEntity.parseString(n, "marketplace_fulfillment_channel");
		this.details = new ArrayList<ShippingSettingDetail>();
		
		// The cast relies on the isArray check above. An empty array gives an empty details list.
		ArrayNode arr = (ArrayNode) n.get("details");
		for(JsonNode _n : arr) {
			// Each element is passed to the definition constructor, so its handling follows
			// ShippingSettingDetail and ParsedEntity.
			this.details.add(new ShippingSettingDetail(_n));
		}
		
	}
	
	/**
	 * Sets fixed values: exactly one detail, filled by its own dummyValues, and empty strings for
	 * both marketplace fields.
	 */
	public void dummyValues() throws Exception {
		this.details = new ArrayList<ShippingSettingDetail>();
		ShippingSettingDetail ssd = new ShippingSettingDetail(null);
		ssd.dummyValues();
		details.add(ssd);
		this.marketplace_rule = "";
		this.marketplace_fulfillment_channel = "";
	}
	
}
