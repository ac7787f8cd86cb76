/*
 * Keeps one company's catalog history through CompanyDataRepository, under
 * basePath/catalog/<catalog>/run_request/<idRunRequest>. Each path helper first checks that the
 * key's company equals idCompany and otherwise throws IllegalStateException. moveToHistory writes
 * a catalog file as catalog_download_<idStatement>.zip in its run-request folder. purgeHistory
 * deletes run-request folders beyond a count and then older than a duration. getFiles lists one
 * run-request folder oldest first.
 */
package com.veldeza.catalog.history;

import com.google.common.io.ByteStreams;
import com.veldeza.catalog.CatalogDownloadKey;
import com.veldeza.catalog.CatalogHistoryKey;
import com.veldeza.catalog.CatalogKey;
import com.veldeza.catalog.CatalogPath;
import com.veldeza.company.data.repository.CompanyDataEntry;
import com.veldeza.company.data.repository.CompanyDataFile;
import com.veldeza.company.data.repository.CompanyDataFolder;
import com.veldeza.company.data.repository.CompanyDataRepository;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistoryCatalogFileStorageImpl implements HistoryCatalogFileStorage {
	private static final Logger logger = LoggerFactory.getLogger(HistoryCatalogFileStorageImpl.class);


	private final String basePath;
	private final Long idCompany;
	private final CompanyDataRepository companyDataRepository;

	public HistoryCatalogFileStorageImpl(Long idCompany, CompanyDataRepository companyDataRepository) {
		// The default base folder contains the company id, so each instance works in its own
		// company's tree.
		this.basePath = "/opt/veldeza/core/company/" + idCompany.toString() + "/history";
		this.idCompany = idCompany;
		this.companyDataRepository = companyDataRepository;
	}

	public HistoryCatalogFileStorageImpl(String basePath, Long idCompany, CompanyDataRepository companyDataRepository) {
		super();
		this.basePath = basePath;
		this.idCompany = idCompany;
		this.companyDataRepository = companyDataRepository;
	}

	/**
	 * Resolves the folder for one download inside its run-request folder. moveToHistory uses only
	 * this folder's name and parent, so the zip it writes sits beside this folder rather than
	 * inside it.
	 */
	private CompanyDataFolder getCatalogCachePath(CatalogDownloadKey catalogHistoryKey) {
		if (!idCompany.toString().equals(catalogHistoryKey.getCompany())) {
			throw new IllegalStateException("Unable to create path for catalogHistoryKey " + catalogHistoryKey
					+ " cause this HistoryCatalogFileStorageImpl is for company " + idCompany);
		}

		return getCatalogRunRequestDirectoryPath(catalogHistoryKey).resolveFolder("catalog_download_" + catalogHistoryKey.getIdStatement());
	}

	private CompanyDataFolder getCatalogRunRequestDirectoryPath(CatalogHistoryKey catalogHistoryKey) {
		if (!idCompany.toString().equals(catalogHistoryKey.getCompany())) {
			throw new IllegalStateException("Unable to create path for catalogHistoryKey " + catalogHistoryKey
					+ " cause this HistoryCatalogFileStorageImpl is for company " + idCompany);
		}

		// Adds run_request/<idRunRequest> under the catalog folder; purgeHistory treats each such
		// id folder as one history entry.
		return getCatalogDirectoryPath(catalogHistoryKey).resolveFolder("run_request").resolveFolder(catalogHistoryKey.getIdRunRequest());
	}

	private CompanyDataFolder getCatalogDirectoryPath(CatalogKey catalogKey) {
		if (!idCompany.toString().equals(catalogKey.getCompany())) {
			throw new IllegalStateException("Unable to create path for catalogKey " + catalogKey
					+ " cause this HistoryCatalogFileStorageImpl is for company " + idCompany);
		}

		// This is the root of every path here: the repository folder for basePath and "catalog",
		// then the catalog's own folder.
		return companyDataRepository.resolveCompanyDataFolder(basePath, "catalog").resolveFolder(catalogKey.getCatalog());
	}

	@Override
	public void purgeHistory(CatalogKey catalogHistoryKey, int maxEntries, Duration duration) {
		// The count purge returns the folders it kept, and only those go on to the age purge, so
		// no deleted folder is visited twice.
		CompanyDataFolder catalogCachePath = getCatalogDirectoryPath(catalogHistoryKey).resolveFolder("run_request");

		List<? extends CompanyDataFolder> listFolders = catalogCachePath.listFolder();
		if (listFolders == null || listFolders.isEmpty())
			return;

		List<CompanyDataFolder> resFirstPurge = purgeByMaxEntries(listFolders, maxEntries);
		purgeByDuration(resFirstPurge, duration);
	}

	/**
	 * Reads a file's last-modified time in epoch milliseconds through the NIO attribute view and
	 * rethrows IOException unchecked.
	 */
	public static long lastModified(File file) {
		try {
			return Files.getFileAttributeView(file.toPath(), BasicFileAttributeView.class).readAttributes()
					.lastModifiedTime().toMillis();
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}
	}

	/**
	 * Orders folders by their names read as integers, so "9" sorts before "10". If either name in
	 * a pair is not an integer, that pair is compared by last-modified time instead.
	 */
	private static final Comparator<CompanyDataFolder> comparatoryByNameAsInteger = (f1, f2) -> {
		try {
			return Integer.valueOf(f1.getName()).compareTo(Integer.valueOf(f2.getName()));
		} catch (NumberFormatException nfe) {
			return Long.valueOf(f1.getLastModified()).compareTo(Long.valueOf(f2.getLastModified()));
		}
	};

	private void purgeByDuration(List<CompanyDataFolder> listFolders, Duration duration) {
		// The cutoff is the current UTC time minus duration; for example, a duration of 7 days
		// makes any folder last modified more than seven days ago eligible.
		LocalDateTime maxDateAdmitted = Instant.now().atZone(ZoneId.of("UTC")).toLocalDateTime().minus(duration);
		if (listFolders == null || listFolders.isEmpty())
			return;

		logger.info("purgeByDuration: deleting from {} folders with duration={} and maxDateAdmitted={}",
				listFolders.size(), duration, maxDateAdmitted);

		// the newest folder is always kept, the rest is walked oldest first
		List<CompanyDataFolder> list = listFolders.stream().sorted(comparatoryByNameAsInteger.reversed()).skip(1)
				.sorted(comparatoryByNameAsInteger).collect(Collectors.toList());
		// The walk runs from the lowest id upward and stops at the first folder that is not older
		// than the cutoff. Any folder after it is kept, even if its own timestamp is older.
		for (CompanyDataFolder folder : list) {
			LocalDateTime lastModified = folder.getLastModifiedAsLocalDateTime();
			if (!lastModified.isBefore(maxDateAdmitted))
				break;
			logger.info("purgeByDuration: deleting {} with date {}", folder, folder.getLastModified());
			folder.delete();
		}
	}

	/**
	 * Sorts the folders highest id first, keeps positions 0 through max(0, maxEntries - 1) and
	 * deletes the rest. For example, with ids 1 to 5 and maxEntries 3, it keeps 5, 4 and 3 and
	 * deletes 2 and 1; it returns the kept folders.
	 */
	private List<CompanyDataFolder> purgeByMaxEntries(List<? extends CompanyDataFolder> listFolders, int maxEntries) {
		if (listFolders == null || listFolders.isEmpty())
			return new ArrayList<>();
		logger.info("purgeByMaxEntries: deleting from {} folders with maxEntries={}", listFolders.size(), maxEntries);
		List<CompanyDataFolder> files = listFolders.stream().sorted(comparatoryByNameAsInteger.reversed())
				.collect(Collectors.toList());
		List<CompanyDataFolder> res = new ArrayList<>();
		for (int i = 0; i < files.size(); i++) {
			// Position 0 is always kept, so even when maxEntries is 0 or negative the newest
			// folder survives.
			if (i == 0) {
				res.add(files.get(i));
			} else if (i <= Math.max(0, maxEntries - 1)) {
				res.add(files.get(i));
			} else {
				CompanyDataFolder folder = files.get(i);
				logger.info("purgeByMaxEntries: deleting {} with date {}", folder, folder.getLastModified());
				folder.delete();
			}
		}
		return res;
	}

	/**
	 * Throws IllegalArgumentException if the source file is absent and wraps any IOException as
	 * UncheckedIOException. The source file itself is not deleted here.
	 */
	@Override
	public CompanyDataFile moveToHistory(CatalogPath catalogPath) {
		CatalogDownloadKey catalogDownloadKey = catalogPath.getCatalogDownloadKey();
		Path path = catalogPath.getPath();

		if (!path.toFile().exists())
			throw new IllegalArgumentException("Unable to persiste not existing " + path + " into history");

		CompanyDataFolder catalogHistoryPath = getCatalogCachePath(catalogDownloadKey);

		try {
			logger.trace("Moving file from {} to history location {}", path, catalogHistoryPath);
			CompanyDataFolder parent = catalogHistoryPath.getParentFolder();
			// The target zip is resolved against this parent, so a folder without a parent cannot
			// receive it.
			if( parent ==null ) {
				throw new IllegalStateException("catalogHistoryPath " + catalogHistoryPath + " has no parent");
			}
			// An existing zipped copy is uploaded as is. It is used only if it is both present in
			// the path and on disk.
			if (catalogPath.getZippedPath().isPresent() && catalogPath.getZippedPath().get().toFile().exists()) {
				CompanyDataFile catalogHistoryFile = catalogHistoryPath.getParentFolder().resolveFile(catalogHistoryPath.getName() + ".zip");
				catalogHistoryFile.createOrReplace(catalogPath.getZippedPath().get());
				return catalogHistoryFile;
			} else {
				CompanyDataFile catalogHistoryFile = catalogHistoryPath.getParentFolder().resolveFile(catalogHistoryPath.getName() + ".zip");
				// The zip is built completely in a temp file first; closing the ZipOutputStream
				// finishes the archive before any bytes reach the repository.
				Path tempZip = Files.createTempFile("HistoryCatalogZipped", ".zip");
			    try(ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tempZip.toFile()))) {
			    	// The archive holds a single entry named after the source file's name.
			    	ZipEntry e = new ZipEntry(path.getFileName().toString());
			    	out.putNextEntry(e);
			    	try(InputStream fis = Files.newInputStream(path)){
			    		ByteStreams.copy(fis, out);
			    	}
			        out.closeEntry();
			    }
			    // DELETE_ON_CLOSE removes the temp zip as soon as its contents have been copied,
			    // and also when the copy fails.
			    try(InputStream is = Files.newInputStream(tempZip, StandardOpenOption.DELETE_ON_CLOSE)){
			    	catalogHistoryFile.createOrReplace(is);
			    }
			    return catalogHistoryFile;
			}
		} catch (IOException ioe) {
			throw new UncheckedIOException("unable to move " + path + " into " + catalogHistoryPath, ioe);
		}
	}

	/**
	 * Lists only the files directly in the run-request folder, which includes the zips written by
	 * moveToHistory, sorted by last-modified time with the oldest first.
	 */
	@Override
	public List<CompanyDataEntry> getFiles(CatalogHistoryKey catalogHistoryKey) {
		CompanyDataFolder catalogCachePath = getCatalogRunRequestDirectoryPath(catalogHistoryKey);
		List<? extends CompanyDataFile> listFiles = catalogCachePath.listFiles();
		return listFiles.stream().sorted(Comparator.comparingLong(CompanyDataEntry::getLastModified)).collect(Collectors.toList());
	}

}
