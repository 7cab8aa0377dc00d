/*
 * Builds a ViewPager page for each room: a title above a vertical scroll view that holds the
 * room's events in list order, with blank filler events for the gaps. setRoomMap must run before
 * the pager asks for pages, because instantiateItem only hands out the views it prebuilt in the
 * views list. While one page scrolls, its listener pushes the same offset to every other page.
 * When a page is selected, the offset of the previously selected page is copied onto it. The last
 * selected position also serves as the current page index that getCurrentScrollView and the index
 * accessors read.
 */
package com.evlavik.contimer.adapter;

import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlavik.contimer.activity.ConventionTimeTable;
import com.evlavik.contimer.conventionevent.data.ConventionEvent;
import com.evlavik.contimer.event.view.TimeTableEventView;
import com.evlavik.contimer.view.ObservableScrollView;
import com.evlavik.contimer.view.ScrollObservable;
import com.evlavik.contimer.view.events.ScrollViewListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

/**
 * Pager adapter showing one time table page per room, with synchronized scrolling between the pages
 * 
 */
public class MyPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

   private static final String EMPTY_STRING = "";
   /**
    * One minute. A gap between events up to this length gets no filler.
    */
   private static final int MINUTE_IN_MILLS = 1000 * 60;
   private static final String TAG = MyPagerAdapter.class.getSimpleName();
   private ConventionTimeTable context;
   private Map<String, List<ConventionEvent>> roomMap;
   private String[] roomTitles;
   private int currentPageIndex;
   /**
    * Index of the page last selected, or -1 before any selection. onPageSelected uses it as the
    * page to copy the scroll offset from.
    */
   private int lastPosition = -1;

   /**
    * Prebuilt pages in sorted room order, so index i holds the page titled roomTitles[i]. In each
    * page, child 0 is the title and child 1 is the scroll view.
    */
   private List<LinearLayout> views;

   /**
    * @param context
    *           Time table activity to use
    */
   public MyPagerAdapter(ConventionTimeTable context) {
      super();
      this.context = context;
      this.views = new ArrayList<LinearLayout>();
   }

   /**
    * @return the views
    */
   public List<LinearLayout> getViews() {
      return views;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public CharSequence getPageTitle(int position) {
      return roomTitles[position];
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public int getCount() {
      // Zero until setRoomMap has supplied a map, so the pager asks for no pages before the views
      // exist.
      return roomMap == null ? 0 : roomMap.size();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isViewFromObject(View view, Object object) {
      return view == object;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void destroyItem(View container, int position, Object object) {
      ((ViewPager) container).removeView((View) object);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public Object instantiateItem(View container, int position) {
      // Nothing is built here. The page must already exist in views from setRoomMap, and
      // destroyItem later removes this same view object.
      View cview = getViews().get(position);
      ((ViewPager) container).addView(cview);
      return cview;
   }

   public void setRoomMap(Map<String, List<ConventionEvent>> map, List<String> rooms, GregorianCalendar minDate,
            GregorianCalendar maxDate) {
      this.roomMap = map;
      // Sorting fixes the pages in alphabetical title order, whatever order the rooms list arrives
      // in.
      this.roomTitles = rooms.toArray(new String[0]);
      Arrays.sort(roomTitles);

      // Earlier pages are dropped so that rebuilding with a new map does not append duplicates.
      this.views.clear();
      for (int i = 0; i < roomTitles.length; i++) {
         final LinearLayout parent = new LinearLayout(this.context);
         parent.setOrientation(LinearLayout.VERTICAL);
         parent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

         final TextView text = new TextView(this.context);
         text.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
         text.setShadowLayer(1.2f, 1, 1, Color.BLACK);
         text.setTextColor(Color.WHITE);
         text.setSingleLine(true);
         text.setGravity(Gravity.CENTER_HORIZONTAL);
         text.setText(roomTitles[i]);
         parent.addView(text);

         final ObservableScrollView scroll = new ObservableScrollView(this.context);
         scroll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
         scroll.setScrollViewListener(new ScrollViewListener() {

            @Override
            public void onScrollChanged(ScrollObservable scrollView, int x, int y, int oldX, int oldY) {

               // Child 1 is the scroll view because the title is added to each page first. The
               // scroll view that fired is skipped, and every other page is moved to the same x
               // and y with scrollSilentTo.
               for (LinearLayout otherLayout : getViews()) {
                  ObservableScrollView other = (ObservableScrollView) otherLayout.getChildAt(1);
                  if (other != scrollView) {
                     other.scrollSilentTo(x, y);
                  }
               }

            }
         });

         LinearLayout layout = new LinearLayout(this.context);
         layout.setOrientation(LinearLayout.VERTICAL);
         layout.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
         layout.setId(i);
         ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
         layout.setLayoutParams(params);
         ConventionEvent before = null;
         int pos = 0;
         for (ConventionEvent ce : roomMap.get(roomTitles[i])) {
            // A filler goes before the first event when it does not start exactly at minDate, and
            // between two events when the later start is more than one minute after the earlier
            // end. Example: minDate 10:00 with events 10:30-11:00 and 11:00:30-12:00 gives a
            // filler 10:00-10:30, the first event, no filler for the 30-second gap, then the
            // second event.
            if ((before == null && !ce.getStartDate().equals(minDate)) || (before != null && ce.getStartDate().getTimeInMillis() - before.getEndDate().getTimeInMillis() > MINUTE_IN_MILLS)) {
               ConventionEvent tmpEvent = new ConventionEvent();
               GregorianCalendar startDate = minDate;
               if (before != null) {
                  // The end is cloned so the filler does not hold the preceding event's calendar
                  // object.
                  startDate = (GregorianCalendar) before.getEndDate().clone();
               }
               tmpEvent.setStartDate(startDate);
               tmpEvent.setEndDate(ce.getStartDate());
               tmpEvent.setTitle(EMPTY_STRING);
               tmpEvent.setRoom(ce.getRoom());
               tmpEvent.setDescription(EMPTY_STRING);
               tmpEvent.setFloor(EMPTY_STRING);
               layout.addView(new TimeTableEventView(context, tmpEvent, context.getConvention(), pos, true));
               // pos counts every view added to the page, fillers included, and is passed to each
               // TimeTableEventView.
               pos++;
            }

            layout.addView(new TimeTableEventView(context, ce, context.getConvention(), pos, true));
            pos++;
            before = ce;
         }

         // A trailing filler runs from the last event's end to maxDate when more than a minute is
         // left, so in the example above, maxDate 13:00 adds 12:00-13:00. A room with no events
         // gets no event views at all.
         if (before != null && maxDate.getTimeInMillis() - before.getEndDate().getTimeInMillis() > MINUTE_IN_MILLS) {
            ConventionEvent tmpEvent = new ConventionEvent();
            GregorianCalendar startDate = minDate;
            if (before != null) {
               startDate = (GregorianCalendar) before.getEndDate().clone();
            }
            tmpEvent.setStartDate(startDate);
            tmpEvent.setEndDate(maxDate);
            tmpEvent.setTitle(EMPTY_STRING);
            tmpEvent.setRoom(before.getRoom());
            tmpEvent.setDescription(EMPTY_STRING);
            tmpEvent.setFloor(EMPTY_STRING);
            layout.addView(new TimeTableEventView(context, tmpEvent, context.getConvention(), pos, true));
         }

         scroll.addView(layout);
         parent.addView(scroll);
         // Pages are appended in title order, which matches the positions that getPageTitle and
         // instantiateItem use.
         getViews().add(parent);
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      // DO Nothing
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onPageSelected(int position) {
      int x = 0;
      int y = 0;
      // Nothing is copied on the first selection or when the same page is reported again. If the
      // previous index lies beyond the current views, the new page is scrolled to 0, 0.
      if (lastPosition >= 0 && lastPosition != position) {
         if (lastPosition < views.size()) {

            ObservableScrollView past = ((ObservableScrollView) views.get(lastPosition).getChildAt(1));
            x = past.getScrollX();
            y = past.getScrollY();
         }

         ((ObservableScrollView) views.get(position).getChildAt(1)).scrollTo(x, y);
      }
      lastPosition = position;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onPageScrollStateChanged(int state) {
      // Do nothing
   }

   public void clear() {
      // Only the prebuilt pages are dropped; the room map, the titles and getCount stay as they
      // were.
      this.views.clear();
   }

   /**
    * Return the current scrollview of the time table
    * 
    * @return The current scrollview or null
    */
   public ObservableScrollView getCurrentScrollView() {
      ObservableScrollView ret = null;

      // Null until a page has been selected (lastPosition -1) or when the page no longer exists.
      if (getViews() != null && lastPosition >= 0 && lastPosition < getViews().size()) {
         LinearLayout layout = getViews().get(lastPosition);
         for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof ObservableScrollView) {
               ret = (ObservableScrollView) layout.getChildAt(i);
               break;
            }
         }
      }

      return ret;
   }

   /**
    * @return the currentPageIndex
    */
   public int getCurrentPageIndex() {
      // Returns lastPosition, the page last selected or set.
      return lastPosition;
   }

   /**
    * @param currentPageIndex
    *           the currentPageIndex to set
    */
   public void setCurrentPageIndex(int currentPageIndex) {
      // Setting this changes which page onPageSelected copies the scroll offset from and which
      // scroll view getCurrentScrollView returns.
      this.lastPosition = currentPageIndex;
   }
}
