/*
 * Groups the four GPSR sections for JSON exchange through Jackson: manufacturer, responsible
 * persons, product safety and hazmat. Each section pairs its data object with a boolean
 * LoadedFromProduct flag, which starts false, and a Long Rule value, which starts null. Unknown
 * JSON properties are ignored on reading, null fields are left out on writing, and names are
 * written in snake_case, so responsiblePersons becomes responsible_persons. isEmpty looks only at
 * the four section objects.
 */
package com.veldeza.common.gpsr;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class GpsrContainer {
	/**
	 * The description is read by Jackson JSON schema generation; the same text is repeated on the
	 * getter.
	 */
	@JsonPropertyDescription("manufacturer information")
	private GpsrManufacturer manufacturer;
	/**
	 * A primitive boolean is never null, so NON_NULL still writes it, for example
	 * manufacturer_loaded_from_product: false.
	 */
	private boolean manufacturerLoadedFromProduct = false;
	/**
	 * Left out of the JSON while null and written as manufacturer_rule once set.
	 */
	private Long manufacturerRule;
	
	@JsonPropertyDescription("responsible persons")
	private GpsrResponsiblePersons responsiblePersons;
	private boolean responsiblePersonsLoadedFromProduct = false;
	private Long responsiblePersonsRule;

	@JsonPropertyDescription("product safety informations")
	private GpsrProductSafety productSafety;
	private boolean productSafetyLoadedFromProduct = false;
	private Long productSafetyRule;

	@JsonPropertyDescription("hazard materials informations")
	private GpsrHazmat hazmat;
	private boolean hazmatLoadedFromProduct = false;
	private Long hazmatRule;
	
	@JsonPropertyDescription("manufacturer information")
	public GpsrManufacturer getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(GpsrManufacturer manufacturer) {
		this.manufacturer = manufacturer;
	}

	public GpsrResponsiblePersons getResponsiblePersons() {
		return responsiblePersons;
	}

	public void setResponsiblePersons(GpsrResponsiblePersons responsiblePersons) {
		this.responsiblePersons = responsiblePersons;
	}

	public GpsrProductSafety getProductSafety() {
		return productSafety;
	}

	public void setProductSafety(GpsrProductSafety productSafety) {
		this.productSafety = productSafety;
	}

	public GpsrHazmat getHazmat() {
		return hazmat;
	}

	public void setHazmat(GpsrHazmat hazmat) {
		this.hazmat = hazmat;
	}


	public boolean isManufacturerLoadedFromProduct() {
		return manufacturerLoadedFromProduct;
	}

	public void setManufacturerLoadedFromProduct(boolean manufacturerLoadedFromProduct) {
		this.manufacturerLoadedFromProduct = manufacturerLoadedFromProduct;
	}

	public boolean isResponsiblePersonsLoadedFromProduct() {
		return responsiblePersonsLoadedFromProduct;
	}

	public void setResponsiblePersonsLoadedFromProduct(boolean responsiblePersonsLoadedFromProduct) {
		this.responsiblePersonsLoadedFromProduct = responsiblePersonsLoadedFromProduct;
	}

	public boolean isProductSafetyLoadedFromProduct() {
		return productSafetyLoadedFromProduct;
	}

	public void setProductSafetyLoadedFromProduct(boolean productSafetyLoadedFromProduct) {
		this.productSafetyLoadedFromProduct = productSafetyLoadedFromProduct;
	}

	public boolean isHazmatLoadedFromProduct() {
		return hazmatLoadedFromProduct;
	}

	public void setHazmatLoadedFromProduct(boolean hazmatLoadedFromProduct) {
		this.hazmatLoadedFromProduct = hazmatLoadedFromProduct;
	}

	@JsonIgnore
	public boolean isEmpty() {
		if (manufacturer!=null) return false;
		if (responsiblePersons!=null) return false;
		if (productSafety!=null) return false;
		if (hazmat!=null) return false;
		return true;
	}

	/**
	 * This setter and getManufacturerRule further down both map to the same manufacturer_rule
	 * property.
	 */
	public void setManufacturerRule(Long manufacturerRule) {
		this.manufacturerRule=manufacturerRule;
	}

	public Long getResponsiblePersonsRule() {
		return responsiblePersonsRule;
	}

	public void setResponsiblePersonsRule(Long responsiblePersonsRule) {
		this.responsiblePersonsRule = responsiblePersonsRule;
	}

	public Long getProductSafetyRule() {
		return productSafetyRule;
	}

	public void setProductSafetyRule(Long productSafetyRule) {
		this.productSafetyRule = productSafetyRule;
	}

	public Long getHazmatRule() {
		return hazmatRule;
	}

	public void setHazmatRule(Long hazmatRule) {
		this.hazmatRule = hazmatRule;
	}

	public Long getManufacturerRule() {
		return manufacturerRule;
	}
	
	
}
