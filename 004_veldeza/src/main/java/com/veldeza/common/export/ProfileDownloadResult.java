/*
 * Pairs an input stream with a length for a download. close closes the stream and logs an
 * IOException instead of throwing it, so close declares no checked exception.
 */
package com.veldeza.common.export;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileDownloadResult implements Closeable {

	private static final Logger logger = LoggerFactory.getLogger(ProfileDownloadResult.class);
	
	private InputStream is;


	private long length;

	public ProfileDownloadResult(InputStream is, long length) {

		this.is = is;

		this.length = length;

	}


	public InputStream getIs() {
		return this.is;
	}


	public long getLength() {
		return this.length;
	}


	@Override
	public void close() {
		try {
			is.close();
		} catch (IOException ioe) {
			logger.error("Error while closing ProfileDownloadResult",ioe);
		}
	}
}
