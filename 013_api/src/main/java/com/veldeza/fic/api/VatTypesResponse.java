/*
 * Maps a reply whose data key holds an array into a list of FicVatType, with snake_case names,
 * unknown keys skipped on read and a null list left out on write.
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
public class VatTypesResponse {

	private List<FicVatType> data;

	public List<FicVatType> getData() {
		return data;
	}

	public void setData(List<FicVatType> data) {
		this.data = data;
	}

}
