package com.evlavik.contimer.services;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

/**
 * Finds the image of an img tag as a drawable resource of that name, else as a file that
 * DescriptionParser stored in the app's files.
 */
public class ResourceOrFileImageGetter implements Html.ImageGetter {

    private final Context context;

    public ResourceOrFileImageGetter(Context context) {
        this.context = context;
    }

    @Override
    public Drawable getDrawable(String source) {
        Drawable d;
        // Returns 0 when no drawable resource has that name.
        int id = context.getResources().getIdentifier(source, "drawable", context.getPackageName());
        if (id != 0) {
            d = context.getResources().getDrawable(id);
        } else {
            // null when the file is missing or not an image. The null is returned as is.
            d = Drawable.createFromPath(context.getFileStreamPath(source).getAbsolutePath());
        }
        if (d != null) {
            // Without bounds the drawable would be drawn at zero size.
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        }
        return d;
    }
}
