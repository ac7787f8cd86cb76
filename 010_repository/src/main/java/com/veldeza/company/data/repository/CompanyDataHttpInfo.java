package com.veldeza.company.data.repository;

/**
 * Where the remote company data repository serves reads: a plain HTTP host and port.
 */
public class CompanyDataHttpInfo {
	final String host;
	final int port;

	public CompanyDataHttpInfo(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * Prints as "host:port", e.g. "files:8080".
	 */
	@Override
	public String toString() {
		return host + ":" + port;
	}
}
