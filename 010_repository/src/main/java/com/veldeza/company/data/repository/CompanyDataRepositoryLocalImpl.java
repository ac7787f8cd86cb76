/*
 * Builds local-disk company data handles from string paths, mapping installation-root paths onto
 * an optional base directory. Every method first translates its path with translatePathToLocal,
 * and the two-argument methods then keep the child name below the base with resolveInside.
 * getCompanyDataFile, getCompanyDataFolder and resolveCompanyDataFile reject an existing entry of
 * the wrong kind, while both resolveCompanyDataFolder methods skip that check.
 */
package com.veldeza.company.data.repository;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

public class CompanyDataRepositoryLocalImpl implements CompanyDataRepository {

	/**
	 * Empty means every path is used exactly as given.
	 */
	private Optional<Path> basePath;

	public CompanyDataRepositoryLocalImpl() {
		this.basePath = Optional.empty();
	}

	public CompanyDataRepositoryLocalImpl(Path basePath) {
		this.basePath = Optional.of(basePath);
	}

	@Override
	public CompanyDataFile getCompanyDataFile(String asText) {
		Path path = translatePathToLocal(asText);

		if (path.toFile().exists()) {
			Preconditions.checkArgument(path.toFile().isFile());
		}

		return new CompanyDataFileLocalImpl(path);
	}

	// maps an installation-root path onto the configured base path, if any
	private Path translatePathToLocal(String _path) {
		if (!basePath.isPresent()) {
			return Paths.get(_path);
		}

		Path path = Paths.get(_path);

		if (path.startsWith(Paths.get("/", "opt", "veldeza"))) {
			// subpath(2, …) drops the "opt" and "veldeza" names; the path root is not counted
			// as a name.
			if (path.getNameCount() == 2) {
				return basePath.get();
			}
			return basePath.get().resolve(path.subpath(2, path.getNameCount()));
		} else if (path.startsWith("\\opt\\sellrapido")) {
			return basePath.get().resolve(path.subpath(2, path.getNameCount()));
		} else if (_path.startsWith("/")) {
			// Other absolute paths lose their leading separator so that resolve appends them under
			// the base instead of replacing it: "/tmp/a" becomes /srv/store/tmp/a.
			return basePath.get().resolve(_path.substring(1, _path.length()));
		} else if (_path.startsWith("\\")) {
			return basePath.get().resolve(_path.substring(1, _path.length()));
		}
		return basePath.get().resolve(_path);
	}

	public CompanyDataFolder getCompanyDataFolder(String asText) {
		Path path = translatePathToLocal(asText);

		if (path.toFile().exists()) {
			Preconditions.checkArgument(path.toFile().isDirectory());
		}

		return new CompanyDataFolderLocalImpl(path);
	}

	@Override
	public CompanyDataFile resolveCompanyDataFile(String baseDirName, String other) {
		Path path = resolveInside(translatePathToLocal(baseDirName), other);

		if (path.toFile().exists()) {
			Preconditions.checkArgument(path.toFile().isFile());
		}

		return new CompanyDataFileLocalImpl(path);
	}

	@Override
	public String resolveCompanyDataEntryFullName(String baseDirName, String other) {
		return resolveInside(translatePathToLocal(baseDirName), other).toString();
	}

	private Path resolveInside(Path base, String other) {
		Path resolved = base.resolve(other);
		// Any child name whose normalized absolute result leaves the base, such as "../x", throws
		// IllegalArgumentException. Path.startsWith compares whole names.
		Path normalizedBase = base.toAbsolutePath().normalize();
		Preconditions.checkArgument(resolved.toAbsolutePath().normalize().startsWith(normalizedBase),
				"CompanyDataRepositoryLocalImpl: invalid path %s", other);
		return resolved;
	}

	@Override
	public CompanyDataFolder resolveCompanyDataFolder(String baseDirName, String other) {
		Path pathResolved = resolveInside(translatePathToLocal(baseDirName), other);

		return new CompanyDataFolderLocalImpl(pathResolved);
	}

	@Override
	public CompanyDataFolder resolveCompanyDataFolder(String stringPath) {
		Path path = translatePathToLocal(stringPath);

		return new CompanyDataFolderLocalImpl(path);
	}

}
