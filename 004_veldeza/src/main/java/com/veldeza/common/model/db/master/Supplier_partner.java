/*
 * Converts this partner's inherited JSON setting to and from a SupplierPartnerSetting object with
 * Jackson. The getter first fills a missing setting with an empty JSON object. If a conversion
 * fails, the error is logged: the getter then returns null, and the setter leaves the stored node
 * unchanged.
 */
package com.veldeza.common.model.db.master;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.json.SupplierPartnerSetting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class Supplier_partner.
 */
public class Supplier_partner extends Entity_partner {
	
	private static final Logger logger = LoggerFactory.getLogger(Supplier_partner.class);
	/**
	 * Initialize setting if missing and get it converted to a SupplierPartnerSetting
	 */
	public SupplierPartnerSetting _settingAsPOJO() {
		if (setting == null){
			// Starting from {} rather than null means conversion works on an empty object.
			setting = JsonNodeFactory.instance.objectNode();
		}
		try {
			ObjectMapper mapper = new ObjectMapper();		
			return mapper.convertValue(setting,SupplierPartnerSetting.class);
		} catch (Exception ex) {
			logger.error("error parsing setting for supplier_partner {}: {}", this.getId(), setting, ex);
		}
		// Reached only when conversion threw, so callers must handle a null result.
		return null;
	}
	
	/**
	 * Set new Setting as Object
	 *
	 * @param setting
	 */
	public void _settingAsPOJO(SupplierPartnerSetting setting) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			this.setting = mapper.convertValue(setting, ObjectNode.class);
		} catch (Exception ex) {
			// The assignment above never ran, so the previous setting node stays in place.
			logger.error("error parsing object for supplier_partner {}: {}", this.getId(), setting, ex);
		}
	}
		
}
