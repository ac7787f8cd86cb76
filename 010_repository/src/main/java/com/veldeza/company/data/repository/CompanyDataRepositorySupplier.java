/*
 * Chooses the local or remote repository for a company from the "data_folder" flags in its
 * settings, builds company root and core folder paths, and copies a company's data between the two
 * stores. A move opens one FTP session through the remote repository and copies first the data
 * folder and then the core folder recursively over that session, skipping every entry named
 * "backup" at any depth. Source entries are not deleted here. After the copy the flags are changed
 * in the settings object in memory.
 */
package com.veldeza.company.data.repository;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.apache.commons.net.ftp.FTPClient;

public class CompanyDataRepositorySupplier implements AutoCloseable {
	private CompanyDataRepositoryLocalImpl localImpl;
	private CompanyDataRepositoryRemoteImpl remoteImpl;

	/**
	 * The settings object is held by reference, so the move methods change the caller's settings
	 * directly.
	 */
	public static class CompanyInfo {
		private final Long id;
		private final ObjectNode settings;

		public CompanyInfo(Long id, ObjectNode settings) {
			this.id = id;
			this.settings = settings;
		}

		public Long getId() {
			return id;
		}

		public ObjectNode getSettings() {
			return settings;
		}
	}

	public CompanyDataRepositorySupplier(CompanyDataRepositoryLocalImpl localImpl, CompanyDataRepositoryRemoteImpl remoteImpl) {
		this.localImpl = localImpl;
		this.remoteImpl = remoteImpl;
	}

	public CompanyDataRepository get(ObjectNode settings) {
		// Null settings or an absent or false "remote" flag select the local repository.
		if (isRemote(settings)) {
			return remoteImpl;
		}
		return localImpl;
	}

	public static boolean isRemote(ObjectNode settings) {
		if (settings == null) {
			return false;
		}
		// path yields a missing node for absent keys, and asBoolean on it gives false.
		if (settings.path("data_folder").path("remote").asBoolean()) {
			return true;
		}
		return false;
	}

	public boolean mustBeMovedToRemote(ObjectNode settings) {
		if (settings == null) {
			return false;
		}
		// The direction comes from the current location: "toBeMoved" true with "remote" false
		// means a move to remote; null settings never need a move.
		if (settings.path("data_folder").path("toBeMoved").asBoolean() && !isRemote(settings)) {
			return true;
		}
		return false;
	}

	public boolean mustBeMovedToLocal(ObjectNode settings) {
		if (settings == null) {
			return false;
		}
		if (settings.path("data_folder").path("toBeMoved").asBoolean() && isRemote(settings)) {
			return true;
		}
		return false;
	}

	public String translatePathToUriToGetFile(String path) {
		// Always builds the HTTP address through the remote repository, whatever a company's
		// settings say.
		return remoteImpl.getCompanyDataFile(path).getInternalUrl().toString();
	}

	public static String getCompanyRootFolderByCompanyId(Long companyId) {
		return getCompanyRootFolderByCompanyId(companyId.toString());
	}

	public static String getCompanyRootFolderByCompanyId(String companyId) {
		return getCompaniesRootFolder() + "/" + companyId;
	}

	@Deprecated
	public static String getCompaniesRootFolder() {
		// The system property is read on every call, so changing it alters all later paths.
		return System.getProperty("system.company.root.folder") != null ? System.getProperty("system.company.root.folder") : "/opt/veldeza/data/company";
	}

	private static String getCompaniesCoreRootFolder() {
		return "/opt/veldeza/core/company";
	}

	public boolean deleteCompanyCoreFolder(Long companyId, ObjectNode settings) {
		boolean res = false;
		CompanyDataRepository companyDataRepository = get(settings);
		// The core folder is looked up in whichever store the settings select and deleted there
		// only if it exists.
		CompanyDataFolder companyDataFolder = companyDataRepository.resolveCompanyDataFolder(getCompaniesCoreRootFolder(), companyId.toString());
		if(companyDataFolder.exists()) {
			companyDataFolder.delete();
		}
		return res;
	}

	public CompanyDataFolder getCompanyRootFolder(CompanyInfo companyInfo) {
		CompanyDataRepository companyDataRepository = get(companyInfo.getSettings());
		return companyDataRepository.resolveCompanyDataFolder(getCompaniesRootFolder(), companyInfo.getId().toString());
	}

	public CompanyDataFolder getCompanyCoreFolder(CompanyInfo companyInfo) {
		CompanyDataRepository companyDataRepository = get(companyInfo.getSettings());
		return companyDataRepository.resolveCompanyDataFolder(getCompaniesCoreRootFolder(), companyInfo.getId().toString());
	}

	public CompanyDataRepositoryRemoteImpl getCompanyDataRepositoryRemote() {
		return remoteImpl;
	}
	
	// move data

	public void moveDataFromLocalToRemote(CompanyInfo companyInfo) {
		ObjectNode settings = companyInfo.getSettings();
		// The move needs "toBeMoved" set and the data currently local; otherwise an
		// IllegalArgumentException is thrown before any copying.
		Preconditions.checkArgument(settings.path("data_folder").path("toBeMoved").asBoolean(false));
		Preconditions.checkArgument(!settings.path("data_folder").path("remote").asBoolean(false));

		// Both folders are copied over one FTP session. If the copy throws, the flag updates below
		// are skipped and the settings still mark the move as pending.
		remoteImpl.callFtp(ftpClient -> {
			String dataFolder = getCompaniesRootFolder();
			CompanyDataFolder localCompanyFolder = localImpl.resolveCompanyDataFolder(dataFolder, companyInfo.getId().toString());
			CompanyDataFolderRemoteImpl remoteCompanyFolder = remoteImpl.resolveCompanyDataFolder(getCompaniesRootFolder(), companyInfo.getId().toString());
			moveFromTo(ftpClient, localCompanyFolder, remoteCompanyFolder);

			String coreFolder = getCompaniesCoreRootFolder();
			CompanyDataFolder localCoreFolder = localImpl.resolveCompanyDataFolder(coreFolder, companyInfo.getId().toString());
			CompanyDataFolderRemoteImpl remoteCoreFolder = remoteImpl.resolveCompanyDataFolder(getCompaniesCoreRootFolder(), companyInfo.getId().toString());
			moveFromTo(ftpClient, localCoreFolder, remoteCoreFolder);
			return null;
		});

		// with returns the existing "data_folder" object or adds an empty one before the flags are
		// written.
		settings.with("data_folder").put("toBeMoved", false);
		settings.with("data_folder").put("remote", true);
	}

	private void moveFromTo(FTPClient ftpClient, CompanyDataFolderRemoteImpl src, CompanyDataFolder dest) {
		// Copies remote to local: a missing source does nothing, files are streamed into
		// same-named destination files, and folders recurse with the matching destination
		// subfolder over the same FTP session.
		if (!src.exists(ftpClient)) {
			return;
		}
		src.forEachEntry(ftpClient, e -> {
			if (e.getName().equals("backup")) {
				// do not move backup folder
				return;
			}
			if (e.isFile()) {
				CompanyDataFile destFile = dest.resolveFile(e.getName());
				// The source stream is closed by try-with-resources once the destination file has
				// been written.
				try (InputStream is = ((CompanyDataFile) e).getInputStream().get()) {
					destFile.createOrReplace(is);
				} catch (IOException ioe) {
					throw new UncheckedIOException("error while moving file " + e + " to " + destFile, ioe);
				}
				return;
			}

			moveFromTo(ftpClient, (CompanyDataFolderRemoteImpl) e, dest.resolveFolder(e.getName()));
		});
	}

	private void moveFromTo(FTPClient ftpClient, CompanyDataFolder src, CompanyDataFolderRemoteImpl dest) {
		// Copies local to remote the same way, writing each file through the shared FTP session.
		if (!src.exists()) {
			return;
		}
		try {
			src.listEntry().forEach(e -> {
				if (e.getName().equals("backup")) {
					// do not move backup folder
					return;
				}
				if (e.isFile()) {
					CompanyDataFileRemoteImpl destFile = dest.resolveFile(e.getName());
					try (InputStream is = ((CompanyDataFile) e).getInputStream().get()) {
						destFile.createOrReplace(ftpClient, is);
					} catch (IOException ioe) {
						throw new UncheckedIOException("error while moving file " + e + " to " + destFile, ioe);
					}
					return;
				}

				moveFromTo(ftpClient, (CompanyDataFolder) e, dest.resolveFolder(e.getName()));
			});
		} catch (IOException ioe) {
			// listEntry throws a checked IOException, which is rethrown unchecked with the folder
			// in the message.
			throw new UncheckedIOException("error while iterating on entries of " + src, ioe);
		}

	}

	public void moveDataFromRemoteToLocal(CompanyInfo companyInfo) {
		ObjectNode settings = companyInfo.getSettings();
		// The reverse move needs "toBeMoved" set and the data currently remote.
		Preconditions.checkArgument(settings.path("data_folder").path("toBeMoved").asBoolean(false));
		Preconditions.checkArgument(settings.path("data_folder").path("remote").asBoolean(false));

		remoteImpl.callFtp(ftpClient -> {
			String dataFolder = getCompaniesRootFolder();
			CompanyDataFolderRemoteImpl remoteCompanyFolder = remoteImpl.resolveCompanyDataFolder(dataFolder, companyInfo.getId().toString());
			CompanyDataFolder localCompanyFolder = localImpl.resolveCompanyDataFolder(getCompaniesRootFolder(), companyInfo.getId().toString());
			moveFromTo(ftpClient, remoteCompanyFolder, localCompanyFolder);

			String coreFolder = getCompaniesCoreRootFolder();
			CompanyDataFolderRemoteImpl remoteCoreFolder = remoteImpl.resolveCompanyDataFolder(coreFolder, companyInfo.getId().toString());
			CompanyDataFolder localCoreFolder = localImpl.resolveCompanyDataFolder(getCompaniesCoreRootFolder(), companyInfo.getId().toString());
			moveFromTo(ftpClient, remoteCoreFolder, localCoreFolder);
			return null;
		});

		settings.with("data_folder").put("toBeMoved", false);
		settings.with("data_folder").put("remote", false);
	}

	@Override
	public void close() {
		// Only the remote repository is closed, which releases its HTTP pool if one was built.
		remoteImpl.close();
	}
}
