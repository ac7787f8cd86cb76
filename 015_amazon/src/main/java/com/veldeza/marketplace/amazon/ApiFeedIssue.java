/*
 * Holds one issue from an Amazon feed result as six strings (row, identifier, item code, error
 * code, error type, message) plus, for SP-API issues, the issue's full JSON. Instances come from
 * the positional constructor, from a text row through build, or from an SP-API report issue.
 * getValue reads fields back by the same column enum the row constructor writes with, and the
 * static comparator orders issues by severity.
 */
package com.veldeza.marketplace.amazon;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.veldeza.amazon_api.sp_api.SpApiFeedProcessingReportIssue;
import com.veldeza.marketplace.amazon.enums.AmzFeedResultColumnEnum;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiFeedIssue {

	private static final Logger logger = LoggerFactory.getLogger(ApiFeedIssue.class);

	/**
	 * Orders by error type, ignoring case: null issues first, then null or empty types, then any
	 * other type, then warning, then error or errore last. Two distinct types that are neither
	 * warning nor error compare as 0. Example: types [Error, "", Warning, info] sort to ["", info,
	 * Warning, Error].
	 */
	public static Comparator<? super ApiFeedIssue> comparator_for_error_type = (a, b) -> {
		if (a == b) return 0;
		if (a == null && b == null) return 0;
		if (a == null) return -1;
		if (b == null) return 1;
		var aError = a.getErrorType();
		var bError = b.getErrorType();
		if (Strings.isNullOrEmpty(aError) && Strings.isNullOrEmpty(bError)) return 0;
		if (Strings.isNullOrEmpty(aError)) return -1;
		if (Strings.isNullOrEmpty(bError)) return 1;

		aError = aError.toLowerCase();
		bError = bError.toLowerCase();

		if (aError.equals(bError)) return 0;
		// when a is error, a is after b
		if (aError.equals("error") || aError.equals("errore")) return 1;
		else if (bError.equals("error") || bError.equals("errore")) return -1;
		else if (aError.equals("warning")) return 1;
		else if (bError.equals("warning")) return -1;
		return 0;
	};

	private String row;
	private String code;
	private String itemCode;
	private String errorCode;
	private String errorType;
	private String errorMsg;
	/**
	 * Only the SP-API constructor sets this; it stays null for issues built from text rows or when
	 * serialisation fails.
	 */
	private JSONObject rawObject;


	public ApiFeedIssue(String itemRow, String itemIdentifier, String orderItemCode, String errorCode, String errorType, String errorMsg) {
		this.row = itemRow;
		this.code = itemIdentifier;
		this.itemCode = orderItemCode;
		this.errorCode = errorCode;
		this.errorType = errorType;
		this.errorMsg = errorMsg;
	}

	/**
	 * Column position i fills the field chosen by columns.get(i). resultFields needs at least as
	 * many entries as columns, extra trailing entries are ignored, and fields without a column
	 * stay null. Example: columns [ROW, ERROR_MSG] with fields ["7", "bad", "x"] set only row and
	 * message.
	 */
	public ApiFeedIssue(String[] resultFields, List<AmzFeedResultColumnEnum> columns) {
		for (int i=0;i<columns.size();i++) {
			var col = columns.get(i);
			switch(col) {
			case CODE:
				this.code = resultFields[i];
				break;
			case ERROR_CODE:
				this.errorCode = resultFields[i];
				break;
			case ERROR_MSG:
				this.errorMsg = resultFields[i];
				break;
			case ERROR_TYPE:
				this.errorType = resultFields[i];
				break;
			case ITEM_CODE:
				this.itemCode = resultFields[i];
				break;
			case ROW:
				this.row = resultFields[i];
				break;
			}
		}
	}
	
	public ApiFeedIssue(SpApiFeedProcessingReportIssue issue) {
		// messageId is optional, so row stays null when it is absent; otherwise 12 becomes "12".
		if (issue.getMessageId() != null) this.row = Integer.toString(issue.getMessageId().intValue());
		this.errorCode = issue.getCode();
		this.errorType = issue.getSeverity().toString();
		this.errorMsg = issue.getMessage();
		try {
			// Jackson round-trip into a JSONObject so toJSONObject can return the report's own
			// fields; a failure is logged and construction still completes.
			var objectMapper = new ObjectMapper();
			var jsonString = objectMapper.writeValueAsString(issue);
			this.rawObject = new JSONObject(jsonString);
		} 
		catch (JsonProcessingException e) {
			logger.error("Cannot deserialize amazon feed processing report issue", e);
		}
	}

	public String getItemRow() {
		return this.row;
	}

	public String getItemIdentifier() {
		return this.code;
	}

	public String getOrderItemCode() {
		return this.itemCode;
	}

	public String getErrorCode() {
		return this.errorCode;
	}

	public String getErrorType() {
		return this.errorType;
	}

	public String getErrorMsg() {
		return this.errorMsg;
	}

	/**
	 * A constant with no case here reaches the exception.
	 */
	public Object getValue(AmzFeedResultColumnEnum col) {
		switch (col) {
		case ROW:
			return this.row;
		case CODE:
			return this.code;
		case ERROR_CODE:
			return this.errorCode;
		case ERROR_MSG:
			return this.errorMsg;
		case ERROR_TYPE:
			return this.errorType;
		case ITEM_CODE:
			return this.itemCode;
		}
		throw new RuntimeException("AmzFeedResultColumnEnum not exists");
	}

	@Override
	public int hashCode() {
		// Uses the same six fields as equals; rawObject is left out of both, so SP-API issues with
		// equal mapped fields are equal even when their raw JSON differs.
		return Objects.hash(this.row, this.code, this.itemCode, this.errorCode, this.errorType, this.errorMsg); 
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		if (obj == this) return true;
		
		if (!(obj instanceof ApiFeedIssue)) return false;
		ApiFeedIssue ext = (ApiFeedIssue)obj;

		// StringUtils.compare is null-safe and treats two nulls as equal, so unset fields match
		// each other.
		if (StringUtils.compare(this.row, ext.row)!= 0) return false;
		if (StringUtils.compare(this.code, ext.code)!= 0) return false;
		if (StringUtils.compare(this.itemCode, ext.itemCode)!= 0) return false;
		if (StringUtils.compare(this.errorCode, ext.errorCode)!= 0) return false;
		if (StringUtils.compare(this.errorType, ext.errorType)!= 0) return false;
		if (StringUtils.compare(this.errorMsg, ext.errorMsg)!= 0) return false;

		return true;
	}


	@Override
	public String toString() {
		var objectMapper = new ObjectMapper();
		try {
			return objectMapper.writeValueAsString(this);
		} 
		catch (JsonProcessingException e) {
			return "-error-";
		}
	}
	
	public JSONObject getRawObject() {
		return this.rawObject;
	}
	
	public JSONObject toJSONObject() {
		// Returns the stored rawObject reference itself, so caller changes show in later calls;
		// otherwise builds a fresh object from Jackson output, and any failure gives null.
		if (this.rawObject != null) return this.rawObject;
		try {
			var objectMapper = new ObjectMapper();
			var jsonString = objectMapper.writeValueAsString(this);
			return new JSONObject(jsonString);
		}
		catch (Exception e) { return null; }
	}

	/**
	 * A five-field row is read by position whatever columns says; any other length goes through
	 * the column mapping.
	 */
	public static ApiFeedIssue build(String[] resultFields, List<AmzFeedResultColumnEnum> columns) {
		if (resultFields.length==5) {
			// fixed five-column format: row, identifier, error code, error type, message
			var itemRow = resultFields[0];
			var itemIdentifier = resultFields[1];
			String orderItemCode = null;
			var errorCode = resultFields[2];
			var errorType = resultFields[3];
			var errorMsg = resultFields[4];
			return new ApiFeedIssue(itemRow, itemIdentifier, orderItemCode, errorCode, errorType, errorMsg);
		}
		
		return new ApiFeedIssue(resultFields, columns);
	}
}
