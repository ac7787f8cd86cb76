/*
 * Mutable FTP connection settings with Lombok accessors; the constructor sets server and
 * credentials, the port defaults to 21, and FtpProvider reads server, port, username and password.
 */
package com.veldeza.common.ftp;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FtpSettings {
	private String server = "";
	private int port = 21;
	private int use_ssl = 0;
	private int passive = 0;
	private String username = "";
	private String password = "";
	private String remote_path = "";
	private String local_path = "";

	public FtpSettings(String server, String username, String password) {
		this.server = server;
		this.username = username;
		this.password = password;
	}
}
