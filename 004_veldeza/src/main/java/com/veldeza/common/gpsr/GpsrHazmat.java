/*
 * Holds the hazmat section for JSON exchange: a component text, a signal word, hazard pictograms
 * and statements. Each typed value has a Raw string counterpart stored beside it, and nothing in
 * the class links the two, so callers must keep them in step. fromCatalog is a plain flag. Jackson
 * ignores unknown properties, omits null fields and uses snake_case names such as signal_word_raw.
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
public class GpsrHazmat {
	/**
	 * signalWord holds one of these two constants or null; any other wording can only be kept in
	 * signalWordRaw.
	 */
	public enum SignalWord
	{
		Danger,
		Warning
	};
	
	@JsonPropertyDescription("Component information")
	private String component;
	@JsonPropertyDescription("Signal word")
	private SignalWord signalWord;
	private String signalWordRaw;
	
	/**
	 * The limit of 4 in the description is not checked here; the setter accepts a list of any
	 * size, or null.
	 */
	@JsonPropertyDescription("List of pittograms (max 4)")
	private List<HazardPittogram> pittograms;
	private List<String> pittogramsRaw;	
	
	/**
	 * The limit of 8 is likewise only descriptive; statementsRaw is a separate list with no size
	 * tie to this one.
	 */
	@JsonPropertyDescription("List of statements(max 8)")
	private List<HazmatStatement> statements;
	private List<String> statementsRaw;	
	
	/**
	 * Primitive, so it is always written as from_catalog even under NON_NULL, defaulting to false.
	 */
	private boolean fromCatalog;

	public String getComponent() {
		return component;
	}
	public List<HazardPittogram> getPittograms() {
		return pittograms;
	}
	public List<HazmatStatement> getStatements() {
		return statements;
	}
	public SignalWord getSignalWord() {
		return signalWord;
	}
	public void setSignalWord(SignalWord signalWord) {
		this.signalWord = signalWord;
	}
	public void setComponent(String component) {
		this.component = component;
	}
	public void setPittograms(List<HazardPittogram> pittograms) {
		this.pittograms = pittograms;
	}
	public void setStatements(List<HazmatStatement> statements) {
		this.statements = statements;
	}
	public List<String> getPittogramsRaw() {
		return pittogramsRaw;
	}
	public String getSignalWordRaw() {
		return signalWordRaw;
	}
	public List<String> getStatementsRaw() {
		return statementsRaw;
	}
	public void setPittogramsRaw(List<String> pittogramsRaw) {
		this.pittogramsRaw = pittogramsRaw;
	}
	public void setSignalWordRaw(String signalWordRaw) {
		this.signalWordRaw = signalWordRaw;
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
