/*
 * Extends the company key with a driver key and run id, which name history files and locate their
 * run directory.
 */
package com.veldeza.marketplace.file.storage;

import com.veldeza.common.model.core.IRunRequest;

public class HistoryKey extends CompanyKey {
	private final String driverKey;
	private final String idRunRequest;

	public HistoryKey(CompanyKey companyKey, String driverKey, String idRunRequest) {
		super(companyKey.getCompany());
		this.driverKey = driverKey;
		this.idRunRequest = idRunRequest;
	}

	public String getIdRunRequest() {
		return idRunRequest;
	}

	public String getDriverKey() {
		return driverKey;
	}


	/**
	 * Returns null when the request, its company or id, or the driver key is missing, so callers
	 * must handle a null key.
	 */
	static public HistoryKey build(String driverKey, IRunRequest runRequest) {
		if (runRequest == null) return null;
		if (runRequest.getCompany() == null) return null;
		if (runRequest.getId() == null) return null;
		if (driverKey == null) return null;

		return new HistoryKey(
				new CompanyKey(runRequest.getCompany().toString()),
				driverKey,
				runRequest.getId().toString()
		);
	}
}
