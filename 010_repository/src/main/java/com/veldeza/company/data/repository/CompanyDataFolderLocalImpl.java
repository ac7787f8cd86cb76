/*
 * Wraps one java.nio Path as a company data folder handle that lists, resolves, deletes and
 * timestamps entries on the local disk. Listing builds a CompanyDataFileLocalImpl for each regular
 * file and another folder handle for any other entry. resolveFolder and resolveFile go through
 * resolveInside, so a child name can only reach below this folder. listFiles and listFolder return
 * empty lists for a missing folder, while listEntry lets the IOException from Files.list escape.
 */
package com.veldeza.company.data.repository;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributeView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CompanyDataFolderLocalImpl implements CompanyDataFolder {

	/**
	 * Kept as given, not normalized, so equals and hashCode compare the raw form: "a/../b" and "b"
	 * are different folders.
	 */
	protected final Path path;

	public CompanyDataFolderLocalImpl(Path path) {
		this.path = path;
	}

	@Override
	public String getName() {
		return path.getFileName().toString();
	}

	@Override
	public List<CompanyDataEntry> listEntry() throws IOException {
		// try-with-resources closes the directory stream that Files.list opens, and the list is
		// collected before that happens.
		try (Stream<Path> children = Files.list(path)) {
			return children
					.map(p -> p.toFile().isFile() ? new CompanyDataFileLocalImpl(p) : new CompanyDataFolderLocalImpl(p))
					.collect(Collectors.toList());
		}
	}

	@Override
	public String toString() {
		return "CompanyDataFolderLocalImpl for " + path;
	}

	/**
	 * Resolves other against this folder and rejects any result whose normalized absolute form
	 * leaves it. Example: folder /srv/x with "../y" gives /srv/y, which does not start with
	 * /srv/x, so an IllegalArgumentException is thrown. Path.startsWith compares whole names, so
	 * /srv/xy is rejected too.
	 */
	private Path resolveInside(String other) {
		Path resolve = path.resolve(other);
		Path base = path.toAbsolutePath().normalize();
		Preconditions.checkArgument(resolve.toAbsolutePath().normalize().startsWith(base),
				"CompanyDataFolderLocalImpl: invalid path %s", other);
		return resolve;
	}

	@Override
	public CompanyDataFolder resolveFolder(String other)  {
		Path resolve = resolveInside(other);
		// A missing target is allowed, so callers can get a handle for a folder that does not
		// exist yet; an existing plain file fails with IllegalStateException.
		if (Files.exists(resolve)) {
			Preconditions.checkState(Files.isDirectory(resolve));
		}

		return new CompanyDataFolderLocalImpl(resolve);
	}

	@Override
	public CompanyDataFile resolveFile(String other) {
		Path resolve = resolveInside(other);
		if (Files.exists(resolve)) {
			Preconditions.checkState(!Files.isDirectory(resolve));
		}
		return new CompanyDataFileLocalImpl(resolve);
	}

	@Override
	public CompanyDataFolder getParentFolder() {
		return new CompanyDataFolderLocalImpl(path.getParent());
	}

	
	
	@Override
	public int hashCode() {
		return Objects.hash(path);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CompanyDataFolderLocalImpl other = (CompanyDataFolderLocalImpl) obj;
		return Objects.equals(path, other.path);
	}
	@Override
	public List<CompanyDataFile> listFiles() {
		try {
			// Checked first so a missing folder yields an empty list instead of the
			// NoSuchFileException that Files.list would throw.
			if (!Files.exists(path)) {
				return new ArrayList<CompanyDataFile>();
			}
			try (Stream<Path> children = Files.list(path)) {
				return children
					.filter(p -> p.toFile().isFile())
					.map(p -> new CompanyDataFileLocalImpl(p))
					.collect(Collectors.toList());
			}
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}
	}
	@Override
	public List<CompanyDataFolder> listFolder() {
		try {
			if (!Files.exists(path)) {
				return new ArrayList<CompanyDataFolder>();
			}
			try (Stream<Path> children = Files.list(path)) {
				return children
					.filter(p -> p.toFile().isDirectory())
					.map(p -> new CompanyDataFolderLocalImpl(p))
					.collect(Collectors.toList());
			}
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}
	}

	@Override
	public long getLastModified() {
		
		try {
			// Throws UncheckedIOException when the folder does not exist, unlike exists and the
			// listing methods.
			return Files.getFileAttributeView(path, BasicFileAttributeView.class)
					.readAttributes().lastModifiedTime().toMillis();
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}
		
	}
	
	@Override
	public void delete() {
		try {
			if (!Files.exists(path)) {
				return;
			}
			// deepest entries first so that each folder is empty when deleted
			try (Stream<Path> walk = Files.walk(path)) {
				// Files.walk includes this folder itself, so the folder is removed last, after its
				// contents.
				walk
					.sorted(Comparator.reverseOrder())
					.map(Path::toFile)
					.forEach(File::delete);
			}
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}
	}
	
	@Override
	public boolean exists() {
		return Files.exists(path);
	}

	@Override
	public List<CompanyDataFile> resolveFileByFilter(CompanyDataFilenameFilter filenameFilter) {
		
		// File.listFiles returns null when the path is not a readable directory, and that becomes
		// an empty list. The filter sees the absolute directory path.
		File[] listFilesResult = path.toFile().listFiles((dir, name) -> filenameFilter.accept(dir.getAbsolutePath(), name));
		if (listFilesResult == null) {
			return Collections.emptyList();
		}
		return Stream.of(listFilesResult)
				.map(f -> new CompanyDataFileLocalImpl(f.toPath()))
				.collect(Collectors.toList());
		
	}

	@Override
	public String getPath() {
		return path.toAbsolutePath().toString();
	}
	
	@Override
	public void deleteFileByFilter(CompanyDataFilenameFilter filenameFilter) {
		resolveFileByFilter(filenameFilter).forEach(CompanyDataEntry::delete);
	}
	
	@Override
	public void createOrReplaceFileAndThenDeleteByFilter(String fileName, InputStream is,
			CompanyDataFilenameFilter filenameFilter) throws IOException {
		// The filter runs only after the new content is written, so a filter that also accepts
		// fileName deletes the file just written.
		CompanyDataFile imageFile = resolveFile(fileName);
		imageFile.createOrReplace(is);

		deleteFileByFilter(filenameFilter);
		
	}
	
}
