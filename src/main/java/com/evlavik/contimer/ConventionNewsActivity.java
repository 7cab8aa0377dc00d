/*
 * Shows the current convention's header (its logo, or its title followed by " - ") and its news
 * list. The convention comes from the application's current-convention value, so it must be set
 * before this activity starts. onCreate starts an RSS fetch only when the network is available and
 * the convention's news type is RSS, and passes this activity as the NewsListReceiver. The fetch
 * ends in one of the two receiver methods: showNewsList swaps the progress bar for the list, or
 * exceptionOccuredOnNewsListReceive shows the error message in a toast.
 */
package com.evlavik.contimer;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evlavik.contimer.activity.ConTimerActivity;
import com.evlavik.contimer.adapter.ConventionNewsAdapter;
import com.evlavik.contimer.convention.data.Convention;
import com.evlavik.contimer.news.data.NewsItem;
import com.evlavik.contimer.news.rss.NewsListReceiver;
import com.evlavik.contimer.news.service.RSSNewsService;

import java.util.List;

public class ConventionNewsActivity extends ConTimerActivity implements NewsListReceiver
{
	private Convention convention;

	private ImageView logoImage;   

	private TextView title;

	private ListView newsList;

	private ProgressBar progressBar;

	private TextView statusMessageBar;

	private static final String APPEND_CONST = " - ";

	public static final String CONVENTION_ID_PARAMETER = "convention_id";
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		setContentView(R.layout.convention_news);
		getSupportActionBar().hide();	

		convention = getConTimerApplication().getCurrentConvention();

		title = (TextView) findViewById(R.id.convention_news_title_view);

		// Without a logo, the title view gets the convention title plus the separator, for example
		// "MyCon - " followed by the news label. With a logo, only the label is appended to the
		// text the layout already holds, and the hidden logo view is made visible.
		if (convention.getLogoPath() == null)
		{
			title.setText(convention.getTitle());
			title.append(APPEND_CONST);
		}
		else
		{
			logoImage = (ImageView) findViewById(R.id.convention_logo);
			logoImage.setImageDrawable(new BitmapDrawable(BitmapFactory.decodeFile(convention.getLogoPath())));
			logoImage.setVisibility(View.VISIBLE);
		}

		title.append(getResources().getString(R.string.news_list_title_lbl));

		newsList = (ListView) findViewById(R.id.convention_news_list);

		progressBar = (ProgressBar) findViewById(R.id.news_progress_bar);

		statusMessageBar = (TextView) findViewById(R.id.status_message_bar);

		// No network and a NONE news type lead to the same outcome: the progress bar is hidden and
		// the no-connection message stays on screen. Only the RSS type starts a fetch.
		if (!getConTimerApplication().isNetworkAvailable() || convention.getNewsType() == Convention.NEWS_TYPE.NONE)
		{
			progressBar.setVisibility(View.GONE);
			statusMessageBar.setText(R.string.internet_connection_not_available);
		}
		else
		{
			if (convention.getNewsType() == Convention.NEWS_TYPE.RSS)
			{
				RSSNewsService newsService = new RSSNewsService(convention.getNewsUrl());

				newsService.getAllNews(this);
			}
		}		
	}

	@Override
	public void showNewsList(List<NewsItem> newsList) 
	{
		progressBar.setVisibility(View.GONE);

		statusMessageBar.setVisibility(View.GONE);

		// The parameter shadows the newsList field, so the ListView must be reached through this.
		this.newsList.setVisibility(View.VISIBLE);

		ConventionNewsAdapter adapter = new ConventionNewsAdapter(this, newsList);

		this.newsList.setAdapter(adapter);
	}

	@Override
	public void exceptionOccuredOnNewsListReceive(Exception e) 
	{
		Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
	}

}
