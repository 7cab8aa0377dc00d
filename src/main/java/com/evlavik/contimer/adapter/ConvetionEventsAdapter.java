package com.evlavik.contimer.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.evlavik.contimer.R;
import com.evlavik.contimer.convention.data.Convention;
import com.evlavik.contimer.conventionevent.data.ConventionEvent;
import com.evlavik.contimer.conventionevent.data.ConventionEventFactory;
import com.evlavik.contimer.event.view.listener.EventSelectClickListener;
import com.evlavik.contimer.event.view.listener.EventSelectLongClickListener;

import java.util.Date;

/**
 * Simple cursor adapter to show convention events in a list
 * 
 */
public class ConvetionEventsAdapter extends SimpleCursorAdapter {

   /** Columns to retrieve. */
   private static final String[] DATA_COLUMNS_FROM = { "SHORT_TITLE", "START_TIME" };
   /** Data view IDs. */
   private static final int[] VIEWS_FOR_DATA_COLUMNS_TO = { R.id.event_title, R.id.event_start };

   private static final String TAG = ConvetionEventsAdapter.class.getSimpleName();

   private static final String FIELD_VALUE_SEPARATOR = ": ";

   /** Convention to use. */
   private Convention convention;
   private boolean showHighlights = true;
   private boolean lightTheme;

   /**
    * Initiates the adapter.
    * 
    * @param context
    *           Current activity
    * @param cursor
    *           Data Cursor
    * @param convention
    *           Convention the events belong to
    * @param lightTheme
    *           Flag if the light theme icons should be used
    */
   public ConvetionEventsAdapter(final Context context, final Cursor cursor, final Convention convention, boolean lightTheme) {
      // SimpleCursorAdapter binds SHORT_TITLE and START_TIME to the two views by array index, so
      // both arrays must stay the same length and order.
      super(context, R.layout.eventitem, cursor, DATA_COLUMNS_FROM, VIEWS_FOR_DATA_COLUMNS_TO);
      this.convention = convention;
      this.lightTheme = lightTheme;
   }

   /**
    * Initiates the adapter.
    * 
    * @param context
    *           Current activity
    * @param cursor
    *           Data Cursor
    * @param showHighlights
    *           Flag if the highlights should be marked
    * @param convention
    *           Convention the events belong to
    * @param lightTheme
    *           Flag if the light theme icons should be used
    */
   public ConvetionEventsAdapter(final Context context, final Cursor cursor, boolean showHighlights, final Convention convention, boolean lightTheme) {
      super(context, R.layout.eventitem, cursor, DATA_COLUMNS_FROM, VIEWS_FOR_DATA_COLUMNS_TO);
      this.showHighlights = showHighlights;
      this.convention = convention;
      this.lightTheme = lightTheme;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public View getView(final int position, final View convertView, final ViewGroup parent) {
      // The base class handles recycling and calls bindView; only the row background is changed
      // here.
      final View v = super.getView(position, convertView, parent);

      // This value is a resource id, not a color; the background resource set right after replaces
      // it anyway.
      v.setBackgroundColor(android.R.color.transparent);
      if (position % 2 == 0) {
         v.setBackgroundResource(R.drawable.gradient_background_alternative);
      } else {
         v.setBackgroundResource(R.drawable.gradient_background);
      }

      return v;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void bindView(final View view, final Context context, final Cursor cursor) {
      // The base bind fills event_start from START_TIME first; the text is then overwritten with
      // the formatted start-end range.
      super.bindView(view, context, cursor);

      final TextView time = (TextView) view.findViewById(R.id.event_start);
      // The full event is rebuilt from the current cursor row, so the cursor must contain every
      // column the factory reads, not only the two mapped ones.
      final ConventionEvent event = ConventionEventFactory.createFromCursor(cursor);
      final Date startDate = event.getStartDate().getTime();
      // Shows label, separator, then both times in 24-hour form, e.g. "label: 10:00 - 11:30".
      time.setText(context.getResources().getString(R.string.time_lbl) + FIELD_VALUE_SEPARATOR
               + DateUtils.formatDateTime(context, startDate.getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR) + " - "
               + DateUtils.formatDateTime(context, event.getEndDate().getTime().getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR));

      final ImageView imageView = (ImageView) view.findViewById(R.id.event_type);
      imageView.setImageDrawable(ConventionEventFactory.getListIconResourceToType(context, this.convention,
               event.getType()));

      // The highlight marker is hidden again for other events, so a recycled row does not keep it.
      if (showHighlights && event.isHighlight()) {
         final ImageView img = (ImageView) view.findViewById(R.id.event_high_light);
         img.setVisibility(ImageView.VISIBLE);
      } else {
         view.findViewById(R.id.event_high_light).setVisibility(ImageView.GONE);
      }

      final ImageView statusBtn = (ImageView) view.findViewById(R.id.event_status);
      String alarmType = event.getAlarmType();
      // The icon and both listeners depend on the alarm type read now, so each bind replaces them
      // with ones for this event.
      statusBtn.setImageResource(ConventionEventFactory.getResourceToAlarmType(alarmType, this.lightTheme));
      statusBtn.setClickable(true);
      statusBtn.setLongClickable(true);

      statusBtn.setOnClickListener(new EventSelectClickListener(context, this.convention, event.getId(), alarmType, this.lightTheme));
      statusBtn.setOnLongClickListener(new EventSelectLongClickListener(context, this.convention, event.getId(),
               alarmType, this.lightTheme));
   }

}
