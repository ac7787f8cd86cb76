/*
 * Wraps a company identifier as a string so file storage can be keyed per company; build derives
 * it from a run request.
 */
package com.veldeza.marketplace.file.storage;

import com.veldeza.common.model.core.IRunRequest;

public class CompanyKey {
	private final String company;

	public CompanyKey(String company) {
		this.company = company;
	}

	public String getCompany() {
		return company;
	}

	@Override
	public String toString() {
		return "CatalogKey{" +
				"company:" + company +
				"}";
	}

	/**
	 * Returns null, rather than failing, when the request or its company is absent.
	 */
	public static CompanyKey build(IRunRequest runRequest) {
		if (runRequest == null) return null;
		if (runRequest.getCompany() == null) return null;
		return new CompanyKey(
				runRequest.getCompany().toString()
		);
	}
}
