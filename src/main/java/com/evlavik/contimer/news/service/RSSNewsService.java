/*
 * Fetches an RSS feed off the main thread with an AsyncTask, parses it with SAXNewsFeedParser and
 * hands either the items or the exception back to the receiver on the UI thread.
 */
package com.evlavik.contimer.news.service;

import android.os.AsyncTask;

import com.evlavik.contimer.news.NewsService;
import com.evlavik.contimer.news.data.NewsItem;
import com.evlavik.contimer.news.rss.NewsListReceiver;
import com.evlavik.contimer.news.rss.SAXNewsFeedParser;

import java.util.Date;
import java.util.List;

public class RSSNewsService implements NewsService {
	
	private String url;

	public RSSNewsService(String url) {
		this.url = url;
	}

	public void getAllNews(NewsListReceiver listReceiver) {
		// A new task is needed for each call, because an AsyncTask can be executed only once.
		new NewsRetrieveTask(listReceiver).execute(url);
	}

	public void getNewsSince(NewsListReceiver reveiver,
			Date date) {
	}
	
	private static class NewsRetrieveTask extends AsyncTask<String, Void, List<NewsItem>> {
		
		private NewsListReceiver listReceiver; 
		
		/**
		 * Set in doInBackground, where the parser runs, and read in onPostExecute, where the
		 * receiver is called.
		 */
		private Exception exception;
		
		public NewsRetrieveTask(NewsListReceiver listReceiver)
		{
			this.listReceiver = listReceiver;
		}
		
		@Override
		protected List<NewsItem> doInBackground(String... arg0) {
			// Stays null when parsing throws, and the exception is stored in its place.
			List<NewsItem> result = null;
			try {
				SAXNewsFeedParser newsParser = new SAXNewsFeedParser(arg0[0]);
				result = newsParser.parse();
			} catch (Exception e) {
				this.exception = e;
			}
			return result;
		}
	    
	    @Override
		protected void onPostExecute(List<NewsItem> result) {
	    	// Exactly one receiver method is called: the item list when parsing succeeded, or the
	    	// stored exception otherwise.
	    	if (exception == null)
			{
				listReceiver.showNewsList(result);
			}
			else
			{
				listReceiver.exceptionOccuredOnNewsListReceive(exception);
			}
	    }
	}

}
