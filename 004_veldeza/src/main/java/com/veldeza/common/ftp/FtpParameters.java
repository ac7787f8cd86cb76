/*
 * Holds a payload string and three remote path strings, with getters and setters generated by
 * Lombok.
 */
package com.veldeza.common.ftp;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FtpParameters {
	private String payload;
	private String remoteFilePath;
	private String remotePath;
	private String remoteFile;
	
}
