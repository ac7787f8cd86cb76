/*
 * Maps a shop catalog, by its id, to category names at three catalog levels and three shop levels,
 * plus a shop category id, a channel category, a tax code and a JSON tree of channel templates.
 * Only setChannel_templates does more than store a value: it parses text into a tree, and once it
 * has run the field is never null. The other accessors keep whatever they are given, including
 * null.
 */
package com.veldeza.common.model.db.company;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.veldeza.common.model.db.WithIdAndModified;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Shop_category_map implements  CompanyTable,WithIdAndModified {
	/**
	 * Used only to report channel template text that fails to parse.
	 */
	private static final Logger logger = LoggerFactory.getLogger(Shop_category_map.class);	
	private Long id = 0L;
	private Long shop_catalog = 0L;
	/**
	 * Null until setChannel_templates runs; after that it always holds a tree.
	 */
	private JsonNode channel_templates = null;
	private String catalog_category1 = "";
	private String catalog_category2 = "";
	private String catalog_category3 = "";
	private String shop_category1 = "";
	private String shop_category2 = "";
	private String shop_category3 = "";
	private String shop_category_id = "";
	private String channel_category = "";
	private String tax_code = "";
	private Date created = null;
	private Date modified = null;
	
	@Override
	public Long getId() {
		return id;
	}
	@Override
	public void setId(Long id) {
		this.id = id;
	}
	public Long getShop_catalog() {
		return shop_catalog;
	}
	public void setShop_catalog(Long shop_catalog) {
		this.shop_catalog = shop_catalog;
	}
	public JsonNode getChannel_templates() {
		return this.channel_templates;
	}
	/**
	 * Null, empty text and the literal text "null" all give an empty object, so a JSON null token
	 * never reaches the tree. Any other text is parsed as is, so arrays and scalars are kept. On
	 * any parse error it logs the id, the raw text and the exception, then falls back to an empty
	 * object. The logged id is whatever setId stored before this call, which is 0 if setId has not
	 * run yet.
	 */
	public void setChannel_templates(String channel_templates){
		
		if(channel_templates==null || channel_templates.equals("") || channel_templates.equals("null")) {
			this.channel_templates = JsonNodeFactory.instance.objectNode();
		}else{
			try {
				ObjectMapper mapper = new ObjectMapper();
				this.channel_templates = mapper.readTree(channel_templates);
			} catch(Exception e ) {
				logger.error("error on channel_templates for id {}: {}",getId(), channel_templates ,e);
				this.channel_templates = JsonNodeFactory.instance.objectNode();
			}			
		}
	}
	public String getCatalog_category1() {
		return catalog_category1;
	}
	public void setCatalog_category1(String catalog_category1) {
		this.catalog_category1 = catalog_category1;
	}
	public String getCatalog_category2() {
		return catalog_category2;
	}
	public void setCatalog_category2(String catalog_category2) {
		this.catalog_category2 = catalog_category2;
	}
	public String getCatalog_category3() {
		return catalog_category3;
	}
	public void setCatalog_category3(String catalog_category3) {
		this.catalog_category3 = catalog_category3;
	}
	public String getShop_category1() {
		return shop_category1;
	}
	public void setShop_category1(String shop_category1) {
		this.shop_category1 = shop_category1;
	}
	public String getShop_category2() {
		return shop_category2;
	}
	public void setShop_category2(String shop_category2) {
		this.shop_category2 = shop_category2;
	}
	public String getShop_category3() {
		return shop_category3;
	}
	public void setShop_category3(String shop_category3) {
		this.shop_category3 = shop_category3;
	}	
	
	public String getShop_category_id() {
		return shop_category_id;
	}

	public void setShop_category_id(String shop_category_id) {
		this.shop_category_id = shop_category_id;
	}
	
	public String getChannel_category() {
		return channel_category;
	}

	public void setChannel_category(String channel_category) {
		this.channel_category = channel_category;
	}	
	
	public String getTax_code() {
		return tax_code;
	}
	public void setTax_code(String tax_code) {
		this.tax_code = tax_code;
	}
	
	public Date getCreated() {
		return created;
	}
	public void setCreated(Date created) {
		this.created = created;
	}
	@Override
	public Date getModified() {
		return modified;
	}
	@Override
	public void setModified(Date modified) {
		this.modified = modified;
	}	
}
