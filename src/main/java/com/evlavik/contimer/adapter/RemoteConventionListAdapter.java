/*
 * Fills a list row for each RemoteConvention with a logo decoded from its in-memory image bytes,
 * its title, and its begin and end date lines, and stripes the rows with alternating gradient
 * backgrounds. Rows come from the recycled view when the list offers one, with their child views
 * taken from the ViewHolder kept in the row's tag. Every field is rewritten on each bind, so
 * nothing from an earlier item remains.
 */
package com.evlavik.contimer.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlavik.contimer.R;
import com.evlavik.contimer.convention.data.RemoteConvention;

import java.util.List;

/**
 * Adapter to show Convention name
 * 
 */
public class RemoteConventionListAdapter extends ArrayAdapter<RemoteConvention> {

   /** Logging */
   private static final String TAG = RemoteConventionListAdapter.class.getSimpleName();

   /** Context to use */
   private final Activity context;
   /** Items to show */
   private final List<RemoteConvention> items;

   /**
    * Constructor to init data
    * 
    * @param context
    *           Context to use
    * @param items
    *           Items to show
    */
   public RemoteConventionListAdapter(final Activity context, final List<RemoteConvention> items) {
      // The base class and getItems share this one list, so positions reported by the base class
      // index straight into it.
      super(context, R.layout.conventionitem, items);
      this.context = context;
      this.items = items;
   }

   /**
    * @return the items
    */
   public List<RemoteConvention> getItems() {
      return items;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public View getView(final int position, final View convertView, final ViewGroup parent) {
      final LayoutInflater inflater = this.context.getLayoutInflater();
      View rowView;

      ViewHolder holder;
      if (convertView == null) {
         rowView = inflater.inflate(R.layout.conventionitem, null, true);

         holder = new ViewHolder();
         holder.logoView = (ImageView) rowView.findViewById(R.id.conventionlogo);
         holder.titleView = (TextView) rowView.findViewById(R.id.conventiontitle);
         holder.beginDateView = (TextView) rowView.findViewById(R.id.conventiondate);
         holder.endDateView = (TextView) rowView.findViewById(R.id.conventionenddate);

         // The tag carries the holder so that the reuse branch can reach a recycled row's child
         // views without looking them up again.
         rowView.setTag(holder);
      } else {
         rowView = convertView;
         holder = (ViewHolder) rowView.getTag();
      }

      final RemoteConvention item = this.getItems().get(position);
      final byte[] logoData = item.getLogoImage();
      // Only a non-null, non-empty byte array is decoded. Otherwise the logo is set to null, so a
      // recycled row drops the previous item's image.
      if (logoData != null && logoData.length > 0) {
         final Bitmap myBitmap = BitmapFactory.decodeByteArray(logoData, 0, logoData.length);
         holder.logoView.setImageBitmap(myBitmap);
         holder.logoView.setDrawingCacheEnabled(false);
      } else {
         holder.logoView.setImageBitmap(null);
      }
      holder.titleView.setText(item.getTitle());
      // Begin and end show day and year without the time, each after a fixed label.
      holder.beginDateView.setText("Von: "
               + DateUtils.formatDateTime(this.context, item.getBegin().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
      holder.endDateView.setText("Bis: "
               + DateUtils.formatDateTime(this.context, item.getEnd().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));

      // Even positions use the alternative gradient and odd ones the plain one, so position 4 gets
      // the alternative and position 5 the plain. Both branches set it because a recycled row may
      // have had either.
      if (position % 2 == 0) {
         rowView.setBackgroundResource(R.drawable.gradient_background_alternative);
      } else {
         rowView.setBackgroundResource(R.drawable.gradient_background);
      }

      return rowView;
   }

   /**
    * Container to hold View Objects
    * 
    */
   static class ViewHolder {
      /** Logo of convention */
      public ImageView logoView;
      /** Title of convention */
      public TextView titleView;
      /** Start date */
      public TextView beginDateView;
      /** End date */
      public TextView endDateView;
   }
}
