/*
 * Fills a list row for each Convention with its logo, title and a begin and end date line, and
 * stripes the rows with two alternating gradient backgrounds. getView inflates a row only when the
 * list offers no recycled view. Otherwise it reuses that row and the ViewHolder stored in its tag,
 * so the four child views are looked up only once per row. The logo is decoded from its file path
 * on every bind, and every field and the background are set on each call, so a recycled row keeps
 * nothing from the convention it showed before.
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
import com.evlavik.contimer.convention.data.Convention;

import java.util.List;

/**
 * Adapter to show Convention name
 *
 */
public class ConventionListAdapter extends ArrayAdapter<Convention> {

    /** Logging */
    private static final String TAG = ConventionListAdapter.class.getSimpleName();

    /** Context to use */
    private final Activity context;
    /** Items to show */
    private final List<Convention> items;

    /**
     * Constructor to init data
     *
     * @param context Context to use
     * @param items Items to show
     */
    public ConventionListAdapter(final Activity context, final List<Convention> items) {
        // The base class gets the same list, so the row count it reports and the positions getView
        // receives both index into items.
        super(context, R.layout.conventionitem, items);
        this.context = context;
        this.items = items;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final LayoutInflater inflater = context.getLayoutInflater();
        View rowView;

        ViewHolder holder;
        if (convertView == null) {
            rowView = inflater.inflate(R.layout.conventionitem, null, true);

            holder = new ViewHolder();
            holder.logoView = (ImageView)rowView.findViewById(R.id.conventionlogo);
            holder.titleView = (TextView)rowView.findViewById(R.id.conventiontitle);
            holder.beginDateView = (TextView)rowView.findViewById(R.id.conventiondate);
            holder.endDateView  = (TextView)rowView.findViewById(R.id.conventionenddate);

            // Storing the holder in the tag is what lets the else branch recover a recycled row's
            // child views without searching again.
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (ViewHolder)rowView.getTag();
        }

        final Convention item = items.get(position);
        // Starting from null means a convention with a null or empty logo path shows no image,
        // which clears any logo left on a recycled row. decodeFile also gives null for a file it
        // cannot decode.
        Bitmap myBitmap = null;
        if (item.getLogoPath() != null && item.getLogoPath().length() > 0) {
            myBitmap = BitmapFactory.decodeFile(item.getLogoPath());
        }

        holder.logoView.setImageBitmap(myBitmap);
        holder.titleView.setText(item.getTitle());
        holder.beginDateView.setText("Von: " + DateUtils.formatDateTime(this.context, item.getBegin().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
        holder.endDateView.setText("Bis: " + DateUtils.formatDateTime(this.context, item.getEnd().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));

        // Even positions get the alternative gradient and odd ones the plain one, so rows 0, 1, 2
        // show alternative, plain, alternative. Both branches set it because a recycled row may
        // come from the other parity.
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
