/*
 * Identifies one statement within a catalog run request by adding a statement id to the company,
 * catalog and run-request key. Keys for later processing steps are derived by suffixing that id,
 * while the other three parts stay the same.
 */
package com.veldeza.catalog;

public class CatalogDownloadKey extends CatalogHistoryKey {
	private final String idStatement;

	public CatalogDownloadKey(final CatalogHistoryKey catalogHistoryRunRequestKey, final String idStatement) {
		// Company and catalog pass through the parent constructor, and the run-request id is read
		// from the same key, so only the statement id is new.
		super(catalogHistoryRunRequestKey, catalogHistoryRunRequestKey.getIdRunRequest());
		this.idStatement = idStatement;
	}

	public CatalogDownloadKey(final CatalogKey catalogKey, final String idRunRequest, final String idStatement) {
		this(new CatalogHistoryKey(catalogKey, idRunRequest), idStatement);
	}


	public CatalogDownloadKey(final String company, final String catalog, final String idRunRequest, final String idStatement) {
		this(new CatalogHistoryKey(new CatalogKey(company, catalog), idRunRequest), idStatement);
	}

	public String getIdStatement() {
		return idStatement;
	}

	/**
	 * Example: statement "s1" becomes "s1_utf8", and calling toXml2Csv on that result gives
	 * "s1_utf8_xml2csv".
	 */
	public CatalogDownloadKey toUtf8() {
		return new CatalogDownloadKey(this, this.idStatement + "_utf8");
	}

	public CatalogDownloadKey toXml2Csv() {
		return new CatalogDownloadKey(this, this.idStatement + "_xml2csv");
	}

	@Override
	public String toString() {
		return "CatalogKey{" +
				"company:" + this.getCompany() +
				", catalog:" + this.getCatalog() +
				", idRunRequest:" + this.getIdRunRequest() +
				", idStatement:" + this.getIdStatement() +
				"}";
	}
}
