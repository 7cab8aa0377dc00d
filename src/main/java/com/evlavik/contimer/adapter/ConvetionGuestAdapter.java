package com.evlavik.contimer.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

import com.evlavik.contimer.R;

/**
 * Simple cursor adapter to show convention guests in a list
 *
 */
public class ConvetionGuestAdapter extends SimpleCursorAdapter {

    /** Logging */
    private static final String TAG = ConvetionGuestAdapter.class.getSimpleName();

    /** Columns to retrieve. */
    private static final String[] DATA_COLUMNS_FROM = { "GUEST_NAME" };
    /** Data view IDs. */
    private static final int[] VIEWS_FOR_DATA_COLUMNS_TO = { R.id.guest_name };

    /**
     * Initiates the adapter.
     *
     * @param context
     *            Current activity
     * @param cursor
     *            Data Cursor
     */
    public ConvetionGuestAdapter(final Context context, final Cursor cursor) {
        // GUEST_NAME is bound to guest_name by the base class; the cursor must contain that
        // column.
        super(context, R.layout.convention_guest_item, cursor, DATA_COLUMNS_FROM, VIEWS_FOR_DATA_COLUMNS_TO);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // The base class reuses and binds the row; only the striped background is added.
        final View v = super.getView(position, convertView, parent);

        // Even positions take the alternative gradient; set every time since recycled rows keep
        // the old one.
        if (position % 2 == 0) {
            v.setBackgroundResource(R.drawable.gradient_background_alternative);
        } else {
            v.setBackgroundResource(R.drawable.gradient_background);
        }

        return v;
    }
}
