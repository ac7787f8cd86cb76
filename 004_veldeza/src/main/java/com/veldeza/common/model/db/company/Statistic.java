/*
 * Holds one statistic row: a type, a JSON content tree parsed from column text, an expire date and
 * timestamps.
 */
package com.veldeza.common.model.db.company;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.common.model.JsonColumns;
import com.veldeza.common.model.db.WithIdAndModified;

import java.util.Date;

/**
 * Cached statistic of a type: content is the computed JSON, valid until expire.
 */
public class Statistic implements CompanyTable, WithIdAndModified {

	private Long id = 0L;
	private String statistic_type = "";
	/**
	 * content stays null until setContent runs, and getContent has no empty-tree fallback, so
	 * readers must check for null.
	 */
	private JsonNode content = null;
	private Date expire = null;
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

	public String getStatistic_type() {
		return statistic_type;
	}

	public void setStatistic_type(String statistic_type) {
		this.statistic_type = statistic_type;
	}

	public JsonNode getContent() {
		return content;
	}

	public void setContent(String content) {
		// The id passed is the one held when this setter runs, which is 0 before setId.
		this.content = JsonColumns.parse(content, null, "statistic.content", getId());
	}

	public Date getExpire() {
		return expire;
	}

	public void setExpire(Date expire) {
		this.expire = expire;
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
