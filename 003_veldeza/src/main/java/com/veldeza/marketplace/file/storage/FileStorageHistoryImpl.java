/*
 * Keeps driver files as per-run history on disk. createFile makes each file in the system temp
 * directory, and the returned HistoryDriverFile moves it into basePath/run_request/<run id> on
 * release. purgeHistory then trims the run_request directory, first by entry count and then by
 * age, ordering entries by last-modified time. Both passes work under this instance's basePath,
 * and the newest entry survives either pass.
 */
package com.veldeza.marketplace.file.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileStorageHistoryImpl implements FileStorage {

	private static final Logger logger = LoggerFactory.getLogger(FileStorageHistoryImpl.class);

	private final Path basePath;
	private final CompanyKey companyKey;

	/**
	 * Base directory is derived from the company under /opt/veldeza, or c:\opt\sellrapido when
	 * os.name starts with "Window"; a null key or company fails here with an exception.
	 */
	public FileStorageHistoryImpl(CompanyKey companyKey) {
		if (System.getProperty("os.name").startsWith("Window")) {
			basePath = Paths.get("c:\\", "opt", "veldeza", "core", "company", companyKey.getCompany().toString(), "drivers", "history");
		} else {
			basePath = Paths.get("/", "opt", "veldeza", "core", "company", companyKey.getCompany().toString(), "drivers", "history");
		}
		this.companyKey = companyKey;
	}

	/**
	 * Takes the root as given instead of deriving it from the OS and company.
	 */
	public FileStorageHistoryImpl(Path basePath, CompanyKey companyKey) {
		this.basePath = basePath;
		this.companyKey = companyKey;

	}

	/**
	 * An IOException is rethrown unchecked; because this runs inside the purge sort comparators,
	 * one unreadable entry aborts that whole purge.
	 */
	public static long lastModified(File file) {
		try {
			return Files.getFileAttributeView(file.toPath(), BasicFileAttributeView.class)
					.readAttributes().lastModifiedTime().toMillis();
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}

	@Override
	public DriverFile createFile(HistoryKey historyKey, String prefix, String postfix) {
		String tempFilePrefix = historyKey.getDriverKey() + "_" + prefix;

		try {
			// The file starts in the temp directory; the history directory is only created on
			// release.
			Path tempFile = Files.createTempFile(tempFilePrefix, postfix);
			return new HistoryDriverFile(tempFile, getRunRequestDirectoryPath(historyKey));
		} catch (IOException ioe) {
			throw new RuntimeException("unable to create temp file for " + tempFilePrefix + " and " + postfix, ioe);
		}
	}

	private Path getRunRequestDirectoryPath(HistoryKey historyKey) {
		return getRunRequestParentPath().resolve(historyKey.getIdRunRequest());
	}

	private Path getRunRequestParentPath() {
		return basePath.resolve("run_request");
	}

	@Override
	public void purgeHistory(CompanyKey catalogHistoryRunRequestKey, int keepImportHistoryEntries, Duration keepImportHistoryForDays) {
		// The count pass runs first, so the age pass lists the directory again after those
		// deletions.
		purgeByMaxEntries(catalogHistoryRunRequestKey, keepImportHistoryEntries);
		purgeByDuration(catalogHistoryRunRequestKey, keepImportHistoryForDays);
	}

	private void purgeByDuration(CompanyKey catalogHistoryKey, Duration duration) {
		Path parentPath = getRunRequestParentPath();

		if (!parentPath.toFile().exists()) return;

		// E.g. a 7-day duration at noon deletes entries last modified before noon seven days
		// earlier.
		LocalDateTime maxDateAdmitted = LocalDateTime.now().minus(duration);

		File[] listFiles = parentPath.toFile().listFiles();
		if (listFiles == null) return;

		// the most recent entry is always kept
		Arrays.stream(listFiles)
				.sorted(Comparator.<File>comparingLong(f -> lastModified(f)).reversed())
				.skip(1)
				.filter(f -> {
					LocalDateTime lastModified =
							Instant.ofEpochMilli(lastModified(f)).atZone(ZoneId.systemDefault()).toLocalDateTime();
					return lastModified.isBefore(maxDateAdmitted);
				})
				.map(File::toPath)
				.forEach(_deleteCatalogHistoryDirectory(parentPath));
	}

	private void purgeByMaxEntries(CompanyKey catalogHistoryKey, int maxEntries) {
		Path parentPath = getRunRequestParentPath();

		if (!parentPath.toFile().exists()) return;

		File[] listFiles = parentPath.toFile().listFiles();
		if (listFiles == null) return;

		List<File> files = Arrays.stream(listFiles)
				.sorted(Comparator.<File>comparingLong(f -> lastModified(f)).reversed())
				.collect(Collectors.toList())
				;

		// Sorted newest first, skipping 1 then max(0, maxEntries - 1) keeps max(1, maxEntries)
		// entries: with 5 entries and maxEntries 3 the two oldest go, and maxEntries 0 still keeps
		// the newest.
		files.stream()
				.skip(1)
				.skip(Math.max(0, maxEntries - 1))
				.map(File::toPath)
				.forEachOrdered(_deleteCatalogHistoryDirectory(parentPath));
	}

	/**
	 * Failures are logged, not thrown, so the remaining entries are still processed.
	 */
	private Consumer<Path> _deleteCatalogHistoryDirectory(Path catalogCachePath) {
		return (p) -> {
			try {
				try (Stream<Path> walk = Files.walk(p)) {
					// Reverse path order puts children before their parent, so each directory is
					// empty when deleted; the startsWith filter keeps deletion inside the
					// run_request directory, and File.delete reports failure by returning false.
					walk.sorted(Comparator.reverseOrder())
							.filter(pToDelete -> pToDelete.startsWith(catalogCachePath))
							.map(Path::toFile)
							.forEach(File::delete);
				}
			} catch (Exception e) {
				logger.error("Unable to delete " + p.toAbsolutePath(), e);
			}
		};
	}
}
