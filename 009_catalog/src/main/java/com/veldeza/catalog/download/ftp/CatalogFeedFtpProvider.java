/*
 * Downloads a feed file over FTP with Apache Commons Net and hands it to a callback as a stored
 * path, a live input stream or a temporary file. The three download methods all go through
 * callFtp. It takes a fresh client from the supplier, connects, logs in, sets binary and optional
 * passive mode, decodes the remote file name and runs the callback on the connected client.
 * Reading must finish inside that callback, since callFtp logs out and disconnects once the
 * callback returns.
 */
package com.veldeza.catalog.download.ftp;

import com.veldeza.catalog.download.FileStorage;
import com.veldeza.catalog.download.SimpleFileStorage;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CatalogFeedFtpProvider {
	private final static Logger logger = LoggerFactory.getLogger(CatalogFeedFtpProvider.class);

	private FileStorage fileStorage;
	/**
	 * Called once per callFtp, so each download gets its own client when the supplier returns a
	 * new one; the default constructor creates a plain FTPClient each time.
	 */
	private Supplier<FTPClient> ftpClientSupplier;
	
	public CatalogFeedFtpProvider() {
		this.fileStorage = new SimpleFileStorage();
		this.ftpClientSupplier = () -> new FTPClient();
	}
	public CatalogFeedFtpProvider(FileStorage fileStorage,  Supplier<FTPClient> ftpClientSupplier) {
		this.fileStorage = fileStorage;
		this.ftpClientSupplier = ftpClientSupplier;
	}
	/**
	 * download feed from ftp, write it through the file storage and pass the resulting path to pathConsumer.
	 */
	public void readCatalogFeedAsPath(CatalogFeedFtpInfo catalogFeedFtpInfo, Consumer<Path> pathConsumer) {
		callFtp(catalogFeedFtpInfo, (ftp, remoteFile) -> fileStorage.writeAndConsume((os) -> {
			try {
				// retrieveFile returns false instead of throwing when the server refuses the
				// transfer, so the server reply is turned into an exception here.
				if (!ftp.retrieveFile(remoteFile, os)) {
					throw new IOException("ftp retrieve failed: " + ftp.getReplyString());
				}
			} catch (IOException e) {
				throw new UncheckedIOException("error downloading file " + catalogFeedFtpInfo.getRemoteFile() + " from ftp " + catalogFeedFtpInfo.getUrl(), e);
			}	
		}, pathConsumer));
		
	}
	
	public void readCatalogFeedAsInputStream(CatalogFeedFtpInfo catalogFeedFtpInfo, Consumer<InputStream> isConsumer) {
		callFtp(catalogFeedFtpInfo, (ftp, remoteFile) -> {	
			 				 			 
			boolean pending = false;
			// Try-with-resources closes the stream before the finally block runs, which is the
			// order completePendingCommand needs to finish the transfer. The pending flag keeps
			// that call from running when no transfer started.
			try(InputStream is = ftp.retrieveFileStream (remoteFile)){				
				if (is == null) {
					throw new IOException("ftp retrieve failed: " + ftp.getReplyString());
				}
				pending = true;
				// The consumer must read everything before returning, because the stream is closed
				// and the session ended right after.
				isConsumer.accept(is);
			} catch (IOException e) {
				throw new UncheckedIOException("error downloading file " + catalogFeedFtpInfo.getRemoteFile() + " from ftp " + catalogFeedFtpInfo.getUrl(), e);
			} finally {
				try {
					if (pending) {
						ftp.completePendingCommand();
					}
				} catch (IOException e) {
					logger.warn("error during completePendingCommand for file " + catalogFeedFtpInfo.getRemoteFile() + " from ftp " + catalogFeedFtpInfo.getUrl(), e);
				}			
			}					
		});	
	}
	
	public void downloadFile(CatalogFeedFtpInfo catalogFeedFtpInfo, Consumer<Path> fileConsumer) {
		callFtp(catalogFeedFtpInfo, (ftp, remoteFile) -> {
			Path tmpFile = null;
			try {
				tmpFile = Files.createTempFile("catalog_controller_getCustomMapping_", ".tmp");
				try(FileOutputStream fos = new FileOutputStream(tmpFile.toFile())){
					if (!ftp.retrieveFile(remoteFile, fos)) {
						throw new IOException("ftp retrieve failed: " + ftp.getReplyString());
					}
				}
				
				// The output stream is already closed here, so the file is complete. The finally
				// block deletes it once the consumer returns, so the path must not be kept.
				fileConsumer.accept(tmpFile);
			} catch (IOException e) {
				throw new UncheckedIOException("error downloading file " + catalogFeedFtpInfo.getRemoteFile() + " from ftp " + catalogFeedFtpInfo.getUrl(), e);
			} finally {				
				if(tmpFile != null && tmpFile.toFile().exists()) {
					try {
						tmpFile.toFile().delete();
					}catch(Exception e) {
						logger.warn("unable to delete tmpFile " + tmpFile.toAbsolutePath(), e);
					}
				}	
			}	
		});		
	}	
	
	/**
	 * SocketException and other IOExceptions become UncheckedIOException. Every RuntimeException
	 * is wrapped in IllegalStateException, including the connect and login failures thrown below
	 * and anything thrown by the callbacks.
	 */
	public void callFtp(CatalogFeedFtpInfo catalogFeedFtpInfo, BiConsumer<FTPClient, String> ftpConsumer) {		
		String host = catalogFeedFtpInfo.getUrl();
		FTPClient ftp = ftpClientSupplier.get();
		try {
			ftp.connect(host);
			int reply = ftp.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				throw new IllegalStateException("Exception in connecting to FTP Server: " + host);					
			}
			
			boolean loginOk = false;
			if(catalogFeedFtpInfo.getUsername().isPresent()) {
				// Credentials are URL-decoded, so "p%40ss" logs in as "p@ss"; this lets the URL
				// form carry an "@", which build otherwise splits on.
				String usernameDecoded = URLDecoder.decode(catalogFeedFtpInfo.getUsername().get(), StandardCharsets.UTF_8.toString());
				String passwordDecoded = URLDecoder.decode(catalogFeedFtpInfo.getPassword().get(), StandardCharsets.UTF_8.toString());				
				loginOk = ftp.login(usernameDecoded, passwordDecoded);
			}else {
				loginOk = ftp.login("anonymous", "");
			}		
			
			if(!loginOk) {
				throw new IllegalStateException("Unable to login to ftp " + host + ". Ftp username[" + catalogFeedFtpInfo.getUsername().get() +"] or password are incorrect");
			}
			
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			if(catalogFeedFtpInfo.isPassive()) {
				ftp.enterLocalPassiveMode();
			}
			// decoding filename
			String _remoteFile = URLDecoder.decode(catalogFeedFtpInfo.getRemoteFile(), StandardCharsets.UTF_8.toString());			
			ftpConsumer.accept(ftp, _remoteFile);		
		} catch (SocketException e) {
			throw new UncheckedIOException("error connecting to " + host, e);
		} catch (IOException e) {
			throw new UncheckedIOException("error downloading file " + catalogFeedFtpInfo.getRemoteFile() + " from ftp " + host, e);
		} catch(RuntimeException e) {
			throw new IllegalStateException("error downloading file " + catalogFeedFtpInfo.getRemoteFile() + " from ftp " + host, e);
		} finally {			
			// Logout and disconnect sit in separate try blocks, so a failed logout still lets
			// disconnect run, and neither failure replaces the exception already in flight.
			try {
				ftp.logout();
			} catch (Exception e) {
				logger.warn("error on ftp logout for " + host, e);
			}
			try {
				ftp.disconnect();
			} catch (Exception e) {
				logger.warn("error on ftp disconnect for " + host, e);
			}			
		}	
	}
	
	

}
