package com.veldeza.master.ws.model;

import java.util.Date;

/**
 * One RSS item; thumbnail is the url of its media:thumbnail, media:content or image enclosure.
 */
public class FeedMessage {

	private String title;
	private String link;
	/**
	 * Null when the item has no pubDate or its date could not be parsed.
	 */
	private Date pubDate;
	/**
	 * Only the first image reference of the item is kept; null when it has none.
	 */
	private String thumbnail;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public Date getPubDate() {
		return pubDate;
	}

	public void setPubDate(Date pubDate) {
		this.pubDate = pubDate;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}
}
