/*
 * Each scroll change updates lastScrollY and is passed on to the listener unless scrollSilentTo is
 * running. This lets code move the view itself without hearing about the move.
 */
package com.evlavik.contimer.view;

import android.content.Context;
import android.widget.ScrollView;

import com.evlavik.contimer.view.events.ScrollViewListener;

/**
 * A {@link ScrollView} that reports its scrolling to a listener and can be scrolled without
 * reporting it.
 */
public class ObservableScrollView extends ScrollView implements ScrollObservable {

    private ScrollViewListener scrollViewListener;
    private boolean silent;
    private int lastScrollY;

    public ObservableScrollView(Context context) {
        super(context);
    }

    @Override
    public int getLastScrollY() {
        return lastScrollY;
    }

    @Override
    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    public void scrollSilentTo(int x, int y) {
        // The flag covers only the synchronous scrollTo call; finally clears it even if that call
        // throws.
        silent = true;
        try {
            scrollTo(x, y);
        } finally {
            silent = false;
        }
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        // Recorded for silent scrolls as well, so getLastScrollY also reflects moves made by
        // scrollSilentTo.
        lastScrollY = y;
        if (!silent && scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldX, oldY);
        }
    }
}
