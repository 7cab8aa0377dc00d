package com.evlavik.contimer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evlavik.contimer.R;

/**
 *
 * This is special {@link ImageView} which can switch its resource programatically.
 *
 */
public class SwitchImageView extends ImageView {

    private int alternativeImage;
    private int mainImage;
    private boolean mainState;

    public SwitchImageView(final Context context) {
        super(context);
        this.mainState = true;
    }

    public SwitchImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Attributes come back only for those actually set in XML, so either image id stays 0 when
        // its attribute is missing.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwitchImageView);
        int length = a.getIndexCount();
        for (int i = 0; i < length; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                // The cases compare the attribute's position inside the SwitchImageView styleable.
                case R.styleable.SwitchImageView_inactiveImage:
                    // inactive image attribute
                    a.getString(attr);
                    this.alternativeImage = a.getResourceId(attr, -1);
                    break;
                case R.styleable.SwitchImageView_activeImage:
                    // active image attribute
                    a.getString(attr);
                    this.mainImage = a.getResourceId(attr, -1);
                    break;
                default:
                    break;
            }
        }
        // Recycle
        a.recycle();
        // A view always starts in the main state, matching the image shown by onFinishInflate.
        this.mainState = true;
    }

    public SwitchImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.mainState = true;
    }

    /**
     * The main image is applied only here, after inflation, so mainImage must already be set from
     * XML or by the three-argument constructor's caller before inflation ends.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // show the main image initially
        setImageResource(this.mainImage);
    }

    /**
     * Res image ID of inactive state for this {@link SwitchImageView}.
     *
     * @return the res image ID of inactive state for this {@link SwitchImageView}
     */
    public int getAlternativeImage() {
        return this.alternativeImage;
    }

    /**
     * BitRes image ID of main state for this {@link SwitchImageView}.
     *
     * @return the res image ID of main state for this {@link SwitchImageView}
     */
    public int getMainImage() {
        return this.mainImage;
    }

    /**
     * Set active image for this {@link SwitchImageView}.
     */
    public void setActive() {
        // Only a real state change reloads the image, so repeated calls cost nothing.
        if (!this.mainState) {
            setImageResource(this.mainImage);
            this.mainState = true;
            invalidate();
        }
    }

    /**
     * Set inactive image for this {@link SwitchImageView}.
     */
    public void setInactive() {
        if (this.mainState) {
            setImageResource(this.alternativeImage);
            this.mainState = false;
            invalidate();
        }
    }

    /**
     * Set alternative image for this {@link SwitchImageView}.
     *
     * @param alternativeImage the alternative image
     */
    public void setAlternativeImage(int alternativeImage) {
        // Takes effect on the next switch to the inactive state; the shown image is not refreshed
        // here.
        this.alternativeImage = alternativeImage;
    }

    /**
     * Set active image for this {@link SwitchImageView}.
     *
     * @param bitmap the main image
     */
    public void setMainImage(int bitmap) {
        // Takes effect on the next switch to the active state; the shown image is not refreshed
        // here.
        this.mainImage = bitmap;
    }

    /**
     * Switch currently used image to the next possible image state.
     */
    public void switchImage() {
        // Toggles between the two states through setInactive/setActive, so their guards always
        // pass here.
        if (this.mainState) {
            setInactive();
        } else {
            setActive();
        }
    }
}
