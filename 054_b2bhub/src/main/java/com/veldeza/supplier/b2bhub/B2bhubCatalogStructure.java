/*
 * Describes one entry of the supplier's catalog structure. Besides the catalog code and SKU prefix
 * held by the parent class, it carries a description, product count, ordering sequence, supplier
 * and category. JSON properties are snake_case and unknown ones are ignored.
 */
package com.veldeza.supplier.b2bhub;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public class B2bhubCatalogStructure extends B2bhubDriver.B2bhubCatalog{
	private final String description;
	private final Integer numberOfProducts;
	private final Integer sequence;
	private final String supplier;
	private final String category;
	
	/**
	 * The parent constructor rejects any catalog code not starting with B2BHUB_. Equality is
	 * inherited, so only catalog and skuPrefix take part in it.
	 */
	public B2bhubCatalogStructure(String catalog,String skuPrefix,String description,Integer numberOfProducts,Integer sequence,String supplier,String category) {
		super(catalog,skuPrefix);
		this.description=description;
		this.numberOfProducts=numberOfProducts;
		this.sequence=sequence;
		this.supplier=supplier;
		this.category=category;
	}

	public String getDescription() {
		return description;
	}

	public Integer getNumberOfProducts() {
		return numberOfProducts;
	}

	public Integer getSequence() {
		return sequence;
	}

	public String getSupplier() {
		return supplier;
	}

	public String getCategory() {
		return category;
	}
}
