/*
 * Holds the channel's title, link and description, which are fixed at construction, plus a mutable
 * list of items that the parser appends to.
 */
package com.veldeza.master.ws.model;

import java.util.ArrayList;
import java.util.List;

/**
 * RSS channel read by RSSFeedParser.
 */
public class Feed {

	private final String title;
	private final String link;
	private final String description;
	private final List<FeedMessage> messages = new ArrayList<>();

	public Feed(String title, String link, String description) {
		this.title = title;
		this.link = link;
		this.description = description;
	}

	public String getTitle() {
		return title;
	}

	public String getLink() {
		return link;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * This returns the list itself, not a copy, so items are added to the feed through it.
	 */
	public List<FeedMessage> getMessages() {
		return messages;
	}
}
