/*
 * Feed info whose URL is a local file path and which has no credentials; buildEmpty gives one with
 * a null path and the empty flag set.
 */
package com.veldeza.catalog.download;

public class CatalogFeedPathInfo extends CatalogFeedInfo {

	public CatalogFeedPathInfo(final String path) {
		super(path, null, null);
	}

	public CatalogFeedPathInfo(final String path, final boolean empty) {
		super(path, null, null, empty);
	}

	public static CatalogFeedPathInfo build(final String path) {
		return new CatalogFeedPathInfo(path);
	}

	public static CatalogFeedPathInfo buildEmpty() {
		return new CatalogFeedPathInfo(null, true);
	}

}
