package com.veldeza.catalog.download.ftp;

import com.google.common.base.Strings;
import com.veldeza.catalog.download.CatalogFeedInfo;

public class CatalogFeedFtpInfo extends CatalogFeedInfo {
	private final boolean passive;
	private final String remoteFile;

	/**
	 * Private, so instances come only from build; the url given to the parent is the bare host.
	 */
	private CatalogFeedFtpInfo(String url, String username, String password, String remoteFile, boolean passive) {
		super(url, username, password);
		this.passive = passive;
		this.remoteFile = remoteFile;
	}
	
	public boolean isPassive() {
		return passive;
	}
	
	public String getRemoteFile() {
		return remoteFile;
	}	
	
	public static CatalogFeedFtpInfo build(String ftpUrl, boolean passive) {
		return build(ftpUrl, null, null, passive);
	}

	public static CatalogFeedFtpInfo build(String _ftpUrl, String _username, String _password, boolean passive) {
		
		if(!_ftpUrl.startsWith("ftp://") && !_ftpUrl.startsWith("sftp://")) {
			throw new IllegalArgumentException("Malformed ftp url, missing or wrong protocoll: " + _ftpUrl);
		}
		String ftpUrl;
		if(_ftpUrl.startsWith("ftp://")) {
			ftpUrl = _ftpUrl.substring("ftp://".length());
		}else {
			ftpUrl = _ftpUrl.substring("sftp://".length());
		}
		/*
		 * it can be 
		 * 1) "username:password@ftphost.example/file.zip"
		 * 2) "ftphost.example/file.zip" and username, password passed as arguments
		 */
		String username;
		String password;
		String hostAndPath;
		if(!ftpUrl.contains("@")) {
			if(Strings.isNullOrEmpty(_username) || Strings.isNullOrEmpty(_password)) {
				throw new IllegalArgumentException("Malformed ftp url, missing @ separator or username and passord: " + ftpUrl);
			}
			username = _username;
			password = _password;
			hostAndPath = ftpUrl;
		}else {			
			if(!ftpUrl.contains(":")) {
				throw new IllegalArgumentException("Malformed ftp url, missing : separator: " + ftpUrl);
			}
			String[] parts = ftpUrl.split("@");	
			String[] partsAccess = parts[0].split(":");
			// Requires exactly one non-empty user and one non-empty password around a single
			// colon, and at least two characters after the "@".
			if(partsAccess.length != 2 || partsAccess[0].length() == 0 || partsAccess[1].length() == 0 || parts[1].length() < 2) {
				throw new IllegalArgumentException("Malformed ftp url, missing username/password/hostname or url contains invalid characters: " + ftpUrl);
			}
			username = partsAccess[0];
			password = partsAccess[1];			
			hostAndPath = parts[1];
		}
		
		
		
		// With no slash, indexOf returns -1 and substring throws StringIndexOutOfBoundsException,
		// so a file path is required.
		String partHost = hostAndPath.substring(0, hostAndPath.indexOf("/"));
		String partFile = hostAndPath.substring(hostAndPath.indexOf("/") + 1);
		
		
		return new CatalogFeedFtpInfo(partHost, username, password, partFile, passive);
	}
}
