/*
 * Holds the product safety section for JSON exchange: a component text plus lists of pictograms
 * and statements drawn from the nested enums. Each typed list has a Raw string list stored beside
 * it, with nothing in the class keeping the two in step. fromCatalog is a plain flag. Jackson
 * ignores unknown properties, omits null fields and writes snake_case names such as
 * pittograms_raw.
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
public class GpsrProductSafety {
	/**
	 * The pittograms list accepts only these two constants; pictograms outside them can only be
	 * kept in pittogramsRaw.
	 */
	public enum ProductSafetyPittogram
	{
		CE_MARK,
		NOT_SUITABLE_FOR_YOUNG_CHILDREN
	};
	
	/**
	 * Allowed values for the statements list; free text belongs in statementsRaw.
	 */
	public enum ProductSafetyStatement
	{
		ZERO_TO_THREE_YEAR_OLD_RESTRICTION,
		CHILDREN_RESTRICTION_WARNING,
		ROUND_BATTERY_WARNING,
		USE_UNDER_ADULT_SUPERVISION_WARNING,
		USE_WITH_PROTECTION_NOT_ON_PUBLIC_ROAD_WARNING,
		CONTAIN_A_TOY_ADULT_SUPERVISION_SUGGESTED,
		REMOVE_WHEN_CHILD_START_TO_CRAWL,
		USE_IN_THE_WATER_UNDER_SUPERVISION,
		TOY_IS_NOT_PROTECTIVE_EQUIPMENT,
		CONTAIN_FRAGRANCE_CAN_CAUSE_ALLERGIES,
		FOR_DOMESTIC_USE_ONLY
	};

	@JsonPropertyDescription("Component information")
	private String component;

	/**
	 * The limit of 2 in the description is not checked here; the setter accepts a list of any
	 * size, or null.
	 */
	@JsonPropertyDescription("List of pittograms (max 2)")
	private List<ProductSafetyPittogram> pittograms;
	private List<String> pittogramsRaw;

	/**
	 * The limit of 8 is likewise only descriptive.
	 */
	@JsonPropertyDescription("List of statements(max 8)")
	private List<ProductSafetyStatement> statements;
	private List<String> statementsRaw;
	
	/**
	 * Primitive, so it is always written as from_catalog even when every list is null.
	 */
	private boolean fromCatalog;
	
	public String getComponent() {
		return component;
	}
	public List<ProductSafetyPittogram> getPittograms() {
		return pittograms;
	}
	public List<ProductSafetyStatement> getStatements() {
		return statements;
	}
	public void setComponent(String component) {
		this.component = component;
	}
	public void setPittograms(List<ProductSafetyPittogram> pittograms) {
		this.pittograms = pittograms;
	}
	public void setStatements(List<ProductSafetyStatement> statements) {
		this.statements = statements;
	}
	public List<String> getPittogramsRaw() {
		return pittogramsRaw;
	}
	public void setPittogramsRaw(List<String> pittogramsRaw) {
		this.pittogramsRaw = pittogramsRaw;
	}
	public List<String> getStatementsRaw() {
		return statementsRaw;
	}
	public void setStatementsRaw(List<String> statementsRaw) {
		this.statementsRaw = statementsRaw;
	}
	public boolean isFromCatalog() {
		return fromCatalog;
	}
	public void setFromCatalog(boolean fromCatalog) {
		this.fromCatalog = fromCatalog;
	}
	
	
}
