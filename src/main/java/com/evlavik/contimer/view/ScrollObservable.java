package com.evlavik.contimer.view;

import com.evlavik.contimer.view.events.ScrollViewListener;

/**
 *
 * This is helper {@link View} interface for observing scroll of view.
 *
 */
public interface ScrollObservable {

    /**
     * Scroll PX count.
     *
     * @return the PX count which Y scroll happened on view
     */
    int getLastScrollY();

    /**
     * Set new interface listener for this {@link View}.
     *
     * @param scrollViewListener listener for scroll events of this {@link View}.
     */
    void setScrollViewListener(ScrollViewListener scrollViewListener);


    /**
     * Scrolling this view to the (x,y) position without any animation.
     *
     * @param x PX on X axis
     * @param y PX on Y axis
     */
    void scrollSilentTo(int x, int y);

}
