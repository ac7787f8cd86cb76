package com.veldeza.supplier.bigbuy.rest.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Field visibility lets Jackson set id without a setter, while attributes still goes through the
 * custom setter below.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility= JsonAutoDetect.Visibility.ANY)
public class BigBuyVariation {
	

	private int id; // The variation's ID associated to the product

	private List <Integer> attributes = new ArrayList <> () ;  // The ids of the attributes that define the variation



	public int getId() {
		return id;
	}

	public List<Integer> getAttributes() {
		return attributes;
	}

	// BigBuy returns a list of maps. So we just keep the ids as a List <Integer>
	public void setAttributes(List<Map <String,Integer>> attributeList) {
		for (Map <String,Integer> att: attributeList  ) {
			if (att.containsKey("id") ) {
				attributes.add(att.get("id"));
			}
		}
	}
}
