/*
 * Ties a readable file path to the download key it belongs to. When that file was unpacked from an
 * archive, it also records the archive's path. Both toString and toFile delegate to the plain
 * path.
 */
package com.veldeza.catalog;

import java.io.File;
import java.nio.file.Path;
import java.util.Optional;

public class CatalogPath {
	private final Path path;
	private final Optional<Path> zippedPath;
	private final CatalogDownloadKey catalogDownloadKey;

	/**
	 * Use this for files that were not unpacked from an archive.
	 */
	public CatalogPath(final Path path, final CatalogDownloadKey catalogDownloadKey) {
		this(path, Optional.empty(), catalogDownloadKey);
	}

	public CatalogPath(final Path path, final Optional<Path> zippedPath, final CatalogDownloadKey catalogDownloadKey) {
		this.path = path;
		this.zippedPath = zippedPath;
		this.catalogDownloadKey = catalogDownloadKey;
	}

	public Path getPath() {
		return path;
	}

	public Optional<Path> getZippedPath() {
		return zippedPath;
	}

	public CatalogDownloadKey getCatalogDownloadKey() {
		return catalogDownloadKey;
	}

	@Override
	public String toString() {
		return this.path.toString();
	}

	public File toFile() {
		return this.path.toFile();
	}
}
