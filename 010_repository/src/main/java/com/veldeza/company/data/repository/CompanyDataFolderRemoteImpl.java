/*
 * Represents a folder on an FTP storage server, addressed by a path relative to the installation
 * root that must lie under /data/company or /core/company. Each public operation opens an FTP call
 * through the repository's callFtp and runs a matching underscore method on the client it
 * receives, so composite work such as recursive deletion or upload-then-delete shares one
 * connection. Listings build child file and folder handles from FTPFile entries, optionally
 * seeding their timestamp and size from the listing. Existence and last-modified time are held in
 * memoizing suppliers that deletion invalidates.
 */
package com.veldeza.company.data.repository;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompanyDataFolderRemoteImpl implements CompanyDataFolder {

	private static final Logger logger = LoggerFactory.getLogger(CompanyDataFolderRemoteImpl.class);
	/**
	 * Static and mutable, and read on every listing. When true, child handles take lastModified,
	 * and for files also size, from the listing entry. When false, only their existence is
	 * recorded.
	 */
	public static boolean initLastModifiedFromFtpClient = true;  

	private CompanyDataRepositoryRemoteImpl remoteImpl;
	private String path;
	/**
	 * Backed by _getLastModified and _exists. The constructors that take listing data pass it to
	 * set, and _delete invalidates both.
	 */
	private final MemoizingSupplierWithInvalidation<Long> _lastModified;
	private final MemoizingSupplierWithInvalidation<Boolean> _exists;
	

	public CompanyDataFolderRemoteImpl(CompanyDataRepositoryRemoteImpl remoteImpl, String _path, boolean exists, long lastModified) {
		this(remoteImpl, _path, exists);
		// Runs after the chained constructors, which create the suppliers, so _lastModified is
		// already assigned here.
		_lastModified.set(lastModified);
	}
	
	public CompanyDataFolderRemoteImpl(CompanyDataRepositoryRemoteImpl remoteImpl, String _path, boolean exists) {
		this(remoteImpl, _path);
		_exists.set(exists);
	}
	
	public CompanyDataFolderRemoteImpl(CompanyDataRepositoryRemoteImpl remoteImpl, String _path) {
		this.remoteImpl = remoteImpl;
		
		// remote paths are relative to the installation root
		if (_path.startsWith("/opt/veldeza/")) {
			this.path = _path.replaceFirst("/opt/veldeza", "");
		} else {
			this.path = _path;
		}
		

		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		Preconditions.checkArgument(path.startsWith("/data/company") || path.startsWith("/core/company"),
				"CompanyDataFolderRemoteImpl: invalid path %s", _path);

		_lastModified = new MemoizingSupplierWithInvalidation<Long>(this::_getLastModified);
		_exists = new MemoizingSupplierWithInvalidation<>(this::_exists);
	}

	@Override
	public String toString() {
		return "CompanyDataFolderRemoteImpl for " + path;
	}

	@Override
	public String getName() {
		// Name extraction is delegated to the repository so that remote files and folders split
		// paths the same way.
		return remoteImpl.getNameFromPath(path);
	}

	@Override
	public List<CompanyDataEntry> listEntry() throws IOException {

		return remoteImpl.callFtp(ftpClient -> {
			logger.debug("Connectig to storage ftp to list entry of folder {}", path);
			return _listEntry(ftpClient);
		});

	}

	/**
	 * Changes the client's working directory to this folder as a side effect, so later relative
	 * FTP commands on the same client act here. A missing folder yields an empty list rather than
	 * an error.
	 */
	public List<CompanyDataEntry> _listEntry(FTPClient ftpClient) {
		try {
			logger.debug("List entry of folder {}", path);
			boolean directoryExists = ftpClient.changeWorkingDirectory(path);
			if (!directoryExists) {
				return new ArrayList<>();
			}
			return Stream.of(ftpClient.listFiles())
					.map(ftpFile -> {
						if (ftpFile.isFile()) {
							return buildFileRemoteImplFromFtp(ftpFile);
						} else {
							return buildFolderRemoteImplFromFtp(ftpFile);
						} 
					})
					.collect(Collectors.toList());
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}
	}

	private CompanyDataFileRemoteImpl buildFileRemoteImplFromFtp(FTPFile ftpFile) {
		Preconditions.checkArgument(ftpFile.isFile());
		if (initLastModifiedFromFtpClient) {
			// Keeps whole seconds only: a listing time 10.750 s after the epoch becomes 10000 ms,
			// not 10750.
			long lastModified = ftpFile.getTimestamp().toInstant().getEpochSecond() * 1000;
			long size = ftpFile.getSize();
			return new CompanyDataFileRemoteImpl(remoteImpl, path + "/" + ftpFile.getName(), true, lastModified, size);
		} else {
			return new CompanyDataFileRemoteImpl(remoteImpl, path + "/" + ftpFile.getName(), true);
		}
	}

	private CompanyDataFolderRemoteImpl buildFolderRemoteImplFromFtp(FTPFile ftpFile) {
		Preconditions.checkArgument(ftpFile.isDirectory());
		if (initLastModifiedFromFtpClient) {
			long lastModified = ftpFile.getTimestamp().toInstant().getEpochSecond() * 1000;
			return new CompanyDataFolderRemoteImpl(remoteImpl, path + "/" + ftpFile.getName(), true, lastModified);
		} else {
			return new CompanyDataFolderRemoteImpl(remoteImpl, path + "/" + ftpFile.getName(), true);
		}
	}

	@Override
	public List<CompanyDataFile> listFiles() {
		return remoteImpl.callFtp(ftpClient -> {
			logger.debug("Connectig to storage ftp to list files of folder {}", path);
			return _listFiles(ftpClient);
		});
	}

	public List<CompanyDataFile> _listFiles(FTPClient ftpClient) {
		logger.debug("List files of folder {}", path);
		try {
			boolean directoryExists = ftpClient.changeWorkingDirectory(path);
			if (!directoryExists) {
				return new ArrayList<>();
			}
			return Stream.of(ftpClient.listFiles()).filter(ftpFile -> ftpFile.isFile())
					.map(ftpFile -> buildFileRemoteImplFromFtp(ftpFile)).collect(Collectors.toList());

		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}
	}
	@Override
	public List<CompanyDataFolderRemoteImpl> listFolder() {
		
		return remoteImpl.callFtp(ftpClient -> {
			logger.debug("Connectig to storage ftp to list folders of folder {}", path);
			return _listFolder(ftpClient);
		});
	}

	public List<CompanyDataFolderRemoteImpl> _listFolder(FTPClient ftpClient) {
		logger.debug("List folders of folder {}", path);
		try {
			boolean directoryExists = ftpClient.changeWorkingDirectory(path);
			if (!directoryExists) {
				return new ArrayList<>();
			}
			// Any entry that is not a plain file is passed on as a folder, and
			// buildFolderRemoteImplFromFtp then requires isDirectory.
			return Stream.of(ftpClient.listFiles()).filter(ftpFile -> !ftpFile.isFile())
					.map(ftpFile -> buildFolderRemoteImplFromFtp(ftpFile)).collect(Collectors.toList());

		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}
	}

	@Override
	public CompanyDataFolderRemoteImpl resolveFolder(String other) {
		// Resolution is delegated to the repository, which returns a new handle rather than this
		// one.
		return remoteImpl.resolveCompanyDataFolder(path, other);
	}

	@Override
	public CompanyDataFileRemoteImpl resolveFile(String other) {
		return remoteImpl.resolveCompanyDataFile(path, other);
	}

	@Override
	public CompanyDataFolder getParentFolder() {
		return remoteImpl.getParentFolder(path);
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
		CompanyDataFolderRemoteImpl other = (CompanyDataFolderRemoteImpl) obj;
		return Objects.equals(path, other.path);
	}

	@Override
	public long getLastModified() {
		return _lastModified.get();
	}

	protected long _getLastModified() {

		// The folder's time is the newest time among its direct entries, each read through its own
		// getLastModified, so child folders contribute their own stored or computed values.
		// Example: entries at 1000, 4000 and 2500 give 4000.
		return remoteImpl.callFtp(ftpClient -> {
			logger.debug("Connectig to storage ftp to get lastModified of folder {}", path);
			List<CompanyDataEntry> entries = _listEntry(ftpClient);
			if (!entries.isEmpty()) {
				return entries.stream().map(CompanyDataEntry::getLastModified)
						.collect(Collectors.maxBy(Comparator.naturalOrder())).orElse(0L);
			} else {
				try {
					// empty folder: fall back to the folder's own timestamp in its parent listing
					String parentPath = remoteImpl.getParentPath(path);
					String name = getName();
					// Returns 0 when the parent listing has no directory with this name.
					return Stream.of(ftpClient.listDirectories(parentPath))
							.filter(ftpFile -> ftpFile.getName().equals(name)).findFirst()
							.map(FTPFile::getTimestamp).map(Calendar::getTime).map(Date::getTime).orElse(0L);
				} catch (IOException ioe) {
					throw new UncheckedIOException(ioe);
				}
			}
		});
	}

	@Override
	public void delete() {
		remoteImpl.callFtp( ftpClient -> {
			logger.debug("Connectig to storage ftp to delete folder {}", path);
			_delete(ftpClient);
			return null;
		});
	}

	public void _delete(FTPClient ftpClient) {
		// Invalidated first so that exists and getLastModified recompute after the folder is gone.
		// Contents are removed depth first on the same client, because the directory is only
		// removed after everything in it. A false result from removeDirectory becomes
		// IllegalStateException.
		_exists.invalidate();
		_lastModified.invalidate();
		
		_listEntry(ftpClient).forEach(e -> {
			if (e instanceof CompanyDataFolderRemoteImpl) {
				((CompanyDataFolderRemoteImpl)e)._delete(ftpClient);
			} else {
				((CompanyDataFileRemoteImpl)e).delete(ftpClient);
			}
		});
		try {
			boolean res = ftpClient.removeDirectory(path);
			if (!res) {
				throw new IllegalStateException("unable to delete folder " + path);
			}
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}
	}

	@Override
	public boolean exists() {
		return _exists.get();
	}
	
	private boolean _exists() {
		return remoteImpl.callFtp(ftpClient -> {
			logger.info("Connectig to storage ftp to check if folder {} exists", path);
			return exists(ftpClient);
		});
	}

	public boolean exists(FTPClient ftpClient) {
		try {
			String parentPath = remoteImpl.getParentPath(path);
			String name = getName();
			// Matches by name among the parent's directories instead of changing into this folder,
			// so the client's working directory is left as it was.
			return Stream.of(ftpClient.listDirectories(parentPath)).anyMatch(ftpFile -> ftpFile.getName().equals(name));
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}
	}

	@Override
	public List<CompanyDataFile> resolveFileByFilter(CompanyDataFilenameFilter filenameFilter) {
		return remoteImpl.callFtp(ftpClient -> {
			logger.info("Connectig to storage ftp to resolve file on folder by filter{}", path);
			return _resolveFileByFilter(ftpClient, filenameFilter);
		});
	}
	
	private List<CompanyDataFile> _resolveFileByFilter(FTPClient ftpClient, CompanyDataFilenameFilter filenameFilter) {
		logger.debug("resolve file on folder by filter{}", path);
		try {
			boolean directoryExists = ftpClient.changeWorkingDirectory(path);
			if (!directoryExists) {
				return new ArrayList<>();
			}
			// The filter receives this folder's root-relative path as the directory, not a local
			// absolute path.
			return Stream.of(ftpClient.listFiles()).
					filter(ftpFile -> ftpFile.isFile())
					.filter(ftpFile -> filenameFilter.accept(path, ftpFile.getName()))
					.map(ftpFile -> buildFileRemoteImplFromFtp(ftpFile))
					.collect(Collectors.toList());

		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}
	}

	@Override
	public String getPath() {
		return path;
	}

	public void forEachEntry(FTPClient ftpClient, Consumer<CompanyDataEntry> consumer) {
		// The whole listing is fetched before any consumer runs, so a consumer may use the same
		// client without disturbing the listing.
		List<CompanyDataEntry> res = _listEntry(ftpClient);
		for (CompanyDataEntry e: res) {
			consumer.accept(e);
		}
	}
	
	@Override
	public void deleteFileByFilter(CompanyDataFilenameFilter filenameFilter) {
		
		remoteImpl.callFtp(ftpClient ->  {
			logger.debug("Connectig to storage ftp to delete file by filter on folder {}", path);
			List<CompanyDataFile> files = _resolveFileByFilter(ftpClient, filenameFilter);
			files.stream()
				.map(CompanyDataFileRemoteImpl.class::cast)
				.forEach(file -> file.delete(ftpClient));
			return null;
		});
	
	}

	@Override
	public void createOrReplaceFileAndThenDeleteByFilter(String fileName, InputStream is,
			CompanyDataFilenameFilter filenameFilter) throws IOException {
		remoteImpl.callFtp(ftpClient -> {
			logger.debug("Connectig to storage ftp to update file {} and to delete file by filter on folder {}", fileName, path);
			CompanyDataFileRemoteImpl fileToUpdate = resolveFile(fileName);
			// Upload and filtered deletion run on one FTP client, and the listing happens after
			// the upload, so a filter that accepts fileName also removes the new file.
			fileToUpdate.createOrReplace(ftpClient, is);
			List<CompanyDataFile> files = _resolveFileByFilter(ftpClient, filenameFilter);
			files.stream()
				.map(CompanyDataFileRemoteImpl.class::cast)
				.forEach(file -> file.delete(ftpClient));
			return null;
		});
	}

}
