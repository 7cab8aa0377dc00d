package com.evlavik.contimer.view.events;

import com.evlavik.contimer.view.ScrollObservable;

/**
 *
 * The event listener of {@link com.evlavik.contimer.view.ScrollObservable} {@link android.view.View} for {@link #onScrollChanged(ScrollObservable, int, int, int, int)} events.
 *
 */
public interface ScrollViewListener {

    /**
     * Called when the scroll position of a view changes.
     *
     * @param scrollView The view whose scroll position has changed.
     * @param x          Current horizontal scroll origin.
     * @param y          Current vertical scroll origin.
     * @param oldx       Previous horizontal scroll origin.
     * @param oldy       Previous vertical scroll origin.
     */
    void onScrollChanged(ScrollObservable scrollView, int x, int y, int oldx, int oldy);
}
