package com.evlavik.contimer.news.rss;

import com.evlavik.contimer.news.data.NewsItem;

import java.util.List;

/**
 * Receives the result of a news fetch: either a list or an exception, never both.
 */
public interface NewsListReceiver {
	
	/**
	 * Show the news list that was retrieved.
	 * @param newsItems
	 */
	public void showNewsList(List<NewsItem> newsItems);
	
	/**
	 * If an Exception occurred this method is fired to handle the exception.
	 */
	public void exceptionOccuredOnNewsListReceive(Exception exception);

}
