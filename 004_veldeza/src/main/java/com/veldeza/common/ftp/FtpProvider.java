/*
 * Wraps one Apache Commons Net FTPClient to connect, upload text, download through a pluggable
 * stream consumer, and find, delete, rename and create remote files and directories. The client is
 * created per instance and shared by every method, so connect must succeed before any transfer,
 * and close logs out and disconnects. Connection failures, server refusals of an upload and
 * download failures surface as FtpException, which must be unchecked because connect declares no
 * throws clause. An IOException during upload, delete or rename is logged and turned into false.
 * fileExists and createNestedDirectories move the shared working directory while they run.
 */
package com.veldeza.common.ftp;

import com.veldeza.common.ftp.exceptions.FtpException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpProvider implements AutoCloseable {
	private static final Logger logger = LoggerFactory.getLogger(FtpProvider.class);
	private FtpSettings settings;
	protected FTPClient ftpClient;
	
	@FunctionalInterface
    public interface DownloadConsumer<T> {
        /**
         * Receives the stream returned by retrieveFileStream, which may be null, and turns it into
         * a result; any exception it throws is wrapped by download into an FtpException.
         */
        T apply(InputStream inputStream) throws Exception;
    }

	/**
	 * Default consumer used by download(String): a null stream prints a message to standard output
	 * and yields an empty string, otherwise the whole file is buffered in memory in 4096-byte
	 * reads and decoded as UTF-8.
	 */
	private DownloadConsumer<String> downloadConsumer = is -> {
		if (is == null) {
			System.out.println("Failed to retrieve file. Check the path or permissions.");
			return "";
		}
		// Usa un ByteArrayOutputStream per leggere lo stream in memoria
		// Questo permette di convertire lo stream in una stringa
		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[4096];
			int bytesRead;
			while ((bytesRead = is.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}
			// Converti il contenuto letto in una stringa
			return outputStream.toString("UTF-8");
		} catch (IOException e) {
			// Rethrown unchecked; download then wraps it in an FtpException together with the
			// server reply.
			throw new UncheckedIOException(e);
		}
};

	/**
	 * The client is created but not connected; call connect before any other operation.
	 */
	public FtpProvider(FtpSettings settings) {
		this.settings = settings;
		this.ftpClient = new FTPClient();
	}

	/**
	 * Returns true or throws: a rejected login raises FtpException with code "Connection failed",
	 * which the IOException catch below does not intercept, while socket or protocol errors become
	 * an FtpException carrying the last reply text.
	 */
	public boolean connect() {
		try {
			ftpClient.connect(settings.getServer(), settings.getPort());
			var res = ftpClient.login(settings.getUsername(), settings.getPassword());
			if (!res) {
				throwException("Connection failed",
						"Reply Code: %d, Reply Message: %s".formatted(ftpClient.getReplyCode(), ftpClient.getReplyString()));
			}
			// Passive mode is entered after login on every connect.
			ftpClient.enterLocalPassiveMode();
			return res;
		} catch (IOException e) {
			throw new FtpException("Connection failed", "FtpProvider",
					"FTP - Trying connect to %s:%d failed (%s)".formatted(settings.getServer(), settings.getPort(), ftpClient.getReplyString()),e);
		}
	}

	/**
	 * Encodes the payload with the platform default charset and sends it in binary mode, so no
	 * line-ending conversion alters the bytes. A server refusal throws FtpException with the reply
	 * code and text; an IOException is logged and gives false.
	 */
	public boolean upload(String remoteFilePath, String payload) {
		try {
			ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
			InputStream inputStream = new ByteArrayInputStream(payload.getBytes());
			var isUploaded=ftpClient.storeFile(remoteFilePath, inputStream);
			inputStream.close();
			if (!isUploaded) {
				throwException("Upload failed", 
						"%s - Reply Code: %d, Reply Message: %s".formatted(remoteFilePath,ftpClient.getReplyCode(), ftpClient.getReplyString()));
			}
			return isUploaded;
		} catch (IOException e) {
			logger.error("FTP - Trying upload to %s on %s:%d".formatted(remoteFilePath,settings.getServer(), settings.getPort()),e);
			return false;
		}
	}

	public String download(String remoteFilePath) throws Exception {
		return download(remoteFilePath, downloadConsumer);
	}
	
	/**
	 * Opens the remote file as a stream, hands it to the consumer, and closes the stream whether
	 * the consumer returns or fails.
	 */
	public <T> T download(String remoteFilePath, DownloadConsumer<T> downloadConsumer) throws Exception {
		InputStream opened = null;
		// opened records whether a transfer actually started, since retrieveFileStream returns
		// null when the server refuses it.
		try (InputStream inputStream = opened = ftpClient.retrieveFileStream(remoteFilePath)) {
			return downloadConsumer.apply(inputStream);
		} catch (Exception ex) {
			// Joins the server reply and the exception text with a newline, dropping blank parts;
			// an empty reply leaves only the exception text.
			List<String> msg=new ArrayList<>();
			msg.add(ftpClient.getReplyString());
			msg.add(ex.getLocalizedMessage());
			throw new FtpException("download", "FtpProvider", 
					"Failed downloading %s - %s".formatted(remoteFilePath,msg.stream().filter(StringUtils::isNotBlank).collect(Collectors.joining("\n"))), ex);
		} finally {
			// Runs after the stream is closed and reads the server's transfer-complete reply;
			// without it that reply stays pending and the next command reads the wrong response.
			// Skipped when no transfer was opened.
			if (opened != null) {
				ftpClient.completePendingCommand();
			}
		}
	}

	/**
	 * Downloads the paths in list order into a HashMap keyed by path; a repeated path overwrites
	 * its earlier entry, and the first failing download aborts the call, discarding results
	 * already gathered.
	 */
	public <T>Map<String,T> download(List<String> remoteFilePaths, DownloadConsumer<T> downloadConsumer) throws Exception {
		Map<String, T> res=new HashMap<>();
		for (String remoteFilePath : remoteFilePaths) {
			T data=download(remoteFilePath,downloadConsumer);
			res.put(remoteFilePath, data);
		}
		return res;
	}
	
	/**
	 * Gives false both when the server refuses and when an IOException occurs; only the latter is
	 * logged.
	 */
	public boolean deleteFile(String remoteFilePath) {
		try {
			return ftpClient.deleteFile(remoteFilePath);
		} catch (IOException e) {
			logger.error("FTP - Trying delete %s from %s:%d".formatted(remoteFilePath,settings.getServer(), settings.getPort()),e);
			return false;
		}
	}

	/**
	 * Same contract as deleteFile: false on refusal or on a logged IOException.
	 */
	public boolean renameFile(String oldFilePath, String newFilePath) {
		try {
			return ftpClient.rename(oldFilePath, newFilePath);
		} catch (IOException e) {
			logger.error("FTP - Trying rename %s on %s:%d".formatted(oldFilePath,settings.getServer(), settings.getPort()),e);
			return false;
		}
	}


	/**
	 * Lists the parent directory and looks for a regular file with the exact name, so a directory
	 * of that name or a parent that cannot be entered both give false.
	 */
	public boolean fileExists(String filePath) throws IOException {
		boolean ret = false;
		// Save the current working directory
		String currentDir = ftpClient.printWorkingDirectory();

		// Split the path into directory and file name
		int lastSlashIndex = filePath.lastIndexOf('/');
		// A path with no slash gives index -1 and is looked up in the current directory.
		String dirPath = lastSlashIndex < 0 ? currentDir : filePath.substring(0, lastSlashIndex);
		// For /in/a.csv the index is 3, giving directory /in and name a.csv; for a.csv it is -1,
		// giving name a.csv looked up in the current directory.
		String fileName = filePath.substring(lastSlashIndex + 1);

		// Change to the directory containing the file
		if (ftpClient.changeWorkingDirectory(dirPath)) {
			FTPFile[] files = ftpClient.listFiles();
			for (FTPFile file : files) {
				if (file.isFile() && file.getName().equals(fileName)) {
					ret = true;
					break;
				}
			}
		}

		// Restore the original working directory
		ftpClient.changeWorkingDirectory(currentDir);
		// On the normal path the earlier working directory has been restored, even when entering
		// dirPath failed.
		return ret;
	}


	protected List<FTPFile> searchFiles(String dirPath, String wildcard) throws IOException {
		List<FTPFile> matchingFiles = new ArrayList<>();
		// Escapes dots and turns * into .*, so *.csv becomes .*\.csv; matches() requires the whole
		// name to fit, and every other character is used as regex syntax as written.
		String regex = wildcard.replace(".", "\\.").replace("*", ".*");
		Pattern pattern = Pattern.compile(regex);

		FTPFile[] files = ftpClient.listFiles(dirPath);
		for (FTPFile file : files) {
			// Only regular files count; directories whose names match are skipped.
			if (file.isFile() && pattern.matcher(file.getName()).matches()) {
				matchingFiles.add(file);
			}
		}
		return matchingFiles;
	}

	public List<String> findFiles(String dirPath, String wildcard) throws IOException {
		List<FTPFile> files = searchFiles(dirPath, wildcard);
		// Returns bare names, not paths, in the order the server listed them.
		return files.stream().map(FTPFile::getName).toList();
	}

	/**
	 * Walks the path one segment at a time from the current working directory, entering each
	 * existing directory and creating each missing one. Empty segments from leading, trailing or
	 * doubled slashes are skipped, so /a/b is walked as a then b from where the client stands.
	 * Returns false as soon as a directory cannot be created.
	 */
	public boolean createNestedDirectories(String dirPath) throws IOException  {
		String currentDir = ftpClient.printWorkingDirectory();
		String[] pathElements = dirPath.split("/");
		for (String singleDir : pathElements) {
			if (!singleDir.isEmpty() && !ftpClient.changeWorkingDirectory(singleDir)) {
				if (!ftpClient.makeDirectory(singleDir)) {
					return false;
				}
				ftpClient.changeWorkingDirectory(singleDir);
			}
		}
		// Returns to the directory that was current before the walk.
		ftpClient.changeWorkingDirectory(currentDir);
		return true;
	}

	@Override
	public void close() {
		// Acts only when a socket is open, so close can follow a failed connect or be called
		// twice.
		if (ftpClient.isConnected()) {
			try {
				ftpClient.logout();
				ftpClient.disconnect();
			} catch (IOException e) {
				logger.error("FTP - Trying disconnect from %s:%d".formatted(settings.getServer(), settings.getPort()),e);
			}
		}
	}
	/**
	 * Uses FtpProvider as the exception context.
	 */
	protected void throwException(String code, String msg) throws FtpException {
		throw new FtpException(code, "FtpProvider", msg);
	}

	/**
	 * Uses FtpProvider as the code as well as the context.
	 */
	protected void throwException(String msg) throws FtpException {
		throwException("FtpProvider", msg);
	}

	protected String getMethodName(int level) {
		// Index 0 of the trace is getStackTrace and 1 is this method, so level 0 names the caller
		// of getMethodName and each higher level steps one caller further out.
		return Thread.currentThread().getStackTrace()[level+2].getMethodName();
	}

}
