/*
 * Opens the feed URL, streams it through a SAX handler and returns the items in document order.
 * The handler resets a text buffer at each start tag, collects character data, and on each end tag
 * stores the trimmed text into the open item. Title, link, description and pubDate outside any
 * item, such as the channel's own, are ignored. A feed that cannot be opened or parsed throws out
 * of parse, and the stream is closed in either case.
 */
package com.evlavik.contimer.news.rss;

import com.evlavik.contimer.news.data.NewsItem;

import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an RSS 2.0 feed from its URL with SAX: one news item for each item element.
 */
public class SAXNewsFeedParser {

	/** RSS 2.0 dates follow RFC 822, for example "Sat, 07 Sep 2002 09:42:31 GMT". */
	private static final String PUB_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";

	private final String feedUrl;

	public SAXNewsFeedParser(String feedUrl) {
		this.feedUrl = feedUrl;
	}

	/**
	 * Each call opens a new connection and blocks until the whole feed is read, so it cannot run
	 * on Android's main thread.
	 */
	public List<NewsItem> parse() throws Exception {
		final List<NewsItem> items = new ArrayList<NewsItem>();
		InputStream stream = new URL(feedUrl).openStream();
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(stream, new DefaultHandler() {
				private NewsItem current;
				private final StringBuilder text = new StringBuilder();

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					// Clearing the buffer here means a parent's text is lost once a child starts,
					// so only leaf elements deliver their value.
					text.setLength(0);
					if ("item".equals(qName)) {
						current = new NewsItem();
					}
				}

				@Override
				public void characters(char[] ch, int start, int length) {
					// SAX may split one text node over several calls, so the text is appended.
					text.append(ch, start, length);
				}

				@Override
				public void endElement(String uri, String localName, String qName) {
					// End tags before the first item, such as the channel's title, have no open
					// item and are skipped.
					if (current == null) {
						return;
					}
					String value = text.toString().trim();
					if ("title".equals(qName)) {
						current.setTitle(value);
					} else if ("link".equals(qName)) {
						current.setLink(value);
					} else if ("description".equals(qName)) {
						current.setDescription(value);
					} else if ("pubDate".equals(qName)) {
						current.setPublishDate(parseDate(value));
					} else if ("item".equals(qName)) {
						items.add(current);
						// Clearing the item stops the elements that follow from writing into it.
						current = null;
					}
				}
			});
		} finally {
			stream.close();
		}
		return items;
	}

	private static long parseDate(String value) {
		try {
			// Locale.US keeps day and month names in English whatever the device language; a new
			// format on each call avoids sharing one.
			return new SimpleDateFormat(PUB_DATE_FORMAT, Locale.US).parse(value).getTime();
		} catch (ParseException ex) {
			// An unreadable date gives 0 instead of failing the whole feed.
			return 0;
		}
	}
}
