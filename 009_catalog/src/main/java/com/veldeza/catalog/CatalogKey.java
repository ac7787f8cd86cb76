/*
 * Holds a fixed pair of company and catalog that the run-request and statement keys extend.
 */
package com.veldeza.catalog;

public class CatalogKey {
	private final String company;
	private final String catalog;

	public CatalogKey(final String company, final String catalog) {
		this.company = company;
		this.catalog = catalog;
	}

	public String getCompany() {
		return company;
	}

	public String getCatalog() {
		return catalog;
	}

	@Override
	public String toString() {
		return "CatalogKey{" +
				"company:" + this.company +
				", catalog:" + this.catalog +
				"}";
	}
}
