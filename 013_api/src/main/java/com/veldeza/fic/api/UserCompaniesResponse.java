/*
 * Holds a user companies reply whose data value is bound to FicUserCompanies. That type stores a
 * companies list, so unless FicUserCompaniesDeserializer is applied, the data object needs a
 * companies key.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class UserCompaniesResponse {

	private FicUserCompanies data;

	public FicUserCompanies getData() {
		return data;
	}

	public void setData(FicUserCompanies data) {
		this.data = data;
	}
}
