package com.veldeza.company.data.repository;

/**
 * Where the remote company data repository takes writes and listings: an FTP host and its login.
 */
public class CompanyDataFtpInfo {
	final String host;
	final int port;
	final String user;
	final String pwd;

	public CompanyDataFtpInfo(String host, int port, String user, String pwd) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.pwd = pwd;
	}

	/**
	 * Leaves pwd out of the text, e.g. "ftp@files:21".
	 */
	@Override
	public String toString() {
		return user + "@" + host + ":" + port;
	}
}
