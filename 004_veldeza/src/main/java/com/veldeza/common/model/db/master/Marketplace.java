/*
 * Marketplace row with code, name, description, type, timestamps, a JSON array of areas and a JSON
 * settings object. Both JSON setters take raw text and fall back to an empty node on blank or bad
 * input, logging the error. Both JSON getters create empty nodes lazily, so neither returns null.
 * The _settingAsPOJO pair converts setting to and from MarketplaceSetting through Jackson
 * convertValue.
 */
package com.veldeza.common.model.db.master;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.json.MarketplaceSetting;

import java.io.IOException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Marketplace implements MasterTable {
	private static final Logger logger = LoggerFactory.getLogger( Marketplace.class );

	/**
	 * String values meant for marketplace_type, which starts as NONE.
	 */
	public static final class MARKETPLACE_TYPE {
		public static final String NONE = "none";
		public static final String MULTI_SELLER = "multi_seller";
		public static final String SINGLE_SELLER = "single_seller";
		public static final String COMPARATOR = "comparator";
	}

	private Long id = 0L;
	private String code = "";
	/**
	 * Unlike setting, areas is not transient and is created lazily by getAreas.
	 */
	private ArrayNode areas = null;
	private String name = "";
	private String description = "";
	private String marketplace_type = MARKETPLACE_TYPE.NONE;
	private Date created = null;
	private Date modified = null;
	private transient ObjectNode setting;


	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public ArrayNode getAreas() {
		if ( areas == null )
			areas = JsonNodeFactory.instance.arrayNode();
		return areas;
	}

	/**
	 * Only null or "" count as empty here; a parsed root that is not an array, such as "{}" or
	 * "null", fails the cast and is replaced by an empty array after logging.
	 */
	public void setAreas(String areas) {
		if ( areas == null || areas.equals("")) {
			this.areas = JsonNodeFactory.instance.arrayNode();
			return;
		}
		try {
			ObjectMapper mapper = new ObjectMapper();
			this.areas = (ArrayNode) mapper.readTree(areas);
		} catch ( IOException | ClassCastException e ) {
			logger.error("error reading areas for marketplace id [{}] code [{}]: {}", getId(), getCode(), areas, e );
			this.areas = JsonNodeFactory.instance.arrayNode();
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMarketplace_type() {
		return marketplace_type;
	}

	public void setMarketplace_type(String marketplace_type) {
		this.marketplace_type = marketplace_type;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	public ObjectNode getSetting() {
		if ( setting == null ) {
			setting = JsonNodeFactory.instance.objectNode();
		}
		return setting;
	}

	/**
	 * The literal text "null" is treated like blank input; text that is not a JSON object fails
	 * readValue and becomes an empty object after logging.
	 */
	public void setSetting(String setting) {
		if ( StringUtils.isBlank( setting) || setting.equals("null") ) {
			this.setting = JsonNodeFactory.instance.objectNode();
			return;
		}
		try {
			ObjectMapper mapper = new ObjectMapper();
			this.setting = mapper.readValue(setting, ObjectNode.class);
		} catch ( Exception e ) {
			logger.error("error reading setting for marketplace {}: {}", getId(), setting, e );
			this.setting = JsonNodeFactory.instance.objectNode();
		}
	}

	/**
	 * Returns null when conversion fails, so callers must check; an empty setting converts to a
	 * MarketplaceSetting holding that class's defaults.
	 */
	public MarketplaceSetting _settingAsPOJO() {
		if (setting == null)
			setting = JsonNodeFactory.instance.objectNode();
		try {
			ObjectMapper mapper = new ObjectMapper();
			return mapper.convertValue( setting, MarketplaceSetting.class );
		} catch (Exception ex) {
			logger.error("error parsing setting for marketplace {}: {}", getId(), setting, ex );
			return null;
		}
	}

	/**
	 * On failure setting keeps its previous value and the error is only logged.
	 */
	public void _settingAsPOJO(MarketplaceSetting setting) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			this.setting = mapper.convertValue( setting, ObjectNode.class );
		} catch (Exception ex) {
			logger.error("error parsing object for marketplace {}: {}", getId(), setting, ex );
		}
	}
}
