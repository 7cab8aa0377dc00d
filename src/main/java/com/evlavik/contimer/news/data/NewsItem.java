/*
 * Holds one feed item; the RSS parser fills it field by field as each element closes.
 */
package com.evlavik.contimer.news.data;

/**
 * One item of a news feed; the publish date is in milliseconds.
 */
public class NewsItem {

	private String title;
	private String link;
	private String description;
	/**
	 * Epoch milliseconds; the parser stores 0 when the pubDate text cannot be read.
	 */
	private long publishDate;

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getPublishDate() {
		return publishDate;
	}

	public void setPublishDate(long publishDate) {
		this.publishDate = publishDate;
	}
}
