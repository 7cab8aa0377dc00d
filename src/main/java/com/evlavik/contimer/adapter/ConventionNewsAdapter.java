package com.evlavik.contimer.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evlavik.contimer.R;
import com.evlavik.contimer.news.data.NewsItem;

import java.util.List;

/**
 * Adapter to show Convention News
 * 
 */
public class ConventionNewsAdapter extends ArrayAdapter<NewsItem> {

   /** Context to use */
   private Activity context;
   /** Items to show */
   private List<NewsItem> items;

   /**
    * Constructor to init data
    * 
    * @param context
    *           Context to use
    * @param items
    *           Items to show
    */
   public ConventionNewsAdapter(final Activity context, final List<NewsItem> items) {
      // The base adapter and this class share the same list, so positions from getCount match
      // items.get.
      super(context, R.layout.convention_news_item, items);
      this.context = context;
      this.items = items;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public View getView(final int position, final View convertView, final ViewGroup parent) {
      final LayoutInflater inflater = this.context.getLayoutInflater();
      View rowView;

      ViewHolder holder;
      // Row views are reused; the ViewHolder stored as tag spares repeated findViewById calls.
      if (convertView == null) {
         rowView = inflater.inflate(R.layout.convention_news_item, null, true);

         holder = new ViewHolder();
         holder.titleView = (TextView) rowView.findViewById(R.id.convention_news_item_title);
         holder.dateView = (TextView) rowView.findViewById(R.id.convention_news_item_date);
         holder.detailView = (TextView) rowView.findViewById(R.id.convention_news_item_details);

         rowView.setTag(holder);
      } else {
         rowView = convertView;
         holder = (ViewHolder) rowView.getTag();
      }

      final NewsItem item = this.items.get(position);
      holder.titleView.setText(item.getTitle());
      // A new listener is set on every bind so a recycled title opens the link of the item now
      // shown, not the previous one.
      holder.titleView.setClickable(true);
      holder.titleView.setOnClickListener(new LinkOnClickListener(this.context, item.getLink()));
      // The publish date is passed straight to formatDateTime, so it must be a millisecond
      // timestamp.
      holder.dateView.setText(DateUtils.formatDateTime(this.context, item.getPublishDate(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY));
      holder.detailView.setText(item.getDescription());

      // Even rows use the alternative gradient for striping; reset on each bind because recycled
      // rows keep their background.
      if (position % 2 == 0) {
         rowView.setBackgroundResource(R.drawable.gradient_background_alternative);
      } else {
         rowView.setBackgroundResource(R.drawable.gradient_background);
      }

      return rowView;
   }

   /**
    * Handler to start Web views show link to the news item
    * 
    */
   private static class LinkOnClickListener implements View.OnClickListener {

      /** Context to create intent */
      private Activity context;
      /** Link for the news item */
      private String link;

      /**
       * @param context
       *           Context to create intent
       * @param link
       *           Link for the news item
       */
      public LinkOnClickListener(Activity context, String link) {
         // The link is captured per item when the row is bound, not read at click time.
         this.link = link;
         this.context = context;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public void onClick(View arg0) {
         // The link is parsed as given; the system picks the activity that handles ACTION_VIEW for
         // that URI.
         Uri uri = Uri.parse(link);
         Intent intent = new Intent(Intent.ACTION_VIEW, uri);

         context.startActivity(intent);
      }
   }

   /**
    * Container to hold View Objects
    * 
    */
   static class ViewHolder {
      /** Title of news item */
      public TextView titleView;
      /** Date of news item */
      public TextView dateView;
      /** Detail text of news item */
      public TextView detailView;
   }
}
