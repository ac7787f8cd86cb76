/*
 * Carries the header of one order for feedback handling: id, buyer id and name, order code, order
 * and feedback dates, a modified stamp, and the feedbacks as a parsed JSON tree. Every member is a
 * getter or setter, and only the feedbacks setter transforms its input, parsing JSON text into the
 * stored tree.
 */
package com.veldeza.marketplace.getFeedback;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.common.model.db.WithIdAndModified;
import com.veldeza.common.model.db.company.CompanyTable;

import java.io.IOException;
import java.util.Date;

public class GetFeedback_order_head implements CompanyTable , WithIdAndModified {
	/**
	 * id starts at 0 and buyer_user_id and code start as empty strings; the dates, feedbacks and
	 * buyer_name start null.
	 */
	private Long id = 0L;
	private String buyer_user_id = "";
	private Date modified = null;
	private JsonNode feedbacks = null;
	private Date feedbacks_date = null;
	private Date date_order = null;
	
	private String code ="";
	private String buyer_name;
	
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getBuyer_user_id() {
		return buyer_user_id;
	}

	public void setBuyer_user_id(String buyer_user_id) {
		this.buyer_user_id = buyer_user_id;
	}

	public JsonNode getFeedbacks() {
		return feedbacks;
	}

	/**
	 * Null or empty text is parsed as an empty JSON object; text that fails to parse stores null
	 * instead of throwing.
	 */
	public void setFeedbacks(String feedbacks) {
		if(feedbacks == null  || feedbacks.equals(""))
			feedbacks = "{}";
		ObjectMapper mapper = new ObjectMapper();
	    JsonNode actualObj;
		try {
			actualObj = mapper.readTree(feedbacks);
		} catch (IOException e) {
			actualObj = null;
			
		}			
		this.feedbacks = actualObj;
	}

	

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Date getDate_order() {
		return date_order;
	}

	public void setDate_order(Date date_order) {
		this.date_order = date_order;
	}

	public Date getFeedbacks_date() {
		return feedbacks_date;
	}

	public void setFeedbacks_date(Date feedbacks_date) {
		this.feedbacks_date = feedbacks_date;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	public String getBuyer_name() {
		return buyer_name;
	}

	public void setBuyer_name(String buyer_name) {
		this.buyer_name = buyer_name;
	}

	

	
	
}
