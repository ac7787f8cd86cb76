/*
 * Holds a list of FicPaymentMethodFull read from or written to a JSON object whose entries sit
 * under a top-level data key, ignoring unknown keys on read and leaving out a null list on write.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class FicPaymentMethodsFullResponse {

	private List<FicPaymentMethodFull> data;

	public List<FicPaymentMethodFull> getData() {
		return data;
	}

	public void setData(List<FicPaymentMethodFull> data) {
		this.data = data;
	}

}
