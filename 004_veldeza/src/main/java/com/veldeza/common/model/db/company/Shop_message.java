/*
 * Holds one message tied to a shop: sender and recipient, subject and body, an order code, dates,
 * integer flags and two JSON trees for order and message details. Most accessors store values as
 * given; the two JSON setters parse text into Jackson trees, and setOrigin interns the origin
 * text. It has id and modified accessors like the other company rows but implements only
 * CompanyTable, so it cannot be passed where a WithIdAndModified is required.
 */
package com.veldeza.common.model.db.company;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Date;

public class Shop_message implements CompanyTable {
		
	private Long id = 0L;
	private Long shop = 0L;
	private String message_id = "";
	private String order_code = "";
	private JsonNode order_info = null;
	private Date message_date = null;
	private Date expiration_date = null;
	/**
	 * The four is_ flags are Integers that start at 0; their setters accept any value, including
	 * null.
	 */
	private Integer is_read = 0;
	private Integer is_replied = 0;
	private Integer is_response_allowed = 0;
	private Integer is_response_public = 0;
	private String message = "";
	private JsonNode message_info = null;
	private String subject = "";
	private String from_email = "";
	private String from_name = "";
	private String to_email = "";
	private String to_name = "";
	/**
	 * Starts as ORIGIN.NONE; setOrigin accepts any text, including values outside ORIGIN.
	 */
	private String origin  = ORIGIN.NONE;
	private Date created = null;
	private Date modified = null;
	
	public static final class ORIGIN{
		public static final String NONE="none";
		public static final String VELDEZA="veldeza";
		public static final String MARKETPLACE="marketplace";
	} 
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	
	public Long getShop() {
		return shop;
	}
	
	public void setShop(Long shop) {
		this.shop = shop;
	}
	public String getMessage_id() {
		return message_id;
	}
	public void setMessage_id(String message_id) {
		this.message_id = message_id;
	}

	public String getOrder_code() {
		return order_code;
	}

	public void setOrder_code(String order_code) {
		this.order_code = order_code;
	}

	public JsonNode getOrder_info() {
		return order_info;
	}

	/**
	 * Null or empty text becomes "{}" and parses to an empty object. Text that fails to parse
	 * leaves order_info null, and the IOException is dropped. Valid JSON of any kind is kept as
	 * parsed, so an array stays an array rather than being forced into an object.
	 */
	public void setOrder_info(String _order_info) {
		if(_order_info==null || _order_info.equals("")) _order_info="{}";
		ObjectMapper mapper = new ObjectMapper();
		JsonNode actualObj = null;
		try {
			actualObj = mapper.readTree(_order_info);
		} catch (IOException e) {
		}
		this.order_info=actualObj;
	}

	public Date getMessage_date() {
		return message_date;
	}

	public void setMessage_date(Date message_date) {
		this.message_date = message_date;
	}

	public Date getExpiration_date() {
		return expiration_date;
	}

	public void setExpiration_date(Date expiration_date) {
		this.expiration_date = expiration_date;
	}

	public Integer getIs_read() {
		return is_read;
	}

	public void setIs_read(Integer is_read) {
		this.is_read = is_read;
	}

	public Integer getIs_replied() {
		return is_replied;
	}

	public void setIs_replied(Integer is_replied) {
		this.is_replied = is_replied;
	}

	public Integer getIs_response_allowed() {
		return is_response_allowed;
	}

	public void setIs_response_allowed(Integer is_response_allowed) {
		this.is_response_allowed = is_response_allowed;
	}

	public Integer getIs_response_public() {
		return is_response_public;
	}

	public void setIs_response_public(Integer is_response_public) {
		this.is_response_public = is_response_public;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public JsonNode getMessage_info() {
		return message_info;
	}

	/**
	 * Same parsing as setOrder_info: empty input gives an empty object, and unparsable input gives
	 * null.
	 */
	public void setMessage_info(String _message_info) {
		if(_message_info==null || _message_info.equals("")) _message_info="{}";
		ObjectMapper mapper = new ObjectMapper();
		JsonNode actualObj = null;
		try {
			actualObj = mapper.readTree(_message_info);
		} catch (IOException e) {
		}
		this.message_info=actualObj;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getFrom_email() {
		return from_email;
	}

	public void setFrom_email(String from_email) {
		this.from_email = from_email;
	}

	public String getFrom_name() {
		return from_name;
	}

	public void setFrom_name(String from_name) {
		this.from_name = from_name;
	}

	public String getTo_email() {
		return to_email;
	}

	public void setTo_email(String to_email) {
		this.to_email = to_email;
	}

	public String getTo_name() {
		return to_name;
	}

	public void setTo_name(String to_name) {
		this.to_name = to_name;
	}

	public String getOrigin() {
		return origin;
	}

	/**
	 * Interning makes equal origin texts share one String instance, the same instance as the
	 * matching ORIGIN literal. Null is stored as null rather than falling back to ORIGIN.NONE.
	 */
	public void setOrigin(String origin) {
		if (origin==null)this.origin=null;
		else this.origin= origin.intern();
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
	
}
