/*
 * Holds the responsible-persons section for JSON exchange: a list of persons plus a fromCatalog
 * flag. Jackson ignores unknown properties, omits a null list and writes snake_case names such as
 * person_list.
 */
package com.veldeza.common.gpsr;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class GpsrResponsiblePersons {
	/**
	 * The limit of 5 in the description is not checked here; the setter accepts a list of any
	 * size, or null.
	 */
	@JsonPropertyDescription("list of responsible person (max 5)")
	private List<GpsrResponsiblePerson> personList;
	/**
	 * Primitive, so it is always written, defaulting to false.
	 */
	private boolean fromCatalog;

	public List<GpsrResponsiblePerson> getPersonList() {
		return personList;
	}
	public void setPersonList(List<GpsrResponsiblePerson> personList) {
		this.personList = personList;
	}
	public boolean isFromCatalog() {
		return fromCatalog;
	}
	public void setFromCatalog(boolean fromCatalog) {
		this.fromCatalog = fromCatalog;
	}
	
	
}
