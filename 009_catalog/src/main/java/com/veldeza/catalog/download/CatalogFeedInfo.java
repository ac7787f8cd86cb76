/*
 * Describes where a catalog feed is read from: a URL plus an optional username, password and
 * token. Every constructor ends in the five-argument one. That constructor turns null or empty
 * credential strings into empty Optionals and stores the URL as given. The empty flag marks a feed
 * with no source.
 */
package com.veldeza.catalog.download;

import com.google.common.base.Strings;

import java.util.Optional;

public class CatalogFeedInfo {
	private final String url;
	private final Optional<String> username;
	private final Optional<String> password;
	private final Optional<String> token;
	private final boolean empty;

	public CatalogFeedInfo(final String url, final String username, final String password) {
		this(url, username, password, false);
	}

	public CatalogFeedInfo(final String url, final String username, final String password, final String token) {
		this(url, username, password, false, token);
	}

	public CatalogFeedInfo(final String url, final String username, final String password, final boolean empty) {
		this(url, username, password, empty, null);
	}

	public CatalogFeedInfo(final String url, final String username, final String password, final boolean empty, final String token) {
		this.url = url;
		// Example: a username of "" and a null username both give Optional.empty().
		this.username = Optional.ofNullable(Strings.emptyToNull(username));
		this.password = Optional.ofNullable(Strings.emptyToNull(password));
		this.empty = empty;
		this.token = Optional.ofNullable(Strings.emptyToNull(token));

	}

	public String getUrl() {
		return url;
	}

	public Optional<String> getUsername() {
		return username;
	}

	public Optional<String> getPassword() {
		return password;
	}

	public boolean isEmpty() {
		return empty;
	}

	public Optional<String> getToken() {
		return token;
	}
}
