/*
 * Wraps a list of FicUserCompany entries in a companies property, with snake_case names, unknown
 * keys ignored and nulls omitted. FicUserCompaniesDeserializer, where it is used, fills the list
 * from a data array instead.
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
public class FicUserCompanies {

	private List<FicUserCompany> companies;

	public List<FicUserCompany> getCompanies() {
		return companies;
	}

	public void setCompanies(List<FicUserCompany> companies) {
		this.companies = companies;
	}
}
