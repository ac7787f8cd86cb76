/*
 * Holds one shop row: the ids linking it to a company, channel and credential, a status and use
 * marker, and four JSON documents that arrive as text and are kept as parsed Jackson trees. Each
 * JSON setter takes a String and parses it, so a row mapper can hand over raw column text while
 * callers read trees through the getters. The setting tree and the three templates behave
 * differently on bad input: setting always ends up as an object, while a template whose text fails
 * to parse is left null.
 */
package com.veldeza.common.model.db.company;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.db.WithIdAndModified;

import java.io.IOException;
import java.util.Date;

public class Shop implements CompanyTable ,WithIdAndModified {

	private Long id = 0L;
	private Long company = 0L;
	private Long channel = 0L;
	private Long credential = 0L;
	/**
	 * Starts as STATUS.NONE; setStatus stores any text, so values outside STATUS are not rejected.
	 */
	private String status ="none";
	private String name ="";
	private String description="";
	/**
	 * Stays null until getSetting or setSetting runs; reading it through getSetting means callers
	 * never see null.
	 */
	private ObjectNode setting = null;
	
	/**
	 * The three templates stay null until their setters run, and also after a setter receives text
	 * that fails to parse.
	 */
	private JsonNode product_template = null;
	private JsonNode listing_template = null;
	private JsonNode order_template = null;
	
	private String used_for="none"; //post_sales, pre_sales, none
	private Date modified = null;
	private Date created = null;


	public static final class STATUS{
		public static final String NONE="none";
		public static final String ACTIVE="active";
		public static final String DISABLED="disabled";
		public static final String BLOCKED="blocked";
	}

	public static final class USED_FOR{
		public static final String NONE="none";
		public static final String POST_SALES="post_sales";
		public static final String PRE_SALES="pre_sales";
	}
	
	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	public Long getCompany() {
		return company;
	}
	public void setCompany(Long company) {
		this.company = company;
	}
	public Long getChannel() {
		return channel;
	}
	public void setChannel(Long channel) {
		this.channel = channel;
	}
	
	
	public Long getCredential() {
		return credential;
	}
	public void setCredential(Long credential) {
		this.credential = credential;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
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

	/**
	 * Lazily creates and keeps an empty object, so the result is never null and changes made to
	 * the returned node stay on this shop.
	 */
	public ObjectNode getSetting() {
		if (setting==null) setting = JsonNodeFactory.instance.objectNode();
		return setting;
	}

	/**
	 * Each call replaces the whole tree, including a node that getSetting handed out earlier, so
	 * callers holding the old node no longer edit this shop's setting.
	 */
	public void setSetting(String _setting) {
		if(_setting == null || _setting.equals("")){
			setting = JsonNodeFactory.instance.objectNode();
		} else{
			try{
				ObjectMapper mapper = new ObjectMapper();
				// Text that is not a JSON object, like unparsable text, falls back to an
				// empty object.
				JsonNode node = mapper.readTree(_setting);
				this.setting = node instanceof ObjectNode ? (ObjectNode) node : JsonNodeFactory.instance.objectNode();
			} catch(IOException e){
				setting = JsonNodeFactory.instance.objectNode();
			}
		}
	}

	public JsonNode getProduct_template() {
		return product_template;
	}

	/**
	 * Null or empty text becomes "{}", an empty object. Text that fails to parse is dropped with
	 * its IOException and leaves the field null, so getProduct_template can return null even after
	 * this call. Valid JSON of any kind is kept as parsed, so "[1,2]" stays an array node.
	 */
	public void setProduct_template(String _product_template) {
		if(_product_template==null || _product_template.equals("")) _product_template="{}";
		ObjectMapper mapper = new ObjectMapper();
		JsonNode actualObj = null;
		try {
			actualObj = mapper.readTree(_product_template);
		} catch (IOException e) {
		}
		product_template=actualObj;
	}

	public JsonNode getListing_template() {
		return listing_template;
	}

	/**
	 * Same parsing as setProduct_template: empty input gives an empty object, and unparsable input
	 * gives null.
	 */
	public void setListing_template(String _listing_template) {
		if(_listing_template==null || _listing_template.equals("")) _listing_template="{}";
		ObjectMapper mapper = new ObjectMapper();
		JsonNode actualObj = null;
		try {
			actualObj = mapper.readTree(_listing_template);
		} catch (IOException e) {
		}
		this.listing_template=actualObj;
	}		
	
	
	public JsonNode getOrder_template() {
		return order_template;
	}

	/**
	 * Same parsing as setProduct_template, applied to the order template.
	 */
	public void setOrder_template(String _order_template) {
		if(_order_template==null || _order_template.equals("")) _order_template="{}";
		ObjectMapper mapper = new ObjectMapper();
		JsonNode actualObj = null;
		try {
			actualObj = mapper.readTree(_order_template);
		} catch (IOException e) {
		}
		this.order_template=actualObj;
	}

	public String getUsed_for() {
		return used_for;
	}

	public void setUsed_for(String used_for) {
		this.used_for = used_for;
	}

	@Override
	public Date getModified() {
		return modified;
	}

	@Override
	public void setModified(Date modified) {
		this.modified = modified;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}
}
