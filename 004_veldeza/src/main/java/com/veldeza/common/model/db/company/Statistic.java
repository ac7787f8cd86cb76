package com.veldeza.common.model.db.company;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.common.model.db.WithIdAndModified;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cached statistic of a type: content is the computed JSON, valid until expire.
 */
public class Statistic implements CompanyTable, WithIdAndModified {

	private static final Logger logger = LoggerFactory.getLogger(Statistic.class);

	private Long id = 0L;
	private String statistic_type = "";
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
		this.content = toJsonNode(content, "content");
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

	/**
	 * Blank text or "null" gives null; unparsable JSON is logged and gives null.
	 */
	private JsonNode toJsonNode(String text, String column) {
		if (StringUtils.isBlank(text) || text.equals("null")) {
			return null;
		}
		try {
			return new ObjectMapper().readTree(text);
		} catch (Exception ex) {
			logger.error("error reading {} for statistic {}: {}", column, getId(), text, ex);
			return null;
		}
	}
}
