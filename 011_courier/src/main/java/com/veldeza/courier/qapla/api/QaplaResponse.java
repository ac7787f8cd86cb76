/*
 * Status and error map shared by all responses. QaplaApi treats any status other than OK as a
 * failure and uses _error0 for the message.
 */
package com.veldeza.courier.qapla.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.veldeza.courier.qapla.enums.QaplaResponseStatusEnum;
import com.veldeza.courier.qapla.json.ErrorArrayOrStringDeserializer;

import java.util.Map;

import org.apache.commons.collections.MapUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class QaplaResponse {
	
	private QaplaResponseStatusEnum result;
	
	/**
	 * Filled by ErrorArrayOrStringDeserializer instead of the default map binding.
	 */
	@JsonDeserialize(using = ErrorArrayOrStringDeserializer.class) 
	private Map<String, String> error;

	public void setResult(QaplaResponseStatusEnum result) {
		this.result = result;
	}

	public void setError(Map<String, String> error) {
		this.error = error;
	}

	public QaplaResponseStatusEnum getResult() {
		return result;
	}

	public Map<String, String> getError() {
		return error;
	}
	
	/**
	 * Returns the entry under "0" when there is one, otherwise the whole map's toString, and null
	 * when the map is null or empty. For example, {"0":"bad key"} gives "bad key" and {"x":"y"}
	 * gives "{x=y}".
	 */
	public String _error0() {
		String result = null;
		if(MapUtils.isNotEmpty(this.error)) {
			if(this.error.containsKey("0")) {
				result = this.error.get("0");
			}else {
				//something unknown happened...show the entire thing
				result = this.error.toString();
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the entry stored under code, or null when the map is empty or lacks that key.
	 */
	public String _error(String code) {
		String result = null;
		if(MapUtils.isNotEmpty(this.getError()))
			if(this.getError().containsKey(code))
				result = this.getError().get(code);
		return result;
	}
}
