/*
 * Streams an RSS document from the url with StAX and builds a Feed from it in a single pass.
 * Channel title, link and description read before the first item are kept in local variables. The
 * Feed is created when the first item starts. Each item is then gathered in a FeedMessage until
 * its end tag adds it to the feed. Any failure while opening or reading is logged and turns the
 * whole result into null.
 */
package com.veldeza.master.ws.utils;

import com.veldeza.master.ws.model.Feed;
import com.veldeza.master.ws.model.FeedMessage;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads an RSS 2.0 document from a url with StAX; readFeed returns null when it cannot be read.
 */
public class RSSFeedParser {

	private static final Logger logger = LoggerFactory.getLogger(RSSFeedParser.class);

	private final String url;

	public RSSFeedParser(String url) {
		this.url = url;
	}

	public Feed readFeed() {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// DTD processing and external entities are switched off, so doctype declarations and
		// entity references to outside resources are not processed.
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		try (InputStream in = new URL(url).openStream()) {
			XMLStreamReader reader = factory.createXMLStreamReader(in);
			String title = "", link = "", description = "";
			Feed feed = null;
			FeedMessage message = null;
			while (reader.hasNext()) {
				int event = reader.next();
				if (event == XMLStreamConstants.START_ELEMENT) {
					String name = reader.getLocalName();
					String prefix = reader.getPrefix();
					if ("item".equals(name)) {
						// The feed is built at the first item, so only channel fields that come
						// before it become the feed's title, link and description.
						if (feed == null) {
							feed = new Feed(title, link, description);
						}
						message = new FeedMessage();
					} else if ("media".equals(prefix) && ("thumbnail".equals(name) || "content".equals(name))
							|| "enclosure".equals(name)) {
						String type = reader.getAttributeValue(null, "type");
						// Only the first image reference of an item is kept. An element without a
						// type attribute counts as an image, while an enclosure with another type,
						// such as audio, is skipped.
						if (message != null && message.getThumbnail() == null && (type == null || type.startsWith("image"))) {
							message.setThumbnail(reader.getAttributeValue(null, "url"));
						}
					} else if ((prefix == null || prefix.isEmpty())
							&& ("title".equals(name) || "link".equals(name) || "description".equals(name) || "pubDate".equals(name))) {
						// getElementText accepts text-only content. A matched element that
						// contains child elements makes it throw, and the outer catch then returns
						// null for the whole feed.
						String text = reader.getElementText().trim();
						if (message == null) {
							if ("title".equals(name)) title = text;
							else if ("link".equals(name)) link = text;
							else if ("description".equals(name)) description = text;
						} else if ("title".equals(name)) {
							message.setTitle(text);
						} else if ("link".equals(name)) {
							message.setLink(text);
						} else if ("pubDate".equals(name)) {
							message.setPubDate(parseDate(text));
						}
					}
				} else if (event == XMLStreamConstants.END_ELEMENT && "item".equals(reader.getLocalName()) && message != null) {
					feed.getMessages().add(message);
					message = null;
				}
			}
			reader.close();
			// A document without items still yields a feed with its channel fields and an empty
			// message list.
			return feed != null ? feed : new Feed(title, link, description);
		} catch (Exception e) {
			logger.error("Unable to read feed {}", url, e);
			return null;
		}
	}

	private static Date parseDate(String text) {
		try {
			// Uses the RFC 822 style pattern with an English locale, so day and month
			// abbreviations parse whatever the default locale is. A new formatter is made per
			// call. A pubDate that does not match gives null instead of failing the feed.
			return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).parse(text);
		} catch (Exception e) {
			logger.warn("Unparsable pubDate {}", text);
			return null;
		}
	}
}
