/*
 * Holds one scope's rate-limit state: status, calls still available, last refill, ban end, and two
 * text columns that hold JSON arrays of epoch millis. Lombok exposes the raw strings, while the
 * list accessors convert through JsonColumns.MAPPER. Callers read a fresh list, change it and
 * write it back with the matching one-argument overload.
 */
package com.veldeza.common.model.db.master;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.veldeza.common.model.JsonColumns;
import com.veldeza.common.model.db.WithIdAndModified;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Rate limit state of one scope (sr_master.api_rate_limit); timestamps and violations are JSON arrays of epoch millis.
 */
@Getter
@Setter
public class Api_rate_limit implements MasterTable, WithIdAndModified {

	public enum STATUS {
		ALLOWED,
		RATE_LIMITED,
		SUSPENDED,
		BANNED
	}

	/**
	 * Keeps the element type for Jackson so array entries are read as Long, which a plain
	 * List.class would not convey.
	 */
	private static final TypeReference<List<Long>> LONG_LIST = new TypeReference<>() {
	};

	private Long id = 0L;
	private String scope;
	private STATUS status;
	private Long available_call;
	private LocalDateTime last_refill;
	private String timestamps;
	private String violations;
	private LocalDateTime banned_until;
	private String extra_data;
	private Date created;
	private Date modified;

	/**
	 * A new, modifiable list; empty when the column is blank.
	 */
	public List<Long> timestampsAsList() {
		return toList(timestamps, "timestamps");
	}

	/**
	 * Replaces the whole column. For example, [1700, 1800] is stored as "[1700,1800]" and null is
	 * stored as "[]".
	 */
	public void timestampsAsList(List<Long> values) {
		this.timestamps = toJson(values);
	}

	public List<Long> violationsAsList() {
		return toList(violations, "violations");
	}

	public void violationsAsList(List<Long> values) {
		this.violations = toJson(values);
	}

	private List<Long> toList(String json, String column) {
		if (json == null || json.isBlank()) {
			return new ArrayList<>();
		}
		try {
			List<Long> res = JsonColumns.MAPPER.readValue(json, LONG_LIST);
			// A JSON null literal yields null from Jackson and is turned into an empty list. The
			// copy keeps the result modifiable whatever list type Jackson returned.
			return res == null ? new ArrayList<>() : new ArrayList<>(res);
		} catch (JsonProcessingException e) {
			// Invalid JSON fails loudly with the column name, row id and raw text; it is not
			// treated as an empty list.
			throw new IllegalStateException("invalid " + column + " for api_rate_limit " + id + ": " + json, e);
		}
	}

	private static String toJson(List<Long> values) {
		try {
			return JsonColumns.MAPPER.writeValueAsString(values == null ? List.of() : values);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException(e);
		}
	}
}
