/*
 * A temp file that release deletes, unless disableDeletion was called first, in which case it
 * stays in place.
 */
package com.veldeza.marketplace.file.storage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TempDriverFile implements DriverFile {
	private static final Logger logger = LoggerFactory.getLogger(TempDriverFile.class);

	private final Path path;
	/**
	 * Once set, nothing clears it.
	 */
	private boolean disbledDeletion = false;

	public TempDriverFile(Path path) {
		this.path = path;
	}
	
	@Override
	public File toFile() {
		return path.toFile();
	}

	@Override
	public void release() {
		if (disbledDeletion) {
			return;
		}
		Path tempFile = path;
		// The existence check makes repeated release calls harmless, and a failed delete is logged
		// instead of thrown.
		if (tempFile != null && tempFile.toFile().exists()) {
			try {
				Files.delete(tempFile.toFile().toPath());
			} catch (Exception e) {
				logger.error("Unable to delete temp file {}", tempFile, e);
			}
		}
	}
	
	@Override
	public long length() {
		return path.toFile().length();
	}
	@Override
	public void disableDeletion() {
		this.disbledDeletion=true;
	}
}
