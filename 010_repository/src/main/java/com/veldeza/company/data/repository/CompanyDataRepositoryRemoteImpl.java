/*
 * Gives access to company data on a remote host in two ways: FTP sessions opened per call by
 * callFtp, and HTTP clients that all share one pooled connection manager built lazily on first
 * use. File and folder objects are created with this repository and a path string, and paths are
 * joined with resolveCompanyDataEntryFullName. Each callFtp connects, logs in, switches to binary
 * passive mode, runs the caller's function and then logs out and disconnects in a finally block,
 * so the FTPClient is unusable once the function returns. close releases the HTTP pool only if it
 * was ever built.
 */
package com.veldeza.company.data.repository;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.StreamSupport;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.pool.PoolStats;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompanyDataRepositoryRemoteImpl implements CompanyDataRepository, AutoCloseable {
	private static final Logger logger = LoggerFactory.getLogger(CompanyDataRepositoryRemoteImpl.class);
	private final CompanyDataFtpInfo companyDataFtpInfo;
	private final Supplier<FTPClient> ftpClientSupplier;
	private final CompanyDataHttpInfo companyDataHttpInfo;
	/**
	 * The pool is created on the first get and reused by every client from buildHttpClient;
	 * isInitialized lets close skip building a pool just to close it.
	 */
	private final MemoizingSupplierWithInvalidation<PoolingHttpClientConnectionManager> _poolingConnManager;

	public CompanyDataRepositoryRemoteImpl(CompanyDataFtpInfo companyDataFtpInfo, CompanyDataHttpInfo companyDataHttpInfo) {
		this.companyDataFtpInfo = companyDataFtpInfo;
		this.companyDataHttpInfo = companyDataHttpInfo;

		// Each callFtp call gets a new FTPClient, so sessions are never shared between calls.
		ftpClientSupplier = () -> new FTPClient();
		_poolingConnManager = new MemoizingSupplierWithInvalidation<>(this::buildHttpClientConnectionManager);
	}

	@Override
	public String toString() {
		return "ftp: " + companyDataFtpInfo + " http:" + companyDataHttpInfo;
	}

	URL getInternalURL(String path) {
		URI internalURI = getInternalURI(path);
		try {
			// The URI comes from getInternalURI; a MalformedURLException is rethrown unchecked.
			return internalURI.toURL();
		} catch (MalformedURLException e) {
			throw new RuntimeException("malformed url for " + internalURI, e);
		}
	}

	URI getInternalURI(String path) {
		String url = "http://" + companyDataHttpInfo.host + ":" + companyDataHttpInfo.port + path;
		try {
			return new URI(url);
		} catch (URISyntaxException e) {
			throw new RuntimeException("malformed url " + url, e);
		}
	}

	public void createFolder(final FTPClient ftpClient, final String folder) throws IOException {
		// The walk starts at the FTP root, so only absolute folders are accepted; each name is
		// entered if it exists or created and then entered, which creates missing parents too. For
		// "/a/b", "a" is handled at the root, then "b" inside "a". The working directory ends at
		// the deepest folder.
		Preconditions.checkArgument(folder.startsWith("/"));
		ftpClient.changeWorkingDirectory("/");
		StreamSupport.stream(Paths.get(folder).spliterator(), false)
				.map(Object::toString)
				.forEach(dir -> {
					try {
						// A successful change of directory means the name already exists, and the
						// next name is handled from inside it.
						boolean directoryExists = ftpClient.changeWorkingDirectory(dir);
						if (directoryExists) {
							return;
						}
						boolean res = ftpClient.makeDirectory(dir.toString());
						if (!res) {
							throw new RuntimeException("unable to created directory " + dir + " inside " + ftpClient.printWorkingDirectory());
						}
						// Entering the new directory is needed so the next name is created inside
						// it rather than beside it.
						directoryExists = ftpClient.changeWorkingDirectory(dir);
						if (!directoryExists) {
							throw new IllegalStateException();
						}
					} catch (IOException ioe) {
						// The lambda cannot throw a checked exception, so callers see
						// UncheckedIOException even though the method declares IOException.
						throw new UncheckedIOException(ioe);
					}
				});
	}

	@Override
	public CompanyDataFileRemoteImpl getCompanyDataFile(String path) {
		return new CompanyDataFileRemoteImpl(this, path);
	}

	/**
	 *  usage:
	 *  ftp.callFtp(ftpClient -> {
	 *  	CompanyDataFileRemote remoteFile = ...
	 *  	// ...
	 *  	return remoteFile.getInputStream();
	 *  })
	 *
	 * @param ftpConsumer code to be executed
	 */
	public <T> T callFtp(Function<FTPClient, T> ftpConsumer) {
		FTPClient ftp = ftpClientSupplier.get();
		try {
			// Every address the host resolves to is tried in random order, which spreads sessions
			// across hosts; a refused connection moves on to the next address, and only a refusal
			// on the last one throws. Other IOExceptions from connect leave the loop and are
			// wrapped below.
			List<InetAddress> all = Arrays.asList(InetAddress.getAllByName(companyDataFtpInfo.host));
			Collections.shuffle(all);
			InetAddress next = null;
			Iterator<InetAddress> it = all.iterator();
			while (it.hasNext()) {
				try {
					next = it.next();
					logger.debug("connecting to {}", next);
					ftp.connect(next, companyDataFtpInfo.port);
					logger.debug("connected to {}", next);
				} catch (ConnectException e) {
					logger.info("error while connecting to {}. We will retry with the next entry", next);
					if (it.hasNext()) {
						continue;
					}
					throw new IllegalArgumentException("Unable to connecto to " + companyDataFtpInfo, e);
				}
				// Stops at the first address that connects.
				break;
			}

			if (!ftp.isConnected()) {
				throw new IllegalStateException("Error while connecting to " + companyDataFtpInfo);
			}

			// The reply code is the server's greeting after connect; only a 2xx code counts as
			// success.
			int reply = ftp.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				throw new IllegalStateException("Exception in connecting to FTP Server: " + companyDataFtpInfo);
			}

			logger.debug("last reply code was {}", reply);
			boolean loginOk = ftp.login(companyDataFtpInfo.user, companyDataFtpInfo.pwd);

			logger.debug("login for {} was {}", companyDataFtpInfo.user, loginOk);
			if (!loginOk) {
				throw new IllegalStateException("Unable to login to ftp " + companyDataFtpInfo + ". Ftp username or password are incorrect");
			}
			// Binary mode keeps file bytes unchanged, and passive mode makes the client open the
			// data connections.
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			ftp.enterLocalPassiveMode();

			// Whatever the function returns is handed back only after the finally block has logged
			// out and disconnected.
			return ftpConsumer.apply(ftp);
		} catch (SocketException e) {
			throw new UncheckedIOException("error connecting to " + companyDataFtpInfo, e);
		} catch (IOException e) {
			throw new UncheckedIOException("error connecting to " + companyDataFtpInfo, e);
		} finally {
			// Logout and disconnect sit in separate try blocks so a failed logout still
			// disconnects, and their errors are only logged so they do not replace the result or
			// the original exception; they also run when connecting failed.
			try {
				ftp.logout();
			} catch (Exception e) {
				logger.warn("error on ftp logout for " + companyDataFtpInfo, e);
			}
			try {
				ftp.disconnect();
			} catch (Exception e) {
				logger.warn("error on ftp disconnect for " + companyDataFtpInfo, e);
			}
		}
	}

	@Override
	public CompanyDataFileRemoteImpl resolveCompanyDataFile(String baseDirName, String other) {
		return getCompanyDataFile(resolveCompanyDataEntryFullName(baseDirName, other));
	}

	@Override
	public String resolveCompanyDataEntryFullName(String baseDirName, String other) {
		// Joins with exactly one slash: "/data" and "42" give "/data/42", and "/data/" and "42"
		// give the same.
		if (baseDirName.endsWith("/")) {
			return baseDirName + other;
		}
		return baseDirName + "/" + other;
	}

	@Override
	public CompanyDataFolderRemoteImpl resolveCompanyDataFolder(String baseDirName, String other) {
		return getCompanyDataFolder(resolveCompanyDataEntryFullName(baseDirName, other));
	}

	@Override
	public CompanyDataFolderRemoteImpl resolveCompanyDataFolder(String path) {
		return getCompanyDataFolder(path);
	}

	private CompanyDataFolderRemoteImpl getCompanyDataFolder(String path) {
		return new CompanyDataFolderRemoteImpl(this, path);
	}

	CompanyDataFolder getParentFolder(String path) {
		String parentPath = getParentPath(path);
		return new CompanyDataFolderRemoteImpl(this, parentPath);
	}

	String getParentPath(String path) {
		// Removes the last name and keeps the slash before it: "/a/b/c.txt" has name "c.txt" of
		// length 5, leaving "/a/b/".
		String name = getNameFromPath(path);
		int nameLength = name.length();
		return path.substring(0, path.length() - nameLength);
	}

	String getNameFromPath(String path) {
		return Paths.get(path).getFileName().toString();
	}

	/**
	 * Returns the shared connection pool, logging its usage and closing expired connections.
	 * @return the pooling connection manager
	 */
	public PoolingHttpClientConnectionManager getHttpClientConnectionManager() {
		// The first call builds the pool. Every call logs the total stats and the stats of routes
		// with pending or leased connections, then closes expired connections, so pruning happens
		// whenever a client is built or the repository is closed.
		PoolingHttpClientConnectionManager res = _poolingConnManager.get();
		logger.info("http-client total stats: {}", res.getTotalStats());
		Set<HttpRoute> routes = res.getRoutes();
		routes.forEach(route -> {
			PoolStats stats = res.getStats(route);
			if (stats.getPending() > 0 || stats.getLeased() > 0) {
				logger.info("http-client {} stats: {}", route, stats);
			}
		});
		res.closeExpiredConnections();
		return res;
	}

	/**
	 * Uses the "timeout" parameter of the Keep-Alive response header, in seconds, as milliseconds:
	 * "timeout=15, max=100" gives 15000. Without it a connection is kept 5000 ms. A non-numeric
	 * timeout throws NumberFormatException.
	 */
	ConnectionKeepAliveStrategy keepAliveStrategy = new ConnectionKeepAliveStrategy() {

		@Override
		public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
			BasicHeaderElementIterator iterator = new BasicHeaderElementIterator(response.headerIterator(HTTP.CONN_KEEP_ALIVE));
			while (iterator.hasNext()) {
				HeaderElement he = iterator.nextElement();
				String param = he.getName();
				String value = he.getValue();
				if (value != null && param.equalsIgnoreCase("timeout")) {
					return Long.parseLong(value) * 1000;
				}
			}
			return 5 * 1000;
		}
	};

	public CloseableHttpClient buildHttpClient() {
		RequestConfig.Builder config = buildDefaultHttpClientConfig();
		return buildHttpClient(config);
	}

	RequestConfig.Builder buildDefaultHttpClientConfig() {
		return buildDefaultHttpClientConfig(0);
	}

	private RequestConfig.Builder buildDefaultHttpClientConfig(int extra_seconds) {
		// The socket timeout is 20 s plus the extra seconds capped at 300: extra 30 gives 50000
		// ms, extra 1000 gives 320000 ms, and the default of 0 gives 20000 ms.
		int socketTimeout = 20000 + (Math.min(extra_seconds, 60 * 5) * 1000);

		return RequestConfig.custom()
				.setConnectTimeout(20000)
				.setSocketTimeout(socketTimeout);
	}

	CloseableHttpClient buildHttpClient(RequestConfig.Builder config) {
		// Marking the manager shared means closing a client leaves the pool open; only close on
		// this repository shuts it down.
		return HttpClients.custom()
				.setKeepAliveStrategy(keepAliveStrategy)
				.setConnectionManager(this.getHttpClientConnectionManager())
				.setConnectionManagerShared(true)
				.setDefaultRequestConfig(config.build())
				.build();
	}

	private PoolingHttpClientConnectionManager buildHttpClientConnectionManager() {
		PoolingHttpClientConnectionManager poolingConnManager = new PoolingHttpClientConnectionManager();

		// Up to 100 connections per route; the overall pool limit is left at the library default.
		poolingConnManager.setDefaultMaxPerRoute(100);

		return poolingConnManager;
	}

	@Override
	public void close() {
		if (_poolingConnManager.isInitialized()) {
			// Goes through getHttpClientConnectionManager, so the pool stats are logged and
			// expired connections closed before shutdown.
			this.getHttpClientConnectionManager().close();
		}
	}
}
