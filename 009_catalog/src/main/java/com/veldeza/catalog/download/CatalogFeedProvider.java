/*
 * Defines how catalog feeds are obtained. Static factories pick the feed-info type, either from
 * the URL prefix or from the caller's choice. Implementations read a feed either as a stream or as
 * a local path wrapped with its download key. The path reads hand the file to a callback instead
 * of returning it, and the function form returns whatever that callback computed.
 */
package com.veldeza.catalog.download;

import com.veldeza.catalog.CatalogDownloadKey;
import com.veldeza.catalog.CatalogPath;
import com.veldeza.catalog.download.ftp.CatalogFeedFtpInfo;

import java.io.InputStream;
import java.util.function.Consumer;
import java.util.function.Function;

public interface CatalogFeedProvider {

	static CatalogFeedInfo build(final String url, final String username, final String password) {

		if (url.startsWith("ftp") || url.startsWith("sftp")) {
			return CatalogFeedFtpInfo.build(url, username, password, true);
		}
		return new CatalogFeedInfo(url, username, password);
	}

	static CatalogFeedInfo build(final String url, final String username, final String password, final String token) {

		if (url.startsWith("ftp") || url.startsWith("sftp")) {
			return CatalogFeedFtpInfo.build(url, username, password, true);
		}
		return new CatalogFeedInfo(url, username, password, token);
	}

	static CatalogFeedFtpInfo buildFtp(final String url, final String username, final String password, final boolean passive) {
		return CatalogFeedFtpInfo.build(url, username, password, passive);
	}
	static CatalogFeedFtpInfo buildFtp(final String url, final String username, final String password) {
		return CatalogFeedFtpInfo.build(url, username, password, true);
	}
	static CatalogFeedFtpInfo buildFtp(final String url, final boolean passive) {
		return CatalogFeedFtpInfo.build(url, passive);
	}
	static CatalogFeedFtpInfo buildFtp(final String url) {
		return CatalogFeedFtpInfo.build(url, true);
	}

	/**
	 * Treats the string as a local file path rather than a URL.
	 */
	static CatalogFeedInfo buildByPath(final String url) {
		return CatalogFeedPathInfo.build(url);
	}

	static CatalogFeedInfo buildEmpty() {
		return CatalogFeedPathInfo.buildEmpty();
	}

	void readCatalogFeedAsInputStream(final CatalogFeedInfo catalogFeedInfo, final Consumer<InputStream> isConsumer);

	void readCatalogFeedAsPath(
			final CatalogFeedInfo catalogFeedInfo,
			final CatalogDownloadKey catalogDownloadKey,
			final Consumer<CatalogPath> pathConsumer);

	<T> T readCatalogFeedAsPath(
			final CatalogFeedInfo catalogFeedInfo,
			final CatalogDownloadKey catalogDownloadKey,
			final Function<CatalogPath, T> pathFunction);
}
