/*
 * Reads a catalog feed from FTP, a URL provider or a local file. If the fetched file is a ZIP
 * archive, it hands on the archive's first regular entry instead. Each public read picks a source
 * by the runtime type of the feed info. It wraps the caller's callback in a path consumer that
 * checks the first four bytes, unpacks through the FileStorage when needed and then calls back.
 * The function-returning read is built on the consumer one.
 */
package com.veldeza.catalog.download;

import com.veldeza.catalog.CatalogDownloadKey;
import com.veldeza.catalog.CatalogPath;
import com.veldeza.catalog.download.ftp.CatalogFeedFtpInfo;
import com.veldeza.catalog.download.ftp.CatalogFeedFtpProvider;
import com.veldeza.catalog.download.http.CatalogFeedUrlProvider;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class CatalogFeedProviderImpl implements CatalogFeedProvider {
	private final FileStorage fileStorage;
	private final CatalogFeedFtpProvider catalogFeedFtpProvider;
	private final CatalogFeedUrlProvider catalogFeedUrlProvider;

	/**
	 * Default wiring: temporary-file storage plus default FTP and URL providers.
	 */
	public CatalogFeedProviderImpl() {
		this.fileStorage = new SimpleFileStorage();
		this.catalogFeedFtpProvider = new CatalogFeedFtpProvider();
		this.catalogFeedUrlProvider = new CatalogFeedUrlProvider();
	}

	public CatalogFeedProviderImpl(final FileStorage fileStorage,
								   final CatalogFeedFtpProvider catalogFeedFtpProvider,
								   final CatalogFeedUrlProvider catalogFeedUrlProvider) {
		this.fileStorage = fileStorage;
		this.catalogFeedFtpProvider = catalogFeedFtpProvider;
		this.catalogFeedUrlProvider = catalogFeedUrlProvider;
	}

	@Override
	public void readCatalogFeedAsInputStream(final CatalogFeedInfo catalogFeedInfo,
											 final Consumer<InputStream> isConsumer) {
		if (catalogFeedInfo instanceof CatalogFeedFtpInfo) {
			this.catalogFeedFtpProvider.readCatalogFeedAsPath(
					CatalogFeedFtpInfo.class.cast(catalogFeedInfo),
					buildZipperInputStreamConsumer(isConsumer));
		} else if (catalogFeedInfo instanceof CatalogFeedPathInfo) {
			// A local path is streamed as it is, with no ZIP check, unlike in
			// readCatalogFeedAsPath. Any exception, including one thrown by the consumer, is
			// rewrapped with the file name.
			try (final InputStream inputStream = new FileInputStream(catalogFeedInfo.getUrl())) {
				isConsumer.accept(inputStream);
			} catch (final Exception ex) {
				throw new RuntimeException("error reading file " + catalogFeedInfo.getUrl(), ex);
			}
		} else {
			this.catalogFeedUrlProvider.readCatalogFeedAsPath(catalogFeedInfo, buildZipperInputStreamConsumer(isConsumer));
		}
	}

	@Override
	public void readCatalogFeedAsPath(final CatalogFeedInfo catalogFeedInfo, final CatalogDownloadKey catalogDownloadKey, final Consumer<CatalogPath> pathConsumer) {
		if (catalogFeedInfo instanceof CatalogFeedFtpInfo) {
			this.catalogFeedFtpProvider.readCatalogFeedAsPath(
					CatalogFeedFtpInfo.class.cast(catalogFeedInfo),
					buildZipperPathConsumer((path, zippedPath) -> pathConsumer.accept(new CatalogPath(path, zippedPath, catalogDownloadKey) )));
		} else if (catalogFeedInfo instanceof CatalogFeedPathInfo) {
			// Local files go through the same ZIP check as downloaded ones, so a local archive is
			// unpacked too, and zippedPath is then the original file.
			final Path pathUrl = Paths.get(catalogFeedInfo.getUrl());
			buildZipperPathConsumer((path, zippedPath) -> pathConsumer.accept(new CatalogPath(path, zippedPath, catalogDownloadKey) )).accept(pathUrl);
		} else {
			this.catalogFeedUrlProvider.readCatalogFeedAsPath(
					catalogFeedInfo,
					buildZipperPathConsumer((path, zippedPath) -> pathConsumer.accept(new CatalogPath(path, zippedPath, catalogDownloadKey))));
		}
	}

	@Override
	public <T> T readCatalogFeedAsPath(final CatalogFeedInfo catalogFeedInfo, final CatalogDownloadKey catalogDownloadKey, final Function<CatalogPath, T> pathFunction) {
		// The reference carries the function's result out of the lambda. It stays null if the
		// callback never runs, and if the callback runs more than once the last result wins. With
		// SimpleFileStorage, an unpacked entry's temp file is deleted once the callback returns,
		// so the function must finish its work with the path inside.
		final AtomicReference<T> res = new AtomicReference<>();
		final Consumer<CatalogPath> pathConsumer = path -> res.set(pathFunction.apply(path));
		this.readCatalogFeedAsPath(catalogFeedInfo, catalogDownloadKey, pathConsumer);
		return res.get();
	}

	/**
	 * Opens whichever file the ZIP handling settles on, either the original or the extracted
	 * entry, and closes it after the consumer returns.
	 */
	private Consumer<Path> buildZipperInputStreamConsumer(final Consumer<InputStream> isConsumer) {
		return buildZipperPathConsumer((filePath, zippedPath) -> {
			try (final InputStream fisToExtractConfig = Files.newInputStream(filePath)) {
				isConsumer.accept(fisToExtractConfig);
			} catch (final IOException e) {
				throw new UncheckedIOException("Error reading catalog for filePath " + filePath, e);
			}
		});
	}

	private Consumer<Path> buildZipperPathConsumer(final BiConsumer<Path, Optional<Path>> pathConsumer) {
		// The header is read on a separate stream that is closed before the file is opened again,
		// by the callback or as a ZipFile.
		return filePath -> {
			Boolean isZipFile = false;
			try (final InputStream fis = Files.newInputStream(filePath)) {
				isZipFile = isZipFile(fis);
			} catch (IOException e) {
				throw new UncheckedIOException("Error reading catalog for filePath " + filePath, e);
			}
			if (!isZipFile) {
				pathConsumer.accept(filePath, Optional.empty());
				return;
			}
			// only the first non-directory entry of the archive is consumed
			try (final ZipFile zipFile = new ZipFile(filePath.toFile())) {
				final Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
				while (entries.hasMoreElements()) {
					final ZipArchiveEntry entry = entries.nextElement();
					if (!entry.isDirectory()) {
						try (final InputStream fisToExtractConfig = zipFile.getInputStream(entry)) {
							// The entry is copied into storage first, so the callback gets a real
							// file path plus the archive's path.
							this.fileStorage.consume(fisToExtractConfig, path -> pathConsumer.accept(path, Optional.of(filePath)));
						}

						return;
					}
				}
			} catch (IOException e) {
				throw new UncheckedIOException("Error reading catalog for filePath " + filePath, e);
			}
			// Reached when the archive holds only directories or no entries, for example an empty
			// archive whose first bytes are the end-of-central-directory signature.
			throw new RuntimeException("Found no file inside zip to read");
		};
	}

	/**
	 * Compares the first four bytes, read big-endian by readInt, with the three signatures below.
	 * A stream shorter than four bytes leaves testInt at 0, so the result is false.
	 */
	private Boolean isZipFile(final InputStream zipFile) {

		Boolean ret = false;
		int testInt = 0;
		final int fileMagicNumber = 1347093252;//0x50 4B 03 04; // Local File Header record
		final int signatureMagicNumber = 1347093766;//0x50 4B 05 06; // End of Central Directory record (empty archive)
		final int archiveExtraDataRecord = 1347094280;// 0x50 4B 07 08; // spanned archive marker


		DataInputStream dataInputStream = null;

		try {
			dataInputStream = new DataInputStream(zipFile);
			testInt = dataInputStream.readInt(); // attempt to read four bytes into int
		} catch (final Exception ex) {
			ret = false;
		}

		ret = ((testInt == fileMagicNumber) || (testInt == signatureMagicNumber)
				|| (testInt == archiveExtraDataRecord)); // returns true if matches a magic number
		return ret;
	}
}
