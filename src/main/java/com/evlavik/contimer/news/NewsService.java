/*
 * Contract for fetching news asynchronously, with the results or errors delivered to a
 * NewsListReceiver.
 */
package com.evlavik.contimer.news;

import com.evlavik.contimer.news.rss.NewsListReceiver;

import java.util.Date;

public interface NewsService {
	
	public void getAllNews(final NewsListReceiver receiver);
	
	public void getNewsSince(final NewsListReceiver reveiver, final Date date);

}
