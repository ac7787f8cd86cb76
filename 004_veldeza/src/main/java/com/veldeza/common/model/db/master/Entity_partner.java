/*
 * Abstract base for records that tie a partner id to a reference id and a code, with a JSON
 * settings object. setSetting parses raw text into that object, and blank text, the literal "null"
 * or unparsable text yield an empty object (the last case is logged). getSetting creates an empty
 * object lazily, so it never returns null.
 */
package com.veldeza.common.model.db.master;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.EntityBase;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Entity_partner extends EntityBase implements MasterTable {
	private static final Logger logger = LoggerFactory.getLogger( Entity_partner.class );

	private Long partner;
	private Long reference;
	private String code = "";
	/**
	 * Transient, so default Java serialization skips it; getSetting returns this same node, so
	 * edits made by callers change the record.
	 */
	protected transient ObjectNode setting = null;

	public Long getPartner() {
		return partner;
	}

	public void setPartner(Long partner) {
		this.partner = partner;
	}

	public Long getReference() {
		return reference;
	}

	public void setReference(Long sr_service) {
		this.reference = sr_service;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public ObjectNode getSetting() {
		if (setting == null) {
			setting = JsonNodeFactory.instance.objectNode();
		}
		return setting;
	}

	public void setSetting(String setting) {
		if (StringUtils.isBlank(setting) || setting.equals("null")) {
			this.setting = JsonNodeFactory.instance.objectNode();
			return;
		}
		try {
			ObjectMapper mapper = new ObjectMapper();
			this.setting = mapper.readValue(setting, ObjectNode.class);
		} catch (Exception e) {
			logger.error("error reading setting for entity_partner {}: {}", getId(), setting, e);
			this.setting = JsonNodeFactory.instance.objectNode();
		}
	}
}
