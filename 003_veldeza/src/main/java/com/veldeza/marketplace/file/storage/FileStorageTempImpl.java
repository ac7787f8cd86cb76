/*
 * Hands out plain temp files that release deletes, unless this storage was built with deletion
 * disabled; no history is kept, so purgeHistory does nothing.
 */
package com.veldeza.marketplace.file.storage;

import com.google.common.base.Strings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

public class FileStorageTempImpl implements FileStorage {
	private final String driverKey;
	private boolean disableDeletion;

	public FileStorageTempImpl(String driverKey) {
		this(driverKey, false);
	}

	public FileStorageTempImpl(String driverKey, boolean disableDeletion) {
		this.driverKey = driverKey;
		this.disableDeletion = disableDeletion;
	}

	public boolean isDisableDeletion() {
		return disableDeletion;
	}

	@Override
	public DriverFile createFile(HistoryKey historyKey, String prefix, String postFix) {
		// historyKey may be null; e.g. driver "drv", company "c1", run "42" and prefix "feed" give
		// "drv_c1_42_feed_", and null or empty parts are left out.
		String tempFilePrefix = this.driverKey;
		if (historyKey != null) {
			if (!Strings.isNullOrEmpty(historyKey.getCompany())) {
				tempFilePrefix += "_" + historyKey.getCompany();
			}
			if (!Strings.isNullOrEmpty(historyKey.getIdRunRequest())) {
				tempFilePrefix += "_" + historyKey.getIdRunRequest();
			}
		}
		tempFilePrefix += "_"
				+ prefix
				+ "_";

		try {
			Path tempFile = Files.createTempFile(tempFilePrefix, postFix);
			TempDriverFile res =  new TempDriverFile(tempFile);
			// Applied before returning, so the file already survives any release.
			if (this.disableDeletion) {
				res.disableDeletion();
			}
			return res;
		} catch (IOException ioe) {
			throw new RuntimeException("unable to create temp file for " + tempFilePrefix + " and " + postFix, ioe);
		}
	}

	@Override
	public void purgeHistory(CompanyKey catalogHistoryRunRequestKey, int keepImportHistoryEntries, Duration keepImportHistoryForDays) {
	}
}
