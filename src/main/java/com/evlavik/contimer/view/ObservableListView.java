/*
 * A ListView with only the constructor used when it is inflated from XML.
 */
package com.evlavik.contimer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of the timeline screen.
 */
public class ObservableListView extends ListView {

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
