/*
 * Extends a company and catalog key with a run-request id; the given key's two values are copied,
 * not kept.
 */
package com.veldeza.catalog;

public class CatalogHistoryKey extends CatalogKey {
	private final String idRunRequest;

	public CatalogHistoryKey(final CatalogKey catalogKey, final String idRunRequest) {
		super(catalogKey.getCompany(), catalogKey.getCatalog());
		this.idRunRequest = idRunRequest;
	}

	public String getIdRunRequest() {
		return idRunRequest;
	}
}
